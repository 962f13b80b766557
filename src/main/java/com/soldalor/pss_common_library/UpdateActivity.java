/*
 * Shows the device frame cards in sections and lets the user fetch updated frame images one at a
 * time. A download press runs downloadNextFrame on a new thread. It picks the first selected card
 * with a pending image and hands one image to WebService. The result comes back through the
 * AsyncDownloadCommunicator listener to onDownloadComplete, which saves and checks the file, marks
 * the image done or bad, and starts the next step unless m_Cancel is set. The activity and its
 * nested fragment share static state: downloadList, the adapter built over its FrameList, and the
 * progress and cancel flags.
 */
package com.soldalor.pss_common_library;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.adapters.SelectedDevicesAdapter;
import com.soldalor.pss_common_library.objects.DevicesList;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.objects.ImageDownloadResult;
import com.soldalor.pss_common_library.utils.DateUtil;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.ImageUtil;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives download completions as the communicator's listener; it is registered in onCreate and
 * unregistered in onDestroy.
 */
public class UpdateActivity extends AppCompatActivity implements AsyncDownloadCommunicator.OnCustomStateListener {
    static String TAG = "UpdateActivity";

    /**
     * Prepended to each image name to form the temporary name that downloadCleanup renames from;
     * for example, image x is renamed from tmp_x to x.
     */
    static final String PREFIX = "tmp_";

    static PreferencesUtil prefs;
    /**
     * Static so the fragment can bind its adapter to it. buildListView replaces it with a new
     * list, and an adapter still holding the old FrameList no longer reflects it.
     */
    static DevicesList downloadList = new DevicesList();

    /**
     * Set by the fragment's onCreateView and replaced in the cancel branch; methods here call it
     * directly, so it must exist before any refresh.
     */
    static SelectedDevicesAdapter adapter;
    /**
     * Decides whether the menu shows download or cancel; true from a download press until
     * downloadNextFrame finds nothing left.
     */
    public static boolean m_downloadInProgress = false;
    /**
     * When true, onDownloadComplete starts no further step. Cancel, leaving the screen and the end
     * of a run set it; only a new download press clears it.
     */
    static boolean m_Cancel = false;
    static boolean m_DownloadFailure = false;
    /**
     * Set when a download starts or when onBackPressed finds the subscriptions changed; either way
     * leaving the screen then generates a new session token.
     */
    public static boolean m_ForceReload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        prefs = new PreferencesUtil(this);

        // These flags are static and outlive an instance, so they are reset for each new screen;
        // m_Cancel keeps its last value until a download is started.
        m_downloadInProgress = false;
        m_DownloadFailure = false;

        // add event listener
        AsyncDownloadCommunicator.getInstance().setListener(this);

        setContentView(R.layout.activity_selected_devices);

        // The ad view is set to GONE, so it takes no room in the layout.
        if (true) {
            View myDecor = findViewById(R.id.adView);
            myDecor.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.update_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);

        toolbar.inflateMenu(R.menu.selected_devices);

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ImageDownloadFragment())
                    .commit();
        }

        // Must be set before buildListView, which reads it to find subscribed cards; onBackPressed
        // later compares it with the saved preferences.
        m_selectedDevices = SessionData.getInstance(this).getSubscribedDevices(false);
        buildListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selected_devices, menu);
        MenuItem progress = menu.findItem(R.id.menu_progress);
        MenuItem cancel = menu.findItem(R.id.action_cancel);
        MenuItem download = menu.findItem(R.id.action_download);

        // After a cancel the menu offers download again even if a request was still being
        // reported.
        if (m_Cancel) {
            m_downloadInProgress = false;
        }

        // The progress item is always hidden, and download and cancel are never both visible.
        progress.setVisible(false);
        download.setVisible(!m_downloadInProgress);
        cancel.setVisible(m_downloadInProgress);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_download) {
            sendToast("Downloading....", Toast.LENGTH_SHORT);
            // Checked before any state changes, so an expired app leaves the menu and list as they
            // were; downloadNextDeviceWrapper checks again before each step.
            if (DateUtil.isAppExpired()) {
                sendToast("This app version is expired.", Toast.LENGTH_SHORT);
            } else {
                m_downloadInProgress = true;
                // Swaps the download item for cancel, since m_downloadInProgress is now true.
                invalidateOptionsMenu();
                m_Cancel = false;
                m_DownloadFailure = false;
                m_ForceReload = true;
                // Statuses and the session's download record are reset before the first step so
                // the new run shows no text from the previous one.
                clearStatuses();
                SessionData.getInstance();
                SessionData.downloads.clear();
                downloadNextDeviceWrapper();
            }
            return true;
        }

        if (id == R.id.action_cancel) {
            LogUtil.d(TAG, "action_cancel");
            // Stops the current request, and m_Cancel keeps onDownloadComplete from chaining
            // another. Bad-download flags are cleared so images that failed in this run are tried
            // again next time.
            WebService.Cancel();
            m_Cancel = true;
            downloadList.resetBadDownloadFlags();
            // The list is cached in the session first because buildListView reads it back through
            // SessionData.getDeviceList to rebuild the sections.
            SessionData.getInstance().setDeviceList(downloadList);
            buildListView();
            // buildListView made a new list, so the cards are bound to it.
            adapter = new SelectedDevicesAdapter(this, R.layout.card_selected_device, downloadList.FrameList);
            ((ListView) findViewById(R.id.lvDownload)).setAdapter(adapter);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen, but the comparison below still runs in this
        // call.
        super.onBackPressed();

        // check for changed subscriptions
        if (m_selectedDevices.size() != prefs.getSubscribedDevices(true).size()) {
            m_ForceReload = true;
        }

        // With equal counts, each list is checked for an entry missing from the other. For
        // example, [A, B] against [A, C] has the same size, but B is missing from the preferences,
        // so a reload is forced.
        if (!m_ForceReload) {
            for (MainActivity.DeviceType dt : m_selectedDevices) {
                if (!prefs.getSubscribedDevices(false).contains(dt)) {
                    m_ForceReload = true;
                    break;
                }
            }

            for (MainActivity.DeviceType dt : prefs.getSubscribedDevices(false)) {
                if (!m_selectedDevices.contains(dt)) {
                    m_ForceReload = true;
                    break;
                }
            }
        }

        // Skipped when nothing changed, so an unchanged screen keeps the current session token.
        if (m_ForceReload) {
            SessionData sd = SessionData.getInstance(this);
            sd.generateSessionToken();
            MainActivity.m_reloadNavDrawer = true;
        }

        // Stops any request still running after leaving the screen, and m_Cancel keeps
        // onDownloadComplete from starting another.
        WebService.Cancel();
        m_Cancel = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The communicator is a singleton; it must not keep calling this finished screen.
        AsyncDownloadCommunicator.getInstance().setListener(null);
    }

    /**
     * Subscription names as strings, rebuilt in buildListView to match against
     * FrameList.DeviceName.
     */
    List<String> m_selectedDevicesStrings;
    static DevicesList m_originalDevices;
    /**
     * Static subscription list read in onCreate and compared with the preferences on leaving.
     */
    static List<MainActivity.DeviceType> m_selectedDevices;
    /**
     * Incremented once per downloadNextFrame call.
     */
    private int loops;

    /**
     * Rebuilds downloadList in four sections, each led by a header card that is added once and
     * only if the section has a device. The sections are: selected devices with updates, new
     * devices not listed there, subscribed devices without updates, and all others. Header cards
     * from currentDevices are skipped because new ones are built here.
     */
    private void buildListView() {
        SessionData sd = SessionData.getInstance(this);
        DevicesList currentDevices = SessionData.getDeviceList();
        m_selectedDevicesStrings = new ArrayList<>();
        for (MainActivity.DeviceType selected : m_selectedDevices) {
            m_selectedDevicesStrings.add(selected.toString());
        }

        // A new list each time, but the device cards themselves are the session's objects, so
        // isUpdating and isSelected set below change those cards too.
        downloadList = new DevicesList();

        boolean addedUpdatesHeader = false;
        boolean addedNewDevicesHeader = false;
        boolean addedSubscribed = false;
        boolean addedOthers = false;

        // add all devices with updates
        for (FrameList fl : currentDevices.FrameList) {
            if (fl.getCardType() == FrameList.CardType.Device) {
                fl.isUpdating = false;
                // A card counts here if it is already marked selected or its name is a
                // subscription, so a selected but unsubscribed card with updates is listed in this
                // section.
                if (fl.isSelected || m_selectedDevicesStrings.contains(fl.DeviceName)) {
                    if (fl.getHasUpdates()) {
                        if (!addedUpdatesHeader) {
                            FrameList flTemp = new FrameList();
                            flTemp.setCardType(FrameList.CardType.UpdateHeader);
                            downloadList.FrameList.add(flTemp);
                            addedUpdatesHeader = true;
                        }
                        downloadList.FrameList.add(fl);
                        LogUtil.v(TAG, "ADDED SELECTED + HAS UPDATES: " + fl.DeviceName);
                    }
                }
            }
        }

        // add newly available (if any)
        for (FrameList fl : currentDevices.FrameList) {
            if (fl.getCardType() == FrameList.CardType.Device) {
                // contains keeps a new device already listed under updates from appearing twice.
                if (fl.isNew && !downloadList.FrameList.contains(fl)) {
                    if (!addedNewDevicesHeader) {
                        FrameList flTemp = new FrameList();
                        flTemp.setCardType(FrameList.CardType.NewDevicesHeader);
                        downloadList.FrameList.add(flTemp);
                        addedNewDevicesHeader = true;
                    }
                    downloadList.FrameList.add(fl);
                    LogUtil.v(TAG, "ADDED NEWLY AVAILABLE DEVICES: " + fl.DeviceName);
                }
            }
        }

        // add selected remaining devices
        for (FrameList fl : currentDevices.FrameList) {
            if (fl.getCardType() == FrameList.CardType.Device) {
                if (m_selectedDevicesStrings.contains(fl.DeviceName)) {
                    // Every subscribed card is marked selected here, including ones placed under
                    // updates; isSelected is what downloadNextFrame scans for.
                    fl.isSelected = true;
                    if (!fl.getHasUpdates()) {
                        if (!addedSubscribed) {
                            FrameList flTemp = new FrameList();
                            flTemp.setCardType(FrameList.CardType.SubscribedHeader);
                            downloadList.FrameList.add(flTemp);
                            addedSubscribed = true;
                        }
                        downloadList.FrameList.add(fl);
                        LogUtil.v(TAG, "ADDED SELECTED + NO UPDATES: " + fl.DeviceName);
                    }
                }
            }
        }

        // add remaining devices
        for (FrameList fl : currentDevices.FrameList) {
            if (fl.getCardType() == FrameList.CardType.Device) {
                // Any card not placed earlier ends up here. For example, A subscribed with
                // updates, B new, C subscribed without updates and D plain give UpdateHeader, A,
                // NewDevicesHeader, B, SubscribedHeader, C, OthersHeader, D.
                if (!downloadList.FrameList.contains(fl)) {
                    if (!addedOthers) {
                        FrameList flTemp = new FrameList();
                        flTemp.setCardType(FrameList.CardType.OthersHeader);
                        downloadList.FrameList.add(flTemp);
                        addedOthers = true;
                    }
                    downloadList.FrameList.add(fl);
                    LogUtil.v(TAG, "ADDED LEFTOVER DEVICE: " + fl.DeviceName);
                }
            }
        }
    }

    /**
     * Replaces the card whose name matches, ignoring case, at the same position. It calls the
     * adapter directly, so it must run on the UI thread.
     */
    public void updateFrameList(FrameList frameList) {
        if (!frameList.getHasUpdates()) {
            frameList.setStatusText("");
        }

        // pos counts the cards before the match; if none matches it ends equal to the list size
        // and remove throws IndexOutOfBoundsException.
        int pos = 0;
        for (FrameList fl : downloadList.FrameList) {
            if (fl.DeviceName.equalsIgnoreCase(frameList.DeviceName)) {
                break;
            }
            pos++;
        }
        downloadList.FrameList.remove(pos);
        downloadList.FrameList.add(pos, frameList);

        LogUtil.d(TAG, "UPDATED: (" + String.valueOf(pos) + ") " + frameList.DeviceName + " [" + String.valueOf(frameList.isSelected));

        adapter.notifyDataSetChanged();
    }

    /** Find FrameList for frameName, or a new empty FrameList if there is none
     */
    private FrameList getFrameList(String frameName) {
        // The fallback card is not in downloadList, so status or counts that setStatus or
        // incrementDownload write to it are never shown.
        FrameList frameList = new FrameList();
        for (FrameList fl : downloadList.FrameList) {
            if (fl.DeviceName.equalsIgnoreCase(frameName)) {
                frameList = fl;
                break;
            }
        }
        return frameList;
    }

    /** Notifies the adapter on the UI thread
     */
    private void notifyDataSetChanged() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };
        // Lets the download thread refresh the list without touching views off the UI thread.
        runOnUiThread(runnable);
    }

    /**
     * Writes the status and count on the calling thread, then on the UI thread refreshes the list
     * and runs downloadCleanup, which renames temporary files only once the card is fully up to
     * date.
     */
    public void setStatus(String frameName, final String text, final int downloadedImages) {
        final FrameList fl = getFrameList(frameName);
        fl.setStatusText(text);
        fl.downloadedFrames = downloadedImages;
        Runnable runnable = new Runnable() {
            final FrameList flTemp = fl;

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                downloadCleanup(flTemp);
            }
        };
        runOnUiThread(runnable);
    }

    /** Send a toast on the UI thread
     *
     * @param text
     * @param toastLength Toast.LENGTH_{LONG|SHORT}
     */
    public void sendToast(final String text, final int toastLength) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, text, toastLength);
                toast.show();
            }
        };
        // Callable from the worker thread, as downloadNextDeviceWrapper and onDownloadComplete do.
        runOnUiThread(runnable);
    }

    /**
     * Header cards are cleared too.
     */
    private void clearStatuses() {
        for (FrameList frameList : downloadList.FrameList) {
            frameList.setStatusText("");
        }
    }

    /**
     * Each step runs downloadNextFrame on a new thread so no step blocks the UI; the next step is
     * started from onDownloadComplete, not from here. An expired app stops the chain at whatever
     * step it reaches.
     */
    private void downloadNextDeviceWrapper() {
        if (DateUtil.isAppExpired()) {
            sendToast("This version is expired. Please update from Google Play", Toast.LENGTH_SHORT);
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                downloadNextFrame();
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    private void downloadNextFrame() {
        LogUtil.i(TAG, "downloadNextFrame()");
        FrameList frameList = null;
        FrameDetails details = null;

        loops++;
        // Runs before the scan on every step.
        downloadList.resetUpdateFlags();
        FrameDetails fd = null;
        // Cards are scanned in list order, so the section order from buildListView decides which
        // device downloads first; only cards with isSelected are considered.
        for (FrameList fl : downloadList.FrameList) {
            if (fl.isSelected) {
                fd = fl.getNextFrameDetailToDownload();
                if (fd != null) {
                    fd.dumpData();
                    details = fd;
                    frameList = fl;
                    break;
                } else {
                    // A selected card with nothing left to fetch has its layout tweak undone and
                    // is saved.
                    if (fl.hasLayoutTweak()) {
                        fl.unTweak();
                        MainActivity.saveFrameList(fl);
                    }
                }
            }
        }

        // Nothing pending remains, so the run ends: bad-download flags are cleared so failed
        // images are retried next time, the list is cached, and the menu returns to download. This
        // branch runs on the worker thread.
        if (frameList == null || details == null) {
            // reached end of download list
            m_Cancel = true;
            m_downloadInProgress = false;
            downloadList.resetBadDownloadFlags();
            notifyDataSetChanged();
            SessionData.getInstance().setDeviceList(downloadList);
            invalidateOptionsMenu();
        } else {
            // Starts at most one image request; its completion drives the next step.
            downloadFrame(frameList, details);
        }
    }

    /** Starts the web service download of the first updated image of the frame
     */
    private void downloadFrame(FrameList frameList, FrameDetails frameDetails) {
        LogUtil.i(TAG, "downloadFrame():" + frameList.DeviceName);

        // Priority is frame, glare, shadow, then drop shadow. An image flagged bad in this run is
        // skipped so the next kind is tried. If none qualifies, no request is started and this
        // method starts no further step.
        if (frameDetails.FrameIsUpdated && !frameDetails.BadFrameDownload) {
            // The attempt is counted before the request, so a failing request is still counted.
            frameDetails.incrementDownloadAttempts(frameDetails.FrameImage);
            WebService.DownloadImage(frameList.DeviceName, frameDetails, frameDetails.FrameImage, frameDetails.FrameUrl, frameDetails.FrameHash);
        }
        else if (frameDetails.GlareIsUpdated && !frameDetails.BadGlareDownload) {
            frameDetails.incrementDownloadAttempts(frameDetails.GlareImage);
            WebService.DownloadImage(frameList.DeviceName, frameDetails, frameDetails.GlareImage, frameDetails.GlareUrl, frameDetails.GlareHash);
        }
        else if (frameDetails.ShadowIsUpdated && !frameDetails.BadShadowDownload) {
            frameDetails.incrementDownloadAttempts(frameDetails.ShadowImage);
            WebService.DownloadImage(frameList.DeviceName, frameDetails, frameDetails.ShadowImage, frameDetails.ShadowUrl, frameDetails.ShadowHash);
        }
        else if (frameDetails.DropShadowIsUpdated && !frameDetails.BadDropShadowDownload) {
            frameDetails.incrementDownloadAttempts(frameDetails.DropShadowImage);
            WebService.DownloadImage(frameList.DeviceName, frameDetails, frameDetails.DropShadowImage, frameDetails.DropShadowUrl, frameDetails.DropShadowHash);
        }
    }

    @Override
    public void onDownloadComplete() {
        LogUtil.i(TAG, "onDownloadComplete");
        ImageDownloadResult result = AsyncDownloadCommunicator.getInstance().getDownloadResult();
        LogUtil.d(TAG, String.valueOf(result.success));
        LogUtil.d(TAG, result.resultHash);
        LogUtil.d(TAG, result.imageDownloaded);
        FrameList frameList = downloadList.getFrameList(result.frameDetails);

        // save file to disk
        if (result.success) {
            // Success needs both the save and a decodable file on disk; failing either is handled
            // like a failed download.
            result.success = ImageUtil.saveBitmap(result.bitmap, FileUtil.getAssetsFile(result.imageDownloaded));

            if (result.success) {
                result.success = ImageUtil.isBitmapDecodable(FileUtil.getAssetsFile(result.imageDownloaded));
            }
        }

        if (result.success) {
            // The downloaded name is compared, ignoring case, with all four image names of every
            // FrameDetails. Each match clears that image's update flag, stores the returned hash
            // and counts one download, so a name shared by two kinds counts twice.
            for (FrameDetails frameDetails : frameList.FrameDetailsList) {
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.FrameImage)) {
                    frameDetails.FrameIsUpdated = false;
                    frameDetails.FrameHash = result.resultHash;
                    incrementDownload(result.deviceName);
                }
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.GlareImage)) {
                    frameDetails.GlareIsUpdated = false;
                    frameDetails.GlareHash = result.resultHash;
                    incrementDownload(result.deviceName);
                }
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.ShadowImage)) {
                    frameDetails.ShadowIsUpdated = false;
                    frameDetails.ShadowHash = result.resultHash;
                    incrementDownload(result.deviceName);
                }
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.DropShadowImage)) {
                    frameDetails.DropShadowIsUpdated = false;
                    frameDetails.DropShadowHash = result.resultHash;
                    incrementDownload(result.deviceName);
                }
                // layoutTweak is cleared on every FrameDetails of the card, matched or not, and
                // each is written back to downloadList.
                frameDetails.layoutTweak = false;
                downloadList.updateFrameDetails(frameDetails);
                frameDetails.dumpData();
            }
        }
        else {
            // find out which file caused failure and set bad download flag, but first notify user
            sendToast("There was a download error. Please try again later", Toast.LENGTH_SHORT);
            // The bad flag makes downloadFrame skip this image, so the next step moves on instead
            // of retrying it; the flag is cleared at the run's end or on cancel.
            for (FrameDetails frameDetails : frameList.FrameDetailsList) {
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.FrameImage)) {
                    frameDetails.BadFrameDownload = true;
                }
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.GlareImage)) {
                    frameDetails.BadGlareDownload = true;
                }
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.ShadowImage)) {
                    frameDetails.BadShadowDownload = true;
                }
                if (result.imageDownloaded.equalsIgnoreCase(frameDetails.DropShadowImage)) {
                    frameDetails.BadDropShadowDownload = true;
                }
            }
        }

        // notify adapter that data was changed
        notifyDataSetChanged();

        // cache changed data
        SessionData.getInstance().setDeviceList(downloadList);

        // Cancel sets m_Cancel first, so a result arriving after cancel is still saved and cached
        // but starts nothing further.
        if (!m_Cancel) {
            // kick off next call if not cancelled
            downloadNextDeviceWrapper();
        }
    }

    /**
     * Counts one finished image for the named card at once; a name matching no card adds to a
     * detached FrameList.
     */
    public void incrementDownload(String deviceName) {
        final FrameList fl = getFrameList(deviceName);
        LogUtil.d(TAG, "Incrementing Downloads: " + fl.downloadedFrames + "=> " + (fl.downloadedFrames + 1));
        fl.downloadedFrames += 1;

        // clear the updating flag on the UI thread once complete
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // isUpdating is cleared on the UI thread, and only once getUpToDatePercent reaches
                // 100.
                if (fl.getUpToDatePercent() == 100) {
                    fl.isUpdating = false;
                }
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Runs on the UI thread from setStatus; only device cards at 100 percent are handled.
     */
    private void downloadCleanup(FrameList frameList) {
        if (frameList.getCardType() == FrameList.CardType.Device) {
            if (frameList.getUpToDatePercent() == 100) {
                // rename files from tmp_xxx to xxx
                boolean success = true;
                for (FrameDetails frameDetails : frameList.FrameDetailsList) {
                    String oldFile = PREFIX + frameDetails.FrameImage;
                    String newFile = frameDetails.FrameImage;
                    // renameFile returns a String, and any non-empty value is counted as a
                    // failure.
                    if (!FileUtil.renameFile(oldFile, newFile).isEmpty()) {
                        success = false;
                    }

                    oldFile = PREFIX + frameDetails.GlareImage;
                    newFile = frameDetails.GlareImage;
                    if (!FileUtil.renameFile(oldFile, newFile).isEmpty()) {
                        success = false;
                    }

                    oldFile = PREFIX + frameDetails.ShadowImage;
                    newFile = frameDetails.ShadowImage;
                    if (!FileUtil.renameFile(oldFile, newFile).isEmpty()) {
                        success = false;
                    }

                    oldFile = PREFIX + frameDetails.DropShadowImage;
                    newFile = frameDetails.DropShadowImage;
                    if (!FileUtil.renameFile(oldFile, newFile).isEmpty()) {
                        success = false;
                    }
                }
                // success is only logged; the frame list is saved whether or not every rename
                // worked.
                LogUtil.v(TAG, "RENAMED IMAGES FOR " + frameList.DeviceName + ": " + success);
                MainActivity.saveFrameList(frameList);
            }
        }
    }

    // ANIMATION
    public void reveal(final View targetView) {
        // Uses a circular reveal from API 21, and falls back to a fade when the API is older or
        // the reveal throws.
        LogUtil.i(TAG, "reveal");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                doCircularReveal(targetView);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
                fadeView(targetView, MainActivity.Fade.IN);
            }
        } else {
            fadeView(targetView, MainActivity.Fade.IN);
        }
    }

    /**
     * Always fades; there is no circular variant for hiding.
     */
    public void hide(final View targetView) {
        LogUtil.i(TAG, "hide");

        fadeView(targetView, MainActivity.Fade.OUT);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doCircularReveal(final View targetView) {
        // An already visible view is left alone, so a second call does not restart the reveal.
        if (targetView.getVisibility() == View.VISIBLE) {
            return;
        }

        LogUtil.i(TAG, "doCircularReveal");

        // Midpoint in the view's own coordinates. For example, a width of 200 gives cx = 100.
        int cx = targetView.getWidth() / 2;
        int cy = targetView.getHeight() / 2;

        // The end radius is the larger side. For a 200 by 100 view the center is (100, 50) and the
        // farthest corner is about 112 away, so a radius of 200 covers it.
        final Animator anim = ViewAnimationUtils.createCircularReveal(targetView, cx, cy, 0,
                Math.max(targetView.getWidth(), targetView.getHeight()));

        // The view is made visible just before the animator starts, and both happen on the UI
        // thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                targetView.setVisibility(View.VISIBLE);
                anim.start();
            }
        };
        runOnUiThread(runnable);
    }

    /** Native Animation w/ listener
     *
     * @param v
     * @param fade
     */
    public void fadeView(final View v, final MainActivity.Fade fade) {
        // Skips when the view is already in the end state: INVISIBLE for OUT, VISIBLE for IN. A
        // GONE view still fades out and ends INVISIBLE.
        if (fade == MainActivity.Fade.OUT && v.getVisibility() == View.INVISIBLE) {
            return;
        }
        if (fade == MainActivity.Fade.IN && v.getVisibility() == View.VISIBLE) {
            return;
        }

        Animation alpha;
        if (fade == MainActivity.Fade.OUT) {
            alpha = new AlphaAnimation(1.0F, 0.0F);
        }
        else {
            alpha = new AlphaAnimation(0.0F, 1.0F);
        }

        alpha.setDuration(250);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (fade == MainActivity.Fade.OUT) {
                    LogUtil.v(TAG, "OUT:onAnimationStart");
                }
                else {
                    LogUtil.v(TAG, "IN:onAnimationStart");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation changes only drawing, not visibility, so the final visibility
                // is set when it ends.
                if (fade == MainActivity.Fade.OUT) {
                    v.setVisibility(View.INVISIBLE);
                    LogUtil.v(TAG, "OUT:onAnimationEnd");
                }
                else {
                    v.setVisibility(View.VISIBLE);
                    LogUtil.v(TAG, "IN:onAnimationEnd");
                }
            }
        });
        final Animation fadeAnimation = alpha;
        // Started on the UI thread so fadeView can be called from any thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                v.startAnimation(fadeAnimation);
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Hosts the ListView; creating its view binds the shared static adapter to
     * downloadList.FrameList.
     */
    public static class ImageDownloadFragment extends Fragment {

        private static final String TAG = "ImageDownloadFragment";

        /**
         * Static, so it holds the most recently created view.
         */
        static View rootView;

        public ImageDownloadFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_image_download, container, false);

            // Binds to the list that exists now; after a later buildListView call a new adapter is
            // needed, as the cancel branch makes.
            adapter = new SelectedDevicesAdapter(getActivity(), R.layout.card_selected_device, downloadList.FrameList);

            ListView lv = (ListView) rootView.findViewById(R.id.lvDownload);
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            setFonts();

            return rootView;
        }

        private void setFonts() {

        }
    }
}
