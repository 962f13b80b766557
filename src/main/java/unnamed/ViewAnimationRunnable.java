/*
 * Pairs one view with one animation and starts it when run, so the start can be posted to the UI
 * thread or delayed.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.soldalor.perfectscreenshotadfree.MainActivity;

public class ViewAnimationRunnable implements Runnable {
    private final View view;
    private final Animation animation;

    public ViewAnimationRunnable(MainActivity activity, View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
