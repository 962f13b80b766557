/*
 * Fixes both flags at construction and passes them to the main activity's shuffle-control
 * animation when run, so the call can be posted to another thread or run later.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

public class ShuffleAnimationRunnable implements Runnable {
    private final MainActivity activity;
    private final boolean imageLoaded;
    private final boolean showControls;

    public ShuffleAnimationRunnable(MainActivity activity, boolean imageLoaded, boolean showControls) {
        this.activity = activity;
        this.imageLoaded = imageLoaded;
        this.showControls = showControls;
    }

    @Override
    public void run() {
        MainActivity.animateShuffleControlsFor(activity, imageLoaded, showControls);
    }
}
