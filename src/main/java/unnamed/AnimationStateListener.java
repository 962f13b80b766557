package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * At the end of a fade the view stays as the fade left it: VISIBLE after IN, INVISIBLE after OUT.
 */
public class AnimationStateListener implements Animation.AnimationListener {
    private final MainActivity.Fade fade;
    private final View view;

    public AnimationStateListener(MainActivity activity, MainActivity.Fade fade, View view) {
        this.fade = fade;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(fade == MainActivity.Fade.IN ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
