/*
 * Supplies the number setting's store step: the parsed whole number becomes the increased height,
 * and the base class then has the main screen render again.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

/**
 * The border height, in percent of the render's height.
 */
public class IncreasedHeightChangeListener extends NumberChangeListener {
    public IncreasedHeightChangeListener(SettingsActivity activity, MainActivity main) {
        super(activity, main);
    }

    @Override
    protected void store(PreferencesUtil prefs, int value) {
        // No range check here: any whole number the base class parsed, negative included, is
        // stored.
        prefs.setIncreasedHeight(value);
    }
}
