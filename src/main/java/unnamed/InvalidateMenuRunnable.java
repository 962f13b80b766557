/*
 * When run, asks the main activity to rebuild its options menu, so the request can be posted to
 * the UI thread.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

public class InvalidateMenuRunnable implements Runnable {
    private final MainActivity activity;

    public InvalidateMenuRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.invalidateOptionsMenu();
    }
}
