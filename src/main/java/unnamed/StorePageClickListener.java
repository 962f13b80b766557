/*
 * Opens an app's store listing through a view intent: the subclass's package name is appended to
 * the listing address, and whichever app handles the link shows it.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.soldalor.perfectscreenshotadfree.SettingsActivity;

/**
 * Opens an edition's page in the app store.
 */
public abstract class StorePageClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The package name goes straight after id= with no encoding, so it must be a plain package
     * name.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    private final SettingsActivity activity;
    private final String packageName;

    protected StorePageClickListener(SettingsActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + packageName)));
        return true;
    }
}
