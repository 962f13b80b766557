/*
 * Sends a click on whatever view this listener is set on to the main activity's image pick; the
 * clicked view is not inspected.
 */
package unnamed;

import android.view.View;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * preview_text1: pick a screenshot.
 */
public class FirstTextClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public FirstTextClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startImagePickIntent();
    }
}
