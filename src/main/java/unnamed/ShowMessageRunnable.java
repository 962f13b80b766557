/*
 * Builds and shows an alert dialog on the given activity when run; the OK button gets a null
 * listener, so pressing it only dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message in a dialog with an OK button.
 */
public class ShowMessageRunnable implements Runnable {
    private final Activity activity;
    private final String text;

    public ShowMessageRunnable(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
