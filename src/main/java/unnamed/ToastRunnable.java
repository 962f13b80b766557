/*
 * Shows a toast with the given text and duration when run; the duration is passed through
 * unchanged, so it should be Toast.LENGTH_SHORT or LENGTH_LONG.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
    private final Context context;
    private final String text;
    private final int length;

    public ToastRunnable(Context context, String text, int length) {
        this.context = context;
        this.text = text;
        this.length = length;
    }

    @Override
    public void run() {
        Toast.makeText(context, text, length).show();
    }
}
