/*
 * Sends each changed check box, chosen by its key, to the matching session setter and then renders
 * the main screen again.
 */
package unnamed;

import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * Stores each check box of the settings in the session, then the main screen renders again.
 */
public class CheckBoxChangeListener implements Preference.OnPreferenceChangeListener {
    private final SessionData sd;
    private final MainActivity main;

    public CheckBoxChangeListener(SettingsActivity activity, SessionData sd, MainActivity main) {
        this.sd = sd;
        this.main = main;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Check box preferences hand over a Boolean, so this unboxing cast holds for every key
        // listed below.
        boolean value = (Boolean) newValue;
        switch (preference.getKey()) {
            case "use_glare":
                sd.setUseGlare(value);
                break;
            case "use_shadow":
                sd.setUseShadow(value);
                break;
            case "use_drop_shadow":
                sd.setUseDropShadow(value);
                break;
            case "use_high_res":
                // True selects the High memory mode and false selects Low.
                sd.setMemMode(value ? SessionData.memMode.High : SessionData.memMode.Low);
                break;
            case "use_custom_image":
                sd.setUseCustomImage(value);
                break;
            case "notify_new_devices":
                sd.setNotifyNewDevices(value);
                break;
            default:
                // An unknown key is rejected: the preference keeps its old value and no render
                // starts.
                return false;
        }
        main.reloadScreenshots(false);
        // Returning true lets the check box show its new state.
        return true;
    }
}
