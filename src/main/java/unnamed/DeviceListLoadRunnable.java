package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.R;
import com.soldalor.pss_common_library.GetDevicesRequest;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.WebService;
import com.soldalor.pss_common_library.objects.DeviceListResult;
import com.soldalor.pss_common_library.objects.DevicesList;
import com.soldalor.pss_common_library.objects.FrameList;

/**
 * Runs on its own thread at start: fetches the frames server's device list and makes it the
 * session's, flags what changed, tells the user of updates (and, when asked to, of new devices),
 * then downloads the updates. When the server gives no list, the current one stays.
 */
public class DeviceListLoadRunnable implements Runnable {
    private final MainActivity activity;

    public DeviceListLoadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DeviceListResult webList = WebService.GetDevices(new GetDevicesRequest());
        if (webList.FrameList.isEmpty()) {
            return;
        }
        SessionData sd = SessionData.getInstance();
        DevicesList earlier = SessionData.getDeviceList();
        int newDevices = 0;
        for (FrameList frameList : webList.FrameList) {
            frameList.isNew = MainActivity.getDeviceType(frameList.DeviceName) != MainActivity.DeviceType.Unknown
                    && !hasDevice(earlier, frameList.DeviceName);
            if (frameList.isNew) {
                newDevices++;
            }
        }
        sd.setDeviceList(webList);
        int updatedDevices = MainActivity.populateUpdatedDevices();
        if (updatedDevices > 0) {
            MainActivity.showMessageOn(activity, activity.getString(R.string.message_updates_available, updatedDevices));
        }
        if (newDevices > 0 && sd.getNotifyNewDevices()) {
            MainActivity.showMessageOn(activity, activity.getString(R.string.message_new_devices, newDevices));
        }
        if (updatedDevices > 0) {
            MainActivity.startDownloadThreadFor(activity);
        }
    }

    private static boolean hasDevice(DevicesList list, String deviceName) {
        for (FrameList frameList : list.FrameList) {
            if (frameList.DeviceName.equalsIgnoreCase(deviceName)) {
                return true;
            }
        }
        return false;
    }
}
