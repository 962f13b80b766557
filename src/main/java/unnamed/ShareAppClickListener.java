/*
 * Hands a preference click to the settings activity's share action and returns true on every path,
 * so no default click behaviour follows.
 */
package unnamed;

import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.SettingsActivity;

public class ShareAppClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    public ShareAppClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.shareApp();
        return true;
    }
}
