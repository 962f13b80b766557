/*
 * Handles a click on a preference by its key; only two keys are handled, and any other preference
 * is left to its own click behaviour.
 */
package unnamed;

import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;

/**
 * launch_color_picker opens the colour picker, launch_custom_image_picker the wallpaper pick.
 */
public class PickerClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    public PickerClickListener(SettingsActivity activity, MainActivity main) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The constant is compared first, so a preference without a key yields false here instead
        // of throwing.
        if ("launch_color_picker".equals(preference.getKey())) {
            activity.showColorPickerDialog();
            return true;
        }
        if ("launch_custom_image_picker".equals(preference.getKey())) {
            SettingsActivity.startImagePick(activity);
            return true;
        }
        // Returning false marks the click as not handled, so the preference's default click
        // behaviour runs.
        return false;
    }
}
