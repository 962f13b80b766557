package unnamed;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows a preference's value as its summary; a list shows the entry of the value.
 */
public class SummaryChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String text = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            int index = list.findIndexOfValue(text);
            preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
        } else {
            preference.setSummary(text);
        }
        return true;
    }
}
