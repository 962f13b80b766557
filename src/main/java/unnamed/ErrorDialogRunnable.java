/*
 * Wraps showing an OK/Cancel dialog fragment with the given text in a Runnable, so it can be
 * posted to the UI thread from other code.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.OkCancelDialogFragment;

/**
 * Offers to e-mail an error: OK reaches MainActivity.onDialogPositiveClick.
 */
public class ErrorDialogRunnable implements Runnable {
    private final MainActivity activity;
    private final String text;

    public ErrorDialogRunnable(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // The tag "error_dialog" is the name the fragment is kept under in the activity's fragment
        // manager.
        OkCancelDialogFragment.newInstance(text).show(activity.getFragmentManager(), "error_dialog");
    }
}
