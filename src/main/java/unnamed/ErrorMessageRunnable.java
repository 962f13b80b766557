package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * The main screen's messages, shown as ShowMessageRunnable shows them.
 */
public class ErrorMessageRunnable extends ShowMessageRunnable {
    public ErrorMessageRunnable(MainActivity activity, String text) {
        super(activity, text);
    }
}
