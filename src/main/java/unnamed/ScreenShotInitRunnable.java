package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * Runs on its own thread: drops the renders of earlier sessions, then the pages render.
 */
public class ScreenShotInitRunnable extends LoadScreenShotRunnable {
    public ScreenShotInitRunnable(MainActivity activity) {
        super(activity);
    }

    @Override
    public void run() {
        MainActivity.purgeOldScreenshotsFor(activity);
        super.run();
    }
}
