package unnamed;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.AsyncDownloadCommunicator;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.WebService;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.objects.ImageDownloadResult;

/**
 * Runs on its own thread: downloads the flagged images of the subscribed devices, saves them and,
 * once all of a device's images are in, its frame list; then the tabs follow.
 */
public class DownloadThreadRunnable implements Runnable {
    private final MainActivity activity;

    public DownloadThreadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // These downloads are not the subscriptions screen's: its listener must not chain on them.
        AsyncDownloadCommunicator.getInstance().setListener(null);
        for (FrameList frameList : SessionData.getDeviceList().FrameList) {
            if (!frameList.isSelected || !frameList.getHasUpdates()) {
                continue;
            }
            boolean complete = true;
            // populateUpdatedDevices flagged each image whose hash changed or whose file is missing.
            for (FrameDetails details : frameList.FrameDetailsList) {
                if (details.FrameIsUpdated) {
                    complete &= download(frameList, details, details.FrameImage, details.FrameUrl, details.FrameHash);
                }
                if (details.GlareIsUpdated) {
                    complete &= download(frameList, details, details.GlareImage, details.GlareUrl, details.GlareHash);
                }
                if (details.ShadowIsUpdated) {
                    complete &= download(frameList, details, details.ShadowImage, details.ShadowUrl, details.ShadowHash);
                }
                if (details.DropShadowIsUpdated) {
                    complete &= download(frameList, details, details.DropShadowImage, details.DropShadowUrl, details.DropShadowHash);
                }
            }
            if (complete) {
                for (FrameDetails details : frameList.FrameDetailsList) {
                    details.FrameIsUpdated = false;
                    details.GlareIsUpdated = false;
                    details.ShadowIsUpdated = false;
                    details.DropShadowIsUpdated = false;
                    details.layoutTweak = false;
                }
                MainActivity.saveFrameList(frameList);
            }
        }
        MainActivity.updateUiFor(activity);
    }

    private static boolean download(FrameList frameList, FrameDetails details, String image, String url, String hash) {
        ImageDownloadResult result = WebService.DownloadImage(frameList.DeviceName, details, image, url, hash);
        return result.success && MainActivity.saveDownloadedImage(result.bitmap, image);
    }
}
