package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * Runs on its own thread after a new screenshot was set: the pages render it.
 */
public class LoadScreenShotRunnable implements Runnable {
    protected final MainActivity activity;

    public LoadScreenShotRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new AppBroadcastRunnable(activity, MainActivity.BROADCAST_ACTION_RELOAD));
    }
}
