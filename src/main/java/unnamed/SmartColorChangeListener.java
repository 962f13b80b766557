/*
 * Handles a new smart colour choice: its string value is stored in the session data, the
 * preference's summary shows that value's display text, and the main screen renders again.
 */
package unnamed;

import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * The smart colour chosen for the background: stored, shown as the summary, rendered.
 */
public class SmartColorChangeListener implements Preference.OnPreferenceChangeListener {
    private final SessionData sd;
    private final MainActivity main;

    public SmartColorChangeListener(SettingsActivity activity, SessionData sd, MainActivity main) {
        this.sd = sd;
        this.main = main;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        sd.setSmartColorPreference(newValue.toString());
        preference.setSummary(SessionData.getSmartColorDisplayText(newValue.toString()));
        main.reloadScreenshots(false);
        // Returning true lets the preference keep the new value as well.
        return true;
    }
}
