package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * Rebuilds the tabs, so that they follow the devices that have frames, and the selected device
 * follows the selected tab.
 */
public class UiUpdateRunnable implements Runnable {
    protected final MainActivity activity;

    public UiUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.initTabsFor(activity);
        MainActivity.setupTextClicksFor(activity);
        MainActivity.setSelectedDevice(MainActivity.getAvailableDeviceType(
                activity.getActionBar().getSelectedNavigationIndex()));
    }
}
