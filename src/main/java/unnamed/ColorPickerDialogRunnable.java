package unnamed;

import com.soldalor.perfectscreenshotadfree.ColorPickerDialog;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * The settings' colour picker: the colour becomes the background colour, the preview icon shows
 * it, and the main screen renders again.
 */
public class ColorPickerDialogRunnable implements Runnable {
    private final SettingsActivity activity;

    public ColorPickerDialogRunnable(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final SessionData sd = SessionData.getInstance();
        new ColorPickerDialog(activity, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                sd.setCustomBackgroundColor(color);
                SettingsActivity.decoratePreference(activity, activity.findPreference("launch_color_picker"));
                SessionData.getMainActivity().reloadScreenshots(false);
            }
        }, sd.getCustomBackgroundColor()).show();
    }
}
