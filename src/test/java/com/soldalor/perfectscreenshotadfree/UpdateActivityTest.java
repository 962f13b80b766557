/*
 * Drives the subscriptions screen and the frame-list bookkeeping under Robolectric against the
 * server held by the AppRule. Most tests build MainActivity, wait until the server's device list
 * is in SessionData, then open UpdateActivity through the options menu and use its list adapter to
 * tick, download or delete devices. Downloads run off the main thread, so tests poll the static
 * UpdateActivity.m_downloadInProgress flag and the files FileUtil resolves instead of asserting at
 * once. Dialogs and toasts are read through Robolectric shadows to check what the user was told,
 * and the later tests call the static checks of MainActivity and FrameList directly.
 */
package com.soldalor.perfectscreenshotadfree;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldalor.perfectscreenshotadfree.MainActivity.DeviceType;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.UpdateActivity;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static com.soldalor.perfectscreenshotadfree.AppTestSupport.shownBitmap;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Image files that one subscribed device is expected to download; tests check that each exists
     * after a download and that none is left after a delete.
     */
    private static final String[] NEXUS5_IMAGES = {"nexus5_black.png", "nexus5_white.png", "nexus5_glare.png"};
    /**
     * Colour expected at pixel (15, 360) of the white frame image; the refresh test waits until
     * the local black image decodes to it, which shows the file was replaced by the server's
     * changed bytes.
     */
    private static final int WHITE = Color.parseColor("#ECEFF1");
    @Rule
    public final AppTestSupport.AppRule app = new AppTestSupport.AppRule();
    /**
     * Kept in fields so that helpers and tests can pause and resume each activity as the tests
     * move between the two screens; update stays null until openSubscriptions runs.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<UpdateActivity> update;

    /**
     * Builds MainActivity through create, start and resume, then blocks until a frame list for
     * Nexus7 exists in SessionData, which the tests treat as the sign that the server's device
     * list has arrived; helpers called before that could find the device missing.
     */
    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the server's device list", () -> SessionData.getFrameList(DeviceType.Nexus7) != null);
    }

    private UpdateActivity openSubscriptions() {
        // Under Robolectric, selecting the item only records the started intent, so the assertion
        // checks that it targets UpdateActivity, and the activity is then built by hand. Pausing
        // main first lets a later main.resume() be a real lifecycle step.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_subscriptions));
        assertEquals(UpdateActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause();
        update = Robolectric.buildActivity(UpdateActivity.class).setup();
        return update.get();
    }

    /**
     * Asks the adapter for a fresh row view with no view to reuse, so each call shows the
     * adapter's current state; this is why tests call it again after a download instead of keeping
     * an old view. Returns null when no row has that DeviceName.
     */
    private View card(String device) {
        ListView list = (ListView) update.get().findViewById(R.id.lvDownload);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FrameList) list.getAdapter().getItem(i)).DeviceName.equals(device)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /**
     * Device cards contribute their DeviceName and every other card type its header text, in
     * adapter order, so one assertion checks both the grouping and the order of the list.
     */
    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        ListView list = (ListView) update.get().findViewById(R.id.lvDownload);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FrameList item = (FrameList) list.getAdapter().getItem(i);
            headers.add(item.getCardType() == FrameList.CardType.Device ? item.DeviceName : item.getHeaderText());
        }
        return headers;
    }

    private void download() {
        update.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
    }

    private void waitForTheDownloads() {
        // Polls until the static flag reads false; only then are the downloaded files final enough
        // to check.
        waitFor("the downloads", () -> !UpdateActivity.m_downloadInProgress);
    }

    /**
     * Reads the message of every AlertDialog Robolectric recorded as shown during the test;
     * String.valueOf turns a null message into the text "null" instead of failing.
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }

    @Test
    public void subscribedDeviceIsDownloadedAndGetsItsTab() {
        startMain();
        openSubscriptions();
        // Section headers and device names appear together in adapter order, with the device
        // served only by the bundled list last.
        assertEquals(List.of("New devices", "Nexus5", "Nexus7", "Not subscribed", "Generic"), headers());
        // Ticking the checkbox must store the device in the SELECTED_DEVICES string set at once,
        // before any download is requested.
        card("Nexus5").findViewById(R.id.chkSelected).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(update.get()).getStringSet("SELECTED_DEVICES", null).contains("Nexus5"));

        download();
        waitForTheDownloads();
        for (String image : NEXUS5_IMAGES) {
            assertTrue(image, FileUtil.getAssetsFile(image).exists());
        }
        // The unticked device's image must not be fetched: only subscribed devices are downloaded.
        assertFalse(FileUtil.getAssetsFile("nexus7.png").exists());
        // All images of the device arrived, so the card reports the full percentage.
        assertEquals("100%", ((TextView) card("Nexus5").findViewById(R.id.percentStatus)).getText().toString());

        // Going back from the subscriptions screen and resuming main must add a page for the newly
        // downloaded device next to the existing one, making two tabs.
        update.get().onBackPressed();
        main.resume();
        waitFor("the Nexus5 tab", () -> main.get().getActionBar().getTabCount() == 2);
        main.get().getActionBar().setSelectedNavigationItem(1);
        // The page is looked up by the fragment tag built from the pager id and the device name;
        // the wait covers both the view being created and the preview being drawn.
        android.app.Fragment page = main.get().getFragmentManager().findFragmentByTag("pager:" + R.id.pager + ":Nexus5");
        waitFor("the Nexus5 frame", () -> page.getView() != null
                && shownBitmap((ImageView) page.getView().findViewById(R.id.ivFramedScreenshot)) != null);
        // The colour at (15, 360) of the composed preview must come from the downloaded frame,
        // which shows the new tab renders it.
        assertEquals(Color.parseColor("#212121"),
                shownBitmap((ImageView) page.getView().findViewById(R.id.ivFramedScreenshot)).getPixel(15, 360));
        // After the user has subscribed, no dialog about new devices may be shown; the list of
        // messages is the failure text.
        assertFalse(messages().toString(), messages().toString().contains("new devices"));
    }

    @Test
    public void startRefreshFlagsAnUpdateTellsTheUserAndDownloadsIt() throws Exception {
        // Installs the device before start-up and then makes the local copy differ from the
        // server: the local glare is deleted and the server's black image is overwritten with its
        // white one, so the next check sees one missing image and one image with a changed hash.
        AppTestSupport.installBeforeStart("Nexus5");
        assertTrue(FileUtil.getAssetsFile("nexus5_glare.png").delete());
        Files.copy(new File(AppTestSupport.framesFolder, "nexus5_white.png").toPath(),
                new File(AppTestSupport.framesFolder, "nexus5_black.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Turns on the preference that allows start-up to announce new devices, so two dialogs are
        // expected instead of one.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("NOTIFY_NEW_DEVICES", true).commit();
        startMain();

        // Start-up must show exactly two dialogs: one counting one device with updates, one
        // counting two new devices.
        waitFor("the messages", () -> messages().size() == 2);
        assertTrue(messages().contains(main.get().getString(R.string.message_updates_available, 1)));
        assertTrue(messages().contains(main.get().getString(R.string.message_new_devices, 2)));
        // The local black image now decodes to the white colour, so the changed file was fetched
        // again without the user opening the subscriptions screen.
        waitFor("the updated frame", () -> BitmapFactory.decodeFile(FileUtil.getAssetsFile("nexus5_black.png").getPath())
                .getPixel(15, 360) == WHITE);
        waitFor("the missing glare", () -> FileUtil.getAssetsFile("nexus5_glare.png").exists());
        // The saved json must end up holding the current hash of the first frame, which is what
        // the next comparison of hashes reads.
        waitFor("the saved frame list", () -> FileUtil.readTextFile("Nexus5.json")
                .contains(SessionData.getFrameList(DeviceType.Nexus5).FrameDetailsList.get(0).FrameHash));
    }

    @Test
    public void serverDownKeepsTheBundledList() {
        // With the server stopped, the app must fall back to its bundled list, whose single device
        // is Generic, and show no error dialog.
        app.server.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the first render", () -> shownBitmap((ImageView) main.get().findViewById(R.id.ivFramedScreenshot)) != null);
        // Waits for the first preview and then for the app's worker threads, so the failed fetch
        // has ended before SessionData is read.
        AppTestSupport.waitForAppThreads();
        assertEquals(1, SessionData.getDeviceList().FrameList.size());
        assertEquals("Generic", SessionData.getDeviceList().FrameList.get(0).DeviceName);
        assertTrue(messages().isEmpty());
    }

    @Test
    public void populateUpdatedDevicesChecksHashesFilesAndLayout() throws Exception {
        AppTestSupport.installBeforeStart("Nexus5");
        startMain();
        // With every image installed and matching, no device counts as updated; the same call
        // marks the installed device as selected and counts its downloaded frames.
        assertEquals(0, MainActivity.populateUpdatedDevices());
        FrameList nexus5 = SessionData.getFrameList(DeviceType.Nexus5);
        assertTrue(nexus5.isSelected);
        assertEquals(4, nexus5.downloadedFrames);
        assertFalse(nexus5.getHasUpdates());
        // A device that is neither subscribed nor downloaded still reports updates.
        assertTrue("not subscribed, not downloaded", SessionData.getFrameList(DeviceType.Nexus7).getHasUpdates());

        // Deleting one image makes only that frame updated, lowers the downloaded count by one and
        // makes the call report one device with updates, while the layout stays untouched.
        assertTrue(FileUtil.getAssetsFile("nexus5_white.png").delete());
        assertEquals(1, MainActivity.populateUpdatedDevices());
        nexus5 = SessionData.getFrameList(DeviceType.Nexus5);
        assertEquals(3, nexus5.downloadedFrames);
        assertTrue(nexus5.getFrameDetail("Nexus5_White").FrameIsUpdated);
        assertFalse(nexus5.getFrameDetail("Nexus5_Black").FrameIsUpdated);
        assertFalse(nexus5.hasLayoutTweak());

        // Moving the frame's Left offset by 10 in memory and checking again flags a layout tweak,
        // so layout changes are found apart from image hashes.
        nexus5.getFrameDetail("Nexus5_Black").Left += 10;
        MainActivity.populateUpdatedDevices();
        assertTrue(SessionData.getFrameList(DeviceType.Nexus5).getFrameDetail("Nexus5_Black").layoutTweak);
    }

    @Test
    public void frameImageIsUpdatedComparesTheSavedHashOfEachImage() throws Exception {
        AppTestSupport.installBeforeStart("Nexus5");
        startMain();
        FrameDetails black = SessionData.getFrameList(DeviceType.Nexus5).getFrameDetail("Nexus5_Black");
        // With matching saved hashes neither image counts as updated; a changed GlareHash flags
        // only the glare, so the frame and glare of one entry are compared separately.
        assertFalse(MainActivity.frameImageIsUpdated("Nexus5", black, MainActivity.ImageType.Frame));
        assertFalse(MainActivity.frameImageIsUpdated("Nexus5", black, MainActivity.ImageType.Glare));
        black.GlareHash = "changed";
        assertTrue(MainActivity.frameImageIsUpdated("Nexus5", black, MainActivity.ImageType.Glare));
        assertFalse(MainActivity.frameImageIsUpdated("Nexus5", black, MainActivity.ImageType.Frame));
        black.FrameName = "Nexus5_Red";
        // A frame name the saved list lacks, and a device with no saved list at all, both count as
        // updated.
        assertTrue("a frame the saved list lacks", MainActivity.frameImageIsUpdated("Nexus5", black, MainActivity.ImageType.Frame));
        assertTrue("a device without a saved list", MainActivity.frameImageIsUpdated("Nexus7",
                SessionData.getFrameList(DeviceType.Nexus7).FrameDetailsList.get(0), MainActivity.ImageType.Frame));
    }

    @Test
    public void frameListCountsTheImagesOfItsFrames() {
        // Built without any server: one entry with a frame and a glare URL and one with only a
        // frame URL, so the total is 3 images.
        FrameList list = new FrameList();
        FrameDetails both = new FrameDetails();
        both.FrameUrl = "f";
        both.GlareUrl = "g";
        FrameDetails frameOnly = new FrameDetails();
        frameOnly.FrameUrl = "f2";
        list.FrameDetailsList.add(both);
        list.FrameDetailsList.add(frameOnly);
        assertEquals(3, list.getTotalFrames());
        // Nothing is flagged yet, so the list is fully up to date.
        assertEquals(100, list.getUpToDatePercent());
        assertFalse(list.getHasUpdates());

        // Flagging the frame-only entry leaves 2 of 3 images current: 2 * 100 / 3 is 66.67,
        // reported as 66.
        frameOnly.FrameIsUpdated = true;
        assertEquals(66, list.getUpToDatePercent());
        assertTrue(list.getHasUpdates());
        // A failed download is not offered again in the same run, and the other entry is current,
        // so there is nothing to fetch.
        frameOnly.BadFrameDownload = true;
        assertNull("a failed image waits for the next run", list.getNextFrameDetailToDownload());
        // markAsDeleted drops the percentage to 0 and makes the first entry the next to download
        // again.
        list.markAsDeleted();
        assertEquals(0, list.getUpToDatePercent());
        assertEquals(both, list.getNextFrameDetailToDownload());
        // An empty list reports 0 instead of dividing by zero.
        assertEquals(0, new FrameList().getUpToDatePercent());
    }

    @Test
    public void imageWhoseBytesMissTheirHashIsReportedAndSkipped() throws Exception {
        startMain();
        openSubscriptions();
        // The server's glare is replaced by another image after the device list was loaded, so its
        // bytes no longer match the published hash; the download must discard that file, keep the
        // other images and report an error.
        Files.copy(new File(AppTestSupport.framesFolder, "nexus7.png").toPath(),
                new File(AppTestSupport.framesFolder, "nexus5_glare.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        card("Nexus5").findViewById(R.id.chkSelected).performClick();
        download();
        waitForTheDownloads();
        waitFor("the download error toast", () -> "There was a download error. Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(FileUtil.getAssetsFile("nexus5_glare.png").exists());
        assertTrue(FileUtil.getAssetsFile("nexus5_black.png").exists());
        assertTrue(FileUtil.getAssetsFile("nexus5_white.png").exists());
        // The rejected image counts as not current, so the card stops short of the full
        // percentage.
        assertEquals("50%", ((TextView) card("Nexus5").findViewById(R.id.percentStatus)).getText().toString());
    }

    @Test
    public void imageThatMatchesItsHashButIsNoImageIsReportedAndSkipped() throws Exception {
        // Written before start-up, so the published hash matches these bytes; they still do not
        // decode as an image, so the download must treat the glare as failed and remove it.
        Files.write(new File(AppTestSupport.framesFolder, "nexus5_glare.png").toPath(), "no image".getBytes());
        startMain();
        openSubscriptions();
        card("Nexus5").findViewById(R.id.chkSelected).performClick();
        download();
        waitForTheDownloads();
        waitFor("the download error toast", () -> "There was a download error. Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(FileUtil.getAssetsFile("nexus5_glare.png").exists());
        assertTrue(FileUtil.getAssetsFile("nexus5_white.png").exists());
    }

    /**
     * Starts the downloads of Nexus5, lets the one in flight when the screen stops them end, and
     * counts the images that came.
     */
    private int downloadedAfter(Runnable stop) {
        startMain();
        openSubscriptions();
        card("Nexus5").findViewById(R.id.chkSelected).performClick();
        download();
        // Stops straight after the download is requested, before it can complete.
        stop.run();
        // Waits a fixed 1.5 seconds instead of on the flag, giving a request already in flight
        // time to land, so the count covers what arrives after the stop too.
        long settled = System.currentTimeMillis() + 1500;
        waitFor("the request in flight", () -> System.currentTimeMillis() > settled);
        int downloaded = 0;
        for (String image : NEXUS5_IMAGES) {
            downloaded += FileUtil.getAssetsFile(image).exists() ? 1 : 0;
        }
        return downloaded;
    }

    @Test
    public void cancelStopsTheDownloads() {
        int downloaded = downloadedAfter(() -> update.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel)));
        // Only the image in flight when the stop came may have been saved.
        assertTrue(downloaded + " downloaded", downloaded <= 1);
    }

    @Test
    public void backStopsTheDownloads() {
        int downloaded = downloadedAfter(() -> update.get().onBackPressed());
        assertTrue(downloaded + " downloaded", downloaded <= 1);
    }

    @Test
    public void deleteRemovesTheImagesAndTheSubscription() throws Exception {
        AppTestSupport.installBeforeStart("Nexus5");
        startMain();
        openSubscriptions();
        // Only a downloaded device shows the delete link; the card of the bundled Generic device
        // hides it.
        View delete = card("Nexus5").findViewById(R.id.tvDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.GONE, card("Generic").findViewById(R.id.tvDelete).getVisibility());

        // Deleting must remove every image, the saved json and the subscription, then show a toast
        // and reset the card to 0%.
        delete.performClick();
        for (String image : NEXUS5_IMAGES) {
            assertFalse(image, FileUtil.getAssetsFile(image).exists());
        }
        assertFalse(FileUtil.getAssetsFile("Nexus5.json").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(update.get()).getStringSet("SELECTED_DEVICES", null).contains("Nexus5"));
        waitFor("the toast", () -> "Deleted Nexus5".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0%", ((TextView) card("Nexus5").findViewById(R.id.percentStatus)).getText().toString());
    }
}
