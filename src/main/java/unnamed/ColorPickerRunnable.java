package unnamed;

import com.soldalor.perfectscreenshotadfree.ColorPickerDialog;
import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * The colour picker of the main menu, opened on the current background colour. MainActivity
 * takes the colour, then the pages render again on it.
 */
public class ColorPickerRunnable implements Runnable {
    private final MainActivity activity;

    public ColorPickerRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new ColorPickerDialog(activity, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                activity.colorChanged(color);
                new AppBroadcastRunnable(activity, MainActivity.BROADCAST_ACTION_RELOAD).run();
            }
        }, SessionData.getInstance().getCustomBackgroundColor()).show();
    }
}
