package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * After a reload: the tabs are rebuilt and the default device is selected.
 */
public class ReloadUiRunnable extends UiUpdateRunnable {
    public ReloadUiRunnable(MainActivity activity) {
        super(activity);
    }

    @Override
    public void run() {
        super.run();
        activity.getActionBar().setSelectedNavigationItem(activity.getDefaultScreen());
        MainActivity.setSelectedDevice(activity.getDefaultDeviceType());
    }
}
