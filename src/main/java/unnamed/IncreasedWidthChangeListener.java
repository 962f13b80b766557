/*
 * Supplies the number setting's store step: the parsed whole number becomes the increased width,
 * and the base class then has the main screen render again.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

/**
 * The border width, in percent of the render's width.
 */
public class IncreasedWidthChangeListener extends NumberChangeListener {
    public IncreasedWidthChangeListener(SettingsActivity activity, MainActivity main) {
        super(activity, main);
    }

    @Override
    protected void store(PreferencesUtil prefs, int value) {
        // No range check here: any parsed whole number, negative included, is stored.
        prefs.setIncreasedWidth(value);
    }
}
