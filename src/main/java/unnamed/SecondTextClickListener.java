/*
 * Sends a click on whatever view this listener is set on to the main activity's help screen; the
 * clicked view is not inspected.
 */
package unnamed;

import android.view.View;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * preview_text2: the help screen.
 */
public class SecondTextClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public SecondTextClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showHelp();
    }
}
