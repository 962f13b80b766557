/*
 * Fixes the store-page click to one package name; the base class builds the link and starts the
 * view.
 */
package unnamed;

import com.soldalor.perfectscreenshotadfree.SettingsActivity;

/**
 * The free edition's store page.
 */
public class FreeAppClickListener extends StorePageClickListener {
    public FreeAppClickListener(SettingsActivity activity) {
        super(activity, "com.exampledev.perfectscreenshot");
    }
}
