/*
 * Each change to the blur preference is parsed to an int, stored in the session, shown as the
 * summary, and then the main screen renders again.
 */
package unnamed;

import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * The wallpaper's blur, 0 to 3: stored, shown as the summary, rendered.
 */
public class BlurOptionChangeListener implements Preference.OnPreferenceChangeListener {
    private final SessionData sd;
    private final MainActivity main;

    public BlurOptionChangeListener(SettingsActivity activity, SessionData sd, MainActivity main) {
        this.sd = sd;
        this.main = main;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value arrives as the preference's string; a non-numeric one makes parseInt throw
        // NumberFormatException.
        sd.setBackgroundBlur(Integer.parseInt(newValue.toString()));
        preference.setSummary(sd.getBlurText());
        main.reloadScreenshots(false);
        // Returning true lets the preference keep the new value.
        return true;
    }
}
