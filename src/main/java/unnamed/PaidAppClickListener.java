/*
 * Fixes the store-page click to the ad-free edition's package name; link building and the view
 * intent come from the base class.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.SettingsActivity;

/**
 * The paid, ad-free edition's store page.
 */
public class PaidAppClickListener extends StorePageClickListener {
    public PaidAppClickListener(SettingsActivity activity) {
        super(activity, "com.exampledev.perfectscreenshotadfree");
    }
}
