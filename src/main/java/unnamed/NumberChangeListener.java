package unnamed;

import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.R;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

/**
 * A setting typed as a whole number: stored by store, then the main screen renders again. Any
 * other text is refused with a message, and the stored number stays.
 */
public abstract class NumberChangeListener implements Preference.OnPreferenceChangeListener {
    protected final SettingsActivity activity;
    private final MainActivity main;

    protected NumberChangeListener(SettingsActivity activity, MainActivity main) {
        this.activity = activity;
        this.main = main;
    }

    protected abstract void store(PreferencesUtil prefs, int value);

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int value;
        try {
            value = Integer.parseInt(newValue.toString().trim());
        } catch (NumberFormatException e) {
            SettingsActivity.postMessage(activity, activity.getString(R.string.message_whole_number));
            return false;
        }
        store(new PreferencesUtil(activity), value);
        main.reloadScreenshots(false);
        return true;
    }
}
