/*
 * Keeps the action bar and the selected device in step with the pager: a swipe to a page selects
 * the tab with the same index and the device type available at that position.
 */
package unnamed;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * A swiped page selects its tab and its device.
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final ActionBar actionBar;

    public PageChangeListener(MainActivity activity, ActionBar actionBar, SessionData sessionData) {
        this.actionBar = actionBar;
    }

    @Override
    public void onPageSelected(int position) {
        actionBar.setSelectedNavigationItem(position);
        MainActivity.setSelectedDevice(MainActivity.getAvailableDeviceType(position));
    }
}
