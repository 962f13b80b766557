package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

/**
 * How much of the wallpaper, in percent, the render may fill.
 */
public class WallpaperRatioChangeListener extends NumberChangeListener {
    public WallpaperRatioChangeListener(SettingsActivity activity, MainActivity main) {
        super(activity, main);
    }

    @Override
    protected void store(PreferencesUtil prefs, int value) {
        prefs.setBackgroundImageRatio(value);
    }
}
