/*
 * Renders the user's screenshot, or a bundled sample, inside a downloaded device frame image, one
 * pager page per subscribed device, and saves each render as a PNG named after the session token.
 * onCreate loads preferences and fonts, makes sure the assets folder holds the device list JSON
 * and default images, and builds the tabs; each DeviceFragment renders on its own thread through
 * getScreenshotPath unless getCurrentScreenShot finds a cached file. Static fields and the
 * SessionData singleton hold the shared state, and a new session token makes every page render
 * again. Picked or shared images arrive at redirectScreenshot, and static helpers keep the
 * frame-list JSON files.
 */
package com.soldalor.perfectscreenshotadfree;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonParseException;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.UpdateActivity;
import com.soldalor.pss_common_library.objects.DevicesList;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.objects.Magic;
import com.soldalor.pss_common_library.objects.Font;
import com.soldalor.perfectscreenshotadfree.exceptions.ReloadException;
import com.soldalor.pss_common_library.utils.CryptoUtil;
import com.soldalor.pss_common_library.utils.DateUtil;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.FontUtil;
import com.soldalor.pss_common_library.utils.FontUtil.enRobotFont;
import com.soldalor.pss_common_library.utils.ImageUtil;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.soldalor.pss_common_library.utils.PreferencesUtil;
import com.soldalor.pss_common_library.utils.GsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ShuffleClickListener;
import unnamed.ScreenShotInitRunnable;
import unnamed.ShuffleAnimationRunnable;
import unnamed.LoadScreenShotRunnable;
import unnamed.ToastRunnable;
import unnamed.AppBroadcastRunnable;
import unnamed.InvalidateMenuRunnable;
import unnamed.DeviceListLoadRunnable;
import unnamed.DownloadThreadRunnable;
import unnamed.UiUpdateRunnable;
import unnamed.ErrorMessageRunnable;
import unnamed.ReloadUiRunnable;
import unnamed.FirstTextClickListener;
import unnamed.SecondTextClickListener;
import unnamed.PageChangeListener;
import unnamed.AnimationStateListener;
import unnamed.ViewAnimationRunnable;
import unnamed.ErrorDialogRunnable;
import unnamed.ColorPickerRunnable;
import com.soldalor.perfectscreenshotadfree.MainActivity.Fade;
import com.soldalor.perfectscreenshotadfree.MainActivity.Orientation;

/**
 * The activity is its own action-bar tab listener, colour-picker callback and OK/Cancel dialog
 * callback. Most of its state is static, so it outlives a single activity instance for as long as
 * the process lives, and the Runnable and listener classes it passes itself to can reach it
 * through the static forwarders below.
 */
@SuppressWarnings({"deprecation", "FieldCanBeLocal", "WeakerAccess"})
public class MainActivity extends Activity
        implements ActionBar.TabListener, ColorPickerDialog.OnColorChangedListener, OkCancelDialogFragment.NoticeDialogListener {
    // When the launching intent carries this extra, onCreate opens the image chooser and returns
    // before it looks at any shared image or sets selectedDevice from the tab bar.
    public static final String IMAGE_PICK_COMMAND = "IMAGE_PICK_COMMAND";
    // Whether the picked URI is the media store's, directly or through its documents provider
    // ("image:ID"), so that its id is a media store row id.
    static boolean isMediaStoreUri(Uri uri) {
        // Only the authority is compared, so a URI with no authority, such as a file: URI, gives
        // false and onActivityResult then queries that URI itself instead of the media store.
        return MediaStore.AUTHORITY.equals(uri.getAuthority())
                || "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    // The one action that DeviceFragment registers for with LocalBroadcastManager; which command
    // is meant travels as an extra and is compared with the three constants below.
    public static final String BROADCAST_INTENT_FILTER = "COM.EXAMPLEDEV.PERFECTSCREENSHOT.ULTRA";
    public static final String BROADCAST_ACTION_RELOAD = "RELOAD";
    public static final String BROADCAST_ACTION_SHUFFLE = "SHUFFLE";
    public static final String BROADCAST_ACTION_STATUS = "STATUS";
    // Set in onCreate from the application context, so it stays null until the first onCreate has
    // run.
    public static LocalBroadcastManager mBroadcaster;
    // Stays "[]" until onCreate reads versionName, and keeps that value if the package lookup
    // fails; showErrorDialog puts it at the top of the error text.
    public static String m_appVersion = "[]";
    public static String logTag = "PSSU:MainActivity";
    // Request code passed with the image chooser; onActivityResult ignores any result that comes
    // back with a different code.
    static int imagePickCode = 425876;
    // While false, onCreate runs checkDeviceFile; reloadApp with clearDeviceDownloads and the
    // reload menu item set it back to false.
    public static boolean firstLoad = false;
    // Reset to false by reloadApp whenever device downloads are cleared.
    public static boolean interstitialShown = false;
    // The full list of known devices, built once by populateDeviceList; reloadApp sets it to null
    // so the next call rebuilds it. getDeviceType(String), getDevicePos and getDeviceType(int)
    // iterate or index it, so it must be populated before they are called.
    private static List<DeviceType> deviceList = null;
    // The devices that get a tab: subscribed devices whose frame-list JSON could be read, or
    // Generic alone when none could. Tab and pager positions are indexes into this list, and
    // initTabs rebuilds it.
    private static List<DeviceType> availableDevices;
    // The device of the page being shown; notifyImageIsLoaded, runShuffleAnimation and the
    // fragments' shuffle handling compare against it by identity.
    private static DeviceType selectedDevice;
    // Detected from Build.MODEL on every populateDeviceList call; getDefaultScreen falls back to
    // it when the favourite device has no tab.
    private static DeviceType currentDevice;
    private static DeviceType previewDevice;
    // Read from the isTablet boolean resource in onCreate, so it follows the resource qualifiers
    // of the running configuration.
    private static boolean isTablet;
    // PORTRAIT from onCreate on, then whatever getCurrentScreenShot last received;
    // getDefaultScreen picks the favourite for it and the fragments read it through
    // getScreenOrientation.
    private static Orientation orientation;
    // The decoded user image, shared by all renders so it is decoded once per choice. onPause
    // recycles it and sets it to null; getScreenshotPath then decodes it again from the session's
    // screenshot path.
    private static Bitmap screenShotBitmap;
    private static String packageName = "com.exampledev.perfectscreenshotadfree";
    // Longest side, in pixels, that getLowMemFrame lets a frame keep when SessionData reports low
    // memory mode.
    private static int maxLowMemDimension = 1100;
    // getBitmapFromPath subsamples an image whose larger side is above this, unless the caller
    // asks for full size.
    private static int maxBitmapDimension = 3600;
    private static boolean shuffleControlsShown = false;
    // -1 means no sample chosen yet. pickRandomSampleResId keeps its first choice here so every
    // page shows the same sample, and reloadApp resets it so the next render may pick another.
    private static int randomSampleResId = -1;
    private static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    // While false, showErrorDialog does nothing; the callers have already logged the error by the
    // time they build the dialog text.
    private static boolean errorDialogEnabled = false;
    // Both are replaced on every initTabs call, together with the action-bar tabs.
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    // The interstitial ad.
    private InterstitialAd interstitialAd;
    private boolean screenShotRedirected = false;
    // Created in onCreate from the application context; the static helpers that use it, such as
    // populateUpdatedDevices and getDefaultScreen, need onCreate to have run first.
    private static PreferencesUtil prefs;
    // Read by the library package: LogUtil (debug log file), EditActivity (latest render's Magic,
    // background colour and offsets), UpdateActivity and EditActivity (tabs to rebuild).
    public static boolean m_debugMode = false;
    // Set at the start of each getScreenshotPath call to the Magic record that render uses.
    public static Magic m_Magic;
    // The background colour the most recent render filled with, after any smart-colour choice.
    public static int m_BackgroundColor = 0;
    public static int leftOffset = 0;
    public static int downOffset = 0;
    public static boolean m_reloadNavDrawer = false;
    public static boolean m_reloadBackgroundOptions = false;


    // Empty body; onCreate still calls it between creating the interstitial and registering with
    // SessionData.
    private void initBanner() {
    }

    private void setupImageClick() {
        // The shuffle icon hands its taps to ShuffleClickListener, which receives this activity.
        ImageView ivShuffle = (ImageView) findViewById(R.id.ivShuffle);
        ivShuffle.setOnClickListener(new ShuffleClickListener(this));
    }

    // Static forwarders like this one take the activity as an argument so helper classes in
    // another package can reach the private instance methods; each one only passes the call on.
    public static void shuffleScreenshot(MainActivity context) {
        context.broadcastShuffle();
    }

    public static void animateViewForActivity(MainActivity context, View v, Fade direction) {
        context.animateView(v, direction);
    }

    public static void showMessageOn(MainActivity context, String msg) {
        context.showMessage(msg);
    }

    public static void animateShuffleControlsFor(MainActivity context, boolean imageLoaded, boolean showShuffleControls) {
        context.animateShuffleControls(imageLoaded, showShuffleControls);
    }

    // Writes deviceList.json in the assets folder, replacing any earlier copy.
    public static void saveDeviceListJson(String json) {
        writeDeviceListFile(json);
    }

    public static void initTabsFor(MainActivity context) {
        context.initTabs();
    }

    // Returns the orientation last stored by onCreate or getCurrentScreenShot, not the device's
    // current configuration.
    public static Orientation getScreenOrientation() {
        return orientation;
    }

    public static void setupTextClicksFor(MainActivity context) {
        context.setupTextClicks();
    }

    public static void updateUiFor(MainActivity context) {
        context.updateUi();
    }

    public static void purgeOldScreenshotsFor(MainActivity context) {
        context.purgeOldScreenshots();
    }

    public static void startDownloadThreadFor(MainActivity context) {
        context.startDownloadThread();
    }

    // "[]" until onCreate has read the package version.
    public static String getAppVersionStatic() {
        return m_appVersion;
    }

    // Looks up a render cached in the temp folder, named token_Device_click_ORIENTATION.png, for
    // example <token>_Nexus5_2_PORTRAIT.png. saveCurrentScreenshot builds the same name, so the
    // two must change together. It returns the absolute path when that file exists and an empty
    // string otherwise, which DeviceFragment.render takes as the cue to render.
    public String getCurrentScreenShot(DeviceType device, Orientation orientation, int numClick) {
        LogUtil.v(logTag, "getCurrentScreenShot");
        // Side effect: every lookup also records the orientation in the static field that
        // getScreenOrientation returns.
        MainActivity.orientation = orientation;
        File folder = getTempDir();
        String fileName = SessionData.getInstance().getSessionToken() + "_" + device.toString() + "_" + String.valueOf(numClick) + "_" + orientation.toString();
        String pngName = fileName + ".png";
        LogUtil.v(logTag, "CHECKING FOR: " + folder.getPath() + File.separator + pngName);
        File file = getFile(folder.getPath() + File.separator + pngName);
        if (file == null) {
            LogUtil.v(logTag, "NULL");
            return "";
        } else if (file.exists()) {
            LogUtil.v(logTag, "FOUND");
            return file.getAbsolutePath();
        } else {
            LogUtil.v(logTag, "NOT FOUND");
            return "";
        }
    }

    // Called from onResume. The ad is shown only when it has finished loading and either
    // SessionData forces it or the random draw bounded by SessionData's ad value comes out 0;
    // otherwise only a log line is written.
    public void displayInterstitial() {
        LogUtil.v(logTag, "INTER:displayInterstitial()");
        if (interstitialAd.isLoaded()) {
            SessionData sd = SessionData.getInstance();
            LogUtil.v(logTag, "INTER.isLoaded()");
            int randomNumber = CryptoUtil.getRandomNumber(sd.getAdRand());
            LogUtil.v(logTag, "INTER.getForceInterstitial()" + sd.getForceInterstitial());
            LogUtil.v(logTag, "INTER.getRandomNumber()" + String.valueOf(randomNumber));
            if (sd.getForceInterstitial() || randomNumber == 0) {
                interstitialAd.show();
            }
        } else {
            LogUtil.d(logTag, "INTER:NOT LOADED");
        }
    }

    // Shows the message as a short toast first, then reloads exactly as the two-argument form
    // does.
    public void reloadApp(boolean clearDeviceDownloads, boolean clearPath, String message) {
        sendShortToast(message);
        reloadApp(clearDeviceDownloads, clearPath);
    }

    /**
     * Reloads the device list and the screenshots.
     */
    public void reloadApp(boolean clearDeviceDownloads, boolean clearPath) {
        // Order matters: the device list and sample are reset before populateDeviceList rebuilds
        // them, and a new token is made before startScreenshotInit, which only generates one when
        // the token is blank.
        LogUtil.v(logTag, "reloadApp");
        // Setting the list to null makes populateDeviceList build it again; resetting the sample
        // id lets the next render pick a new random sample.
        deviceList = null;
        randomSampleResId = -1;
        populateDeviceList();
        if (clearDeviceDownloads) {
            interstitialShown = false;
            firstLoad = false;
        }
        SessionData sd = SessionData.getInstance();
        // Clears the stored last-ad date on every reload, whether or not downloads are cleared.
        prefs.setLastAdDate("");
        if (clearDeviceDownloads) {
            // a new session token means all images will be re-generated
            sd.generateSessionToken();
            // Copies any missing default images again, reloads deviceList.json into SessionData
            // and starts DeviceListLoadRunnable on a new thread.
            checkDeviceFile();
            LogUtil.d(logTag, "AFTER checkDeviceFile");
        }

        // With clearPath the user's screenshot is dropped, so renders fall back to the sample
        // image.
        if (clearPath) {
            sd.clearScreenShotPath();
        }
        startScreenshotInit();

        LogUtil.d(logTag, "AFTER initializeScreenShots");
        // Posted to the UI thread, so reloadApp can be called from a render thread, as
        // DeviceFragment.render does after a ReloadException.
        runOnUiThread(new ReloadUiRunnable(this));
        invalidateOptionsMenuWrapper();
    }

    /**
     * Starts a new session so the screenshots are regenerated.
     */
    public void reloadScreenshots(boolean clearPath) {
        // A new token makes every cached render's file name stale, so each page renders again the
        // next time renderIfStale runs, on resume or on a RELOAD broadcast; this method itself
        // sends no broadcast.
        SessionData sd = SessionData.getInstance();
        sd.generateSessionToken();
        if (clearPath) {
            sd.clearScreenShotPath();
        }
        invalidateOptionsMenuWrapper();
    }

    // Clears the selected devices, background colour and favourite, then deletes the whole assets
    // folder with its frame images and JSON files. getAssetsDir recreates the folder and writes
    // .nomedia before it is deleted. The result is that of deleteDir. onCreate calls this when the
    // app has expired.
    public boolean nukeApp() {
        prefs.clearSelectedDevices();
        prefs.clearBackgroundColor();
        prefs.purgeFavorite();
        return deleteDir(getAssetsDir());
    }

    public void reloadDefaultList() {
        LogUtil.v(logTag, "reloadDefaultList");
        // The old copy is deleted first, then the bundled raw devicelist resource is written in
        // its place.
        File pathFile = getAssetsFile("deviceList.json");
        if (pathFile.exists()) {
            if (pathFile.delete()) {
                LogUtil.d(logTag, "Deleted Json");
            }
        }

        File noMediaFile = getAssetsFile("deviceList.json");
        // Get the text file
        try {
            InputStream is = getResources().openRawResource(R.raw.devicelist);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuffer json = new StringBuffer("");
            String line = "";
            // Each line read gets the platform line separator appended, so the written copy ends
            // with a separator and uses the platform's line endings.
            String newline = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                json.append(line + newline);
            }
            reader.close();
            String jsonText = json.toString();
            // The stream opens with append false, so the file is rewritten from the start; read or
            // write errors are only logged.
            FileOutputStream content = new FileOutputStream(noMediaFile, false);
            PrintStream print = new PrintStream(content);
            print.print(jsonText);
            print.close();
            content.close();
            LogUtil.v(logTag, "WROTE JSON FILE: " + noMediaFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            LogUtil.e(logTag, "nukeApp.NOMEDIA:FileNotFoundException" + e.getMessage());
        } catch (IOException e) {
            LogUtil.e(logTag, "nukeApp.NOMEDIA:IOException" + e.getMessage());
        }
    }

    // preview_text1 and preview_text2 each get their own listener class, both holding this
    // activity.
    private void setupTextClicks() {
        TextView textClick = (TextView) findViewById(R.id.preview_text1);
        textClick.setOnClickListener(new FirstTextClickListener(this));
        textClick = (TextView) findViewById(R.id.preview_text2);
        textClick.setOnClickListener(new SecondTextClickListener(this));
    }

    // Runs when an intent reaches the activity while it already exists; any shared image in it
    // goes through the same path as one delivered to onCreate.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(logTag, "START ***onNewIntent***");
        processSharedImage(intent);
        LogUtil.d(logTag, "END ***onNewIntent***");
    }

    // Order matters: prefs is needed by nukeApp and initTabs, the device list by checkDeviceFile,
    // and the session token, made in startScreenshotInit, must exist before the tabs create
    // fragments that read it.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferencesUtil(getApplicationContext());
        m_debugMode = prefs.getDebugMode();
        Log.v(logTag, "onCreate");
        orientation = Orientation.PORTRAIT;
        // An expired build wipes preferences and downloaded assets before anything else reads
        // them.
        if (DateUtil.isAppExpired()) nukeApp();

        try {
            m_appVersion = getAppVersion();
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        setContentView(R.layout.activity_main);
        // The device list is filled here because checkDeviceFile, through saveFrameList, looks
        // device names up in it.
        populateDeviceList();
        // Gives the SessionData singleton the application context before the argument-less
        // getInstance() calls further down.
        SessionData.getInstance(getApplicationContext());
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        initBanner();
        SessionData.setMainActivity(this);

        // Copying the default files and loading the device list happens only while firstLoad is
        // false.
        if (!firstLoad) {
            checkDeviceFile();
        }

        setupImageClick();

        startScreenshotInit();

        DeviceType device = getDeviceType();
        setupFonts();
        // Tabs are built from the frame-list files on disk and the default device's tab is
        // selected, which also sets selectedDevice.
        initTabs();
        selectDeviceTab(getDefaultDeviceType());
        setupTextClicks();
        LogUtil.v(logTag, device.toString());
        mBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = getIntent();
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (intent != null) {
            // The early return skips the selectedDevice assignment below; selectDeviceTab above
            // has already set it.
            if (intent.hasExtra(IMAGE_PICK_COMMAND)) {
                LogUtil.d(logTag, "IMAGE_PICK_COMMAND");
                startImagePickIntent();
                return;
            }
            LogUtil.d(logTag, "INTENT.getType(): " + intent.getType());
            LogUtil.d(logTag, "INTENT.getAction(): " + intent.getAction());
            LogUtil.d(logTag, "INTENT.getDataString(): " + intent.getDataString());
            if (intent.getData() != null) {
                LogUtil.d(logTag, "INTENT.getData: " + intent.getData().toString());
            }
            // A share from another app carries its image in EXTRA_STREAM; without one, nothing is
            // redirected.
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                LogUtil.d(logTag, "INTENT.getParcelableExtra: " + uri.toString());
                processSharedImage(intent);
            } else {
                LogUtil.w(logTag, "INTENT.getParcelableExtra: NULL");
            }
        }
        // The selected device is taken again from the tab the action bar reports as selected.
        selectedDevice = availableDevices.get(
                getActionBar().getSelectedTab().getPosition());
        // The expiry notice is a long toast each time the activity is created; the menu is left
        // empty too.
        if (DateUtil.isAppExpired()) {
            sendLongToast("This version is expired. Please update from Google Play");
        }
        LogUtil.d(logTag, "OnCreate() DONE");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtil.w(logTag, "LOW_MEMORY");
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();

        LogUtil.v(logTag, "onPause");

        // recycle the bitmap to decrease memory usage; it is NULL afterwards. Synchronized like
        // getScreenshotPath, so a render in progress finishes with the bitmap first.
        try {
            // With no bitmap loaded, the resulting exception is caught and logged, and the finally
            // block still clears the field.
            screenShotBitmap.recycle();
        } catch (Exception ex) {
            LogUtil.e(logTag, ex.getMessage());
        } finally {
            screenShotBitmap = null;
        }
    }

    // Rebuilds everything only when another activity raised the flag, then gives the interstitial
    // a chance.
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.v(logTag, "onResume");
        // UpdateActivity and EditActivity ask for the tabs to follow their changes.
        if (m_reloadNavDrawer) {
            m_reloadNavDrawer = false;
            reloadApp(false, false);
        }
        displayInterstitial();
    }

    // A new token and a cleared path mean the next start renders from the sample image under new
    // file names.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        screenShotBitmap = null;
        SessionData sd = SessionData.getInstance();
        sd.generateSessionToken();
        sd.clearScreenShotPath();
        LogUtil.v(logTag, "onDestroy");
    }

    // Throws when the package manager cannot find this package; onCreate catches that and keeps
    // the default version text.
    public String getAppVersion() throws PackageManager.NameNotFoundException {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
        return pInfo.versionName;
    }

    private void initTabs() {
        SessionData sd = SessionData.getInstance();
        // The list is rebuilt before the adapter is made, because SectionsPagerAdapter copies it
        // when constructed.
        availableDevices = new ArrayList<>();

        // only add if it has a downloaded frame
        for (DeviceType device : prefs.getSubscribedDevices(true)) {
            // A device gets a tab only when its frame-list JSON file reads back non-empty, that
            // is, once its frames were downloaded.
            String json = readJsonFile(device);
            if (!json.isEmpty()) {
                availableDevices.add(device);
            }
        }
        // With no usable device, the single Generic tab keeps the pager from being empty.
        if (availableDevices.size() == 0) {
            availableDevices.add(DeviceType.Generic);
        }

        final android.app.ActionBar actionBar;
        // Set up the action bar.
        actionBar = getActionBar();
        actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.removeAllTabs();

        // Create the adapter that will return a fragment for each available device.
        pagerAdapter = new SectionsPagerAdapter(this, getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The new adapter's count is fixed at construction, so a change in devices needs a fresh
        // adapter, as initTabs builds each time.
        viewPager.setAdapter(pagerAdapter);

        // set up a listener for page swipes
        viewPager.setOnPageChangeListener(new PageChangeListener(this, actionBar, sd));

        // Remove all tabs and add one for each page.
        actionBar.removeAllTabs();
        // Tabs are added in adapter order, so tab position equals page position, which
        // onTabSelected and setPage rely on.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab().setText(pagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        LogUtil.v(logTag, "LOADED TABS");
        // set session state to tabs are started.
        sd.tabsAreLoaded();

    }

    private void animateView(View v, Fade direction) {
        // Fading a view towards the state it already shows is skipped; a view that is GONE passes
        // both checks and is animated.
        if (direction == Fade.OUT && v.getVisibility() == View.INVISIBLE) return;
        if (direction == Fade.IN && v.getVisibility() == View.VISIBLE) return;
        Animation anim;
        if (direction == Fade.OUT) {
            anim = new AlphaAnimation(1.00f, 0.00f);
        } else {
            anim = new AlphaAnimation(0.00f, 1.00f);
        }
        // Each fade lasts 250 ms; AnimationStateListener receives the direction and the view.
        anim.setDuration(250);
        anim.setAnimationListener(new AnimationStateListener(this, direction, v));
        // The animation starts through runOnUiThread, so this may be called from any thread.
        runOnUiThread(new ViewAnimationRunnable(this, v, anim));
    }

    // Decides which shuffle controls fade: image loaded and controls wanted fades the shuffle icon
    // in and the glass out; image loaded without controls fades both out; no image fades the glass
    // in and the shuffle icon out. The shadow is touched only when controls are wanted.
    // selectedDevice must be set.
    private void animateShuffleControls(boolean imageLoaded, boolean showShuffleControls) {
        LogUtil.v(logTag, "runShuffleAnimation");
        ImageView ivShadow = (ImageView) findViewById(R.id.ivShadow);
        ImageView ivShuffle = (ImageView) findViewById(R.id.ivShuffle);
        ImageView ivGlass = (ImageView) findViewById(R.id.ivGlass);
        LogUtil.d(logTag, "m_selectedDevice:              " + selectedDevice.toString());
        LogUtil.d(logTag, "imageIsLoaded:                 " + imageLoaded);
        LogUtil.d(logTag, "showShuffleControls:           " + showShuffleControls);
        LogUtil.d(logTag, "m_ShuffleControlsAlreadyShown: " + shuffleControlsShown);
        LogUtil.d(logTag, "ivShuffle: " + String.valueOf(ivShuffle.getVisibility() == View.VISIBLE));
        LogUtil.d(logTag, "ivShadow : " + String.valueOf(ivShadow.getVisibility() == View.VISIBLE));
        LogUtil.d(logTag, "ivWhite  : " + String.valueOf(ivGlass.getVisibility() == View.VISIBLE));
        // The hideShuffleShadow boolean resource decides between hiding the shadow at once and
        // fading it in.
        if (showShuffleControls) {
            // bool resource decides whether the shadow is hidden or faded in
            if (getResources().getBoolean(R.bool.hideShuffleShadow)) {
                ivShadow.setVisibility(View.INVISIBLE);
            } else {
                animateView(ivShadow, Fade.IN);
            }
        }

        if (imageLoaded) {
            // the image is loaded
            if (!showShuffleControls) {
                animateView(ivGlass, Fade.OUT);
                animateView(ivShuffle, Fade.OUT);
            } else {
                animateView(ivShuffle, Fade.IN);
                animateView(ivGlass, Fade.OUT);
            }
        } else {
            animateView(ivGlass, Fade.IN);
            animateView(ivShuffle, Fade.OUT);
        }
    }

    // Renames a file inside the assets folder and returns "" when the old name does not exist.
    public static String renameFile(String oldName, String newName) {
        File path = getAssetsFile(oldName);
        if (!path.exists()) {
            return "";
        }
        File newPath = getAssetsFile(newName);
        // The returned path is the old name's absolute path, whichever way the rename turned out.
        path.renameTo(newPath);
        return path.getAbsolutePath();
    }

    /**
     * Shows an error dialog that offers to e-mail the error, if error dialogs are enabled.
     */
    public void showErrorDialog(String errorStack) {
        if (errorDialogEnabled) {
            // The package name and app version are placed above the stack text.
            final String msg = packageName + " " + m_appVersion + "\n\n" + errorStack;
            runOnUiThread(new ErrorDialogRunnable(this, msg));
        }
    }

    // The dialog is cast to OkCancelDialogFragment, so any other dialog reaching this callback
    // throws ClassCastException.
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        sendErrorEmail(((OkCancelDialogFragment) dialog).getErrorStack());
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // do nothing
    }

    @Override
    public final void colorChanged(int color) {
        // The colour is stored first so that the renders triggered by the new token read it.
        prefs.setCustomBackgroundColor(color);
        // clearPath is false: the user's screenshot stays, only the background changes.
        this.reloadScreenshots(false);
    }

    // ColorPickerRunnable runs on the UI thread, so the picker can be requested from a worker
    // thread.
    public void showColorPickerDialog() {
        // Launch the dialog on the UI thread.
        runOnUiThread(new ColorPickerRunnable(this));
    }

    // Opens a chooser for an e-mail with the device model placed above the stack trace in the
    // body.
    private void sendErrorEmail(String stackTrace) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{"apps@exampledev.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Perfect Screenshot Error");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Device Build Model: " + Build.MODEL + "\n\n" + stackTrace);
        startActivity(Intent.createChooser(emailIntent, "Email error to developer"));
    }

    private void startScreenshotInit() {
        LogUtil.v(logTag, "initializeScreenShots");
        // The session token is blank on the first initialization.
        SessionData sd = SessionData.getInstance();
        // The token is generated only when it is blank, so a reload that already made a new token
        // keeps it.
        if (sd.getSessionToken() == "") {
            sd.generateSessionToken();
        }
        // Each call starts a new, unnamed thread running ScreenShotInitRunnable; nothing waits for
        // it.
        ScreenShotInitRunnable screenShotInitRunnable = new ScreenShotInitRunnable(this);
        Thread screenShotInitThread = new Thread(screenShotInitRunnable);
        screenShotInitThread.start();
    }

    // Deletes every temp-folder file whose name does not start with the current session token,
    // keeping .nomedia. For token T, T_Nexus5_0_PORTRAIT.png is kept and files of earlier sessions
    // go.
    private void purgeOldScreenshots() {
        LogUtil.v(logTag, "purgeOldScreenshots");
        SessionData sd = SessionData.getInstance();
        // With a blank token the purge is skipped, since every file would otherwise fail the
        // prefix test and be deleted.
        if (!sd.getSessionToken().equals("")) {
            File imagesFolder = getTempDir();
            if (imagesFolder != null && imagesFolder.exists()) {
                File file;
                String[] children = imagesFolder.list();
                // Each delete's result is not checked; the log line follows either way.
                for (int i = 0; i < children.length; i++) {
                    file = new File(imagesFolder, children[i]);
                    if (!(file.getName().startsWith(sd.getSessionToken()) || file.getAbsolutePath().endsWith(".nomedia"))) {
                        file.delete();
                        LogUtil.v(logTag, "DELETED: " + file.getName() + ":" + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    private void populateDeviceList() {
        // The detected device is refreshed on every call, while the device list itself is built
        // only once until reloadApp clears it.
        currentDevice = getDeviceType();
        // The order here fixes the indexes returned by getDevicePos and used by
        // getDeviceType(int); for example Generic is at index 2. Unknown is not in the list.
        if (deviceList == null) {
            deviceList = new ArrayList<>();
            deviceList.add(DeviceType.DroidTurbo);
            deviceList.add(DeviceType.GalaxyNexus);
            deviceList.add(DeviceType.Generic);
            deviceList.add(DeviceType.GalaxyS3);
            deviceList.add(DeviceType.GalaxyS4);
            deviceList.add(DeviceType.GalaxyS5);
            deviceList.add(DeviceType.GalaxyS6);
            deviceList.add(DeviceType.GalaxyTab84);
            deviceList.add(DeviceType.GalaxyTab105);
            deviceList.add(DeviceType.GalaxyTab122);

            deviceList.add(DeviceType.HTCOneM7);
            deviceList.add(DeviceType.HTCOneM8);

            deviceList.add(DeviceType.LGG2);
            deviceList.add(DeviceType.LGG3);
            deviceList.add(DeviceType.LGG4);

            deviceList.add(DeviceType.MotoG);
            deviceList.add(DeviceType.MotoG2014);
            deviceList.add(DeviceType.MotoX);
            deviceList.add(DeviceType.MotoX2014);

            deviceList.add(DeviceType.Naked);

            deviceList.add(DeviceType.Nexus4);
            deviceList.add(DeviceType.Nexus5);
            deviceList.add(DeviceType.Nexus6);
            deviceList.add(DeviceType.Nexus7);
            deviceList.add(DeviceType.Nexus72013);
            deviceList.add(DeviceType.Nexus9);
            deviceList.add(DeviceType.Nexus10);

            deviceList.add(DeviceType.Note2);
            deviceList.add(DeviceType.Note3);
            deviceList.add(DeviceType.Note4);

            deviceList.add(DeviceType.OnePlusOne);

            deviceList.add(DeviceType.Razr);

            deviceList.add(DeviceType.XiaomiMi3);

            deviceList.add(DeviceType.XPERIAZ1);
            deviceList.add(DeviceType.XPERIAZ2);
            deviceList.add(DeviceType.XPERIAZ3);
        }
    }

    // Fonts are loaded once per process: the FontUtil.Roboto list is static and non-empty after
    // the first successful add, so later calls skip it.
    private void setupFonts() {
        LogUtil.i(logTag, "setupFonts");
        Typeface tf;
        Font fObj;
        try {
            // An exception part-way is logged and leaves the fonts added so far; because the list
            // is then non-empty, later calls do not try again.
            if (FontUtil.Roboto.size() <= 0) {
                // The first font, Roboto Regular, also becomes FontUtil's default typeface.
                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                FontUtil.setDefaultTypeface(tf);
                fObj = new Font(FontUtil.enRobotFont.regular, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
                fObj = new Font(FontUtil.enRobotFont.black, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BlackItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.blackItalic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
                fObj = new Font(FontUtil.enRobotFont.bold, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
                fObj = new Font(FontUtil.enRobotFont.boldCondensed, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensedItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.boldCondensedItalic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.boldItalic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
                fObj = new Font(FontUtil.enRobotFont.condensed, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-CondensedItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.condensedItalic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
                fObj = new Font(FontUtil.enRobotFont.italic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
                fObj = new Font(FontUtil.enRobotFont.light, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.lightItalic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
                fObj = new Font(FontUtil.enRobotFont.medium, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-MediumItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.mediumItalic, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                fObj = new Font(FontUtil.enRobotFont.thin, tf);
                FontUtil.Roboto.add(fObj);

                tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-ThinItalic.ttf");
                fObj = new Font(FontUtil.enRobotFont.thinItalic, tf);
                FontUtil.Roboto.add(fObj);
            }
        } catch (Exception ex) {
            LogUtil.e(logTag, ex.getMessage());
        }
    }

    public void startImagePickIntent() {
        LogUtil.v(logTag, "startImagePickIntent");
        Intent imagePicker = new Intent();
        imagePicker.setType("image/*");
        imagePicker.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen image comes back through onActivityResult with this request code.
        startActivityForResult(Intent.createChooser(imagePicker, "Select Screen Shot"),
                getPickImageCode());
    }

    private void processSharedImage(Intent intent) {
        LogUtil.v(logTag, "processSharedImageIntent");
        try {
            // Any exception from reading the extra or redirecting is turned into error-dialog text
            // that includes the logged stack.
            Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            redirectFromUri(imageUri);
        } catch (Exception ex) {
            showErrorDialog("ERROR: " + ex.getMessage() + "\n\n" +
                    LogUtil.e(logTag, ex.getMessage(), ex.getStackTrace()));
        }
    }

    private void selectDeviceTab(DeviceType dType) {
        int i = 0;
        // Selects the first tab whose device is the given one; nothing happens when the device has
        // no tab.
        for (DeviceType type : availableDevices) {
            if (dType == type) {
                setPage(i, true);
                break;
            }
            i++;
        }
    }

    private void redirectFromUri(Uri imageUri) {
        LogUtil.v(logTag, "doScreenRedirect (Uri):");
        SessionData sd = SessionData.getInstance();
        // With no URI the default page is shown and the activity is marked as redirected.
        if (imageUri != null) {
            LogUtil.d(logTag, "imageUri.path         : " + imageUri.getPath());
            String path = getPathFromUri(getApplicationContext(), imageUri);
            LogUtil.v(logTag, "path                  : " + path);
            LogUtil.v(logTag, "sd.getScreenShotPath(): " + sd.getScreenShotPath());
            // An empty path means getPathFromUri found no readable local file; the user's path is
            // cleared so renders fall back to the sample.
            if (path.equalsIgnoreCase("")) {
                String errorMsg = getResources().getString(R.string.client_serve_failed);
                sendLongToast(errorMsg);
                sd.clearScreenShotPath();
                LogUtil.d(logTag, "DEFAULT SCREEN: " + getDefaultScreen());
            } else {
                // isFirstRedirect from SessionData decides whether the redirect also starts a new
                // session and moves to the default page.
                redirectScreenshot(path, sd.isFirstRedirect());
            }
        } else {
            LogUtil.v(logTag, "imageUri is NULL");
            setPage(getDefaultScreen(), sd.isFirstRedirect());
            screenShotRedirected = true;
        }
    }

    // The SHUFFLE command goes out through AppBroadcastRunnable; the selected device's fragment
    // takes the next frame.
    private void broadcastShuffle() {
        sendAppBroadcast(BROADCAST_ACTION_SHUFFLE);
    }

    /**
     * Notifies the activity that the image for a device page has been loaded.
     */
    public void notifyImageIsLoaded(DeviceType device, boolean imageIsLoaded) {
        // Only the selected device's page affects the shared controls. A failed load hides the
        // shuffle and glass icons at once, without fading.
        if (selectedDevice == device) {
            if (imageIsLoaded) {
                runShuffleAnimation(device, true, imageIsLoaded);
            } else {
                findViewById(R.id.ivShuffle).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivGlass).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs the shuffle control animation on the UI thread if the device is the selected one.
     */
    public void runShuffleAnimation(DeviceType deviceType, boolean imageIsLoaded, boolean showShuffleControls) {
        // Controls are always requested as shown, so animateShuffleControls fades the shuffle icon
        // in once the image is loaded.
        if (deviceType == selectedDevice) {
            runOnUiThread(new ShuffleAnimationRunnable(this, imageIsLoaded, showShuffleControls));
        }
    }

    // Accepts a local PNG or JPEG path, makes it the session's screenshot, decodes it once into
    // screenShotBitmap and starts LoadScreenShotRunnable. Problems end in a long toast: an
    // unsupported extension, a missing file, or a decode that throws.
    private void redirectScreenshot(String path, boolean firstRedirect) {
        LogUtil.v(logTag, "doScreenRedirect (String): >" + path + "<");

        // only png and jpg files are supported
        boolean supported = false;
        // The extension is tested on the lower-cased path, so .PNG and .JPEG pass too.
        supported = path.toLowerCase().endsWith(".png") ? true : supported;
        supported = path.toLowerCase().endsWith(".jpg") ? true : supported;
        supported = path.toLowerCase().endsWith(".jpeg") ? true : supported;
        if (!supported) {
            String msg = "Only local .png or .jpg images can be used at this time. (m1)";
            sendLongToast(msg);
        } else {
            File f = new File(path);
            if (!f.exists()) {
                String msg = "Whoops, that image could not be read. Please try again. (m2) ";
                sendLongToast(msg);
            } else {
                SessionData sd = SessionData.getInstance();
                LogUtil.v(logTag, "sd.getScreenShotPath(): " + sd.getScreenShotPath());
                // On the first redirect a different path starts a new session and is stored; the
                // local path is then replaced by the stored one, so the check below finds them
                // equal.
                if (firstRedirect) {
                    if (!path.equalsIgnoreCase(sd.getScreenShotPath())) {
                        // clear out the last image loaded
                        LogUtil.d(logTag, "UNEQUAL PATHS [1]");
                        sd.generateSessionToken();
                        sd.setScreenShotPath(path);
                    }
                    path = sd.getScreenShotPath();
                }
                // On later redirects a different path likewise means a new token, so no cached
                // render of the old image is reused.
                if (!path.equalsIgnoreCase(sd.getScreenShotPath())) {
                    // clear out the last image loaded
                    LogUtil.d(logTag, "UNEQUAL PATHS [2]");
                    sd.generateSessionToken();
                    sd.setScreenShotPath(path);
                }
                LogUtil.v(logTag, "PATH: " + sd.getScreenShotPath());
                sd.setScreenShotPath(path);
                try {
                    // Decoded at full size, with no subsampling, and kept in the shared field so
                    // each device render reuses it instead of decoding the file again.
                    screenShotBitmap = getBitmapFromPath(DeviceType.Generic, path, true);
                } catch (IOException e) {
                    screenShotBitmap = null;
                    sd.generateSessionToken();
                    sd.clearScreenShotPath();
                    sendLongToast("Whoops, that image could not be read. Please try again (m3). ");
                    return;
                }
                // The loader runs on a new thread; the page switch below does not wait for it.
                Thread loadScreenShotThread = new Thread(new LoadScreenShotRunnable(this));
                loadScreenShotThread.start();
                if (firstRedirect) {
                    setPage(getDefaultScreen(), firstRedirect);
                }
            }
        }
    }

    public DeviceType getDefaultDeviceType() {
        int i = getDefaultScreen();
        return availableDevices.get(i);
    }

    // Example with tabs [Generic, Nexus5, Note3]: a Note3 favourite gives 2; a favourite without a
    // tab on a detected Nexus5 gives 1; neither gives 0.
    public int getDefaultScreen() {
        // use the favorite device if it has a tab, else the current device, else the first page
        int i;
        boolean found;
        i = 0;
        // The favourite for the current orientation is stored with the device name before the
        // first colon; that part is matched against enum constant names, not display names.
        String defaultDevice = prefs.getFavorite(orientation).split(":")[0];
        DeviceType preferenceDeviceType = getDeviceType(defaultDevice);
        // The returned index is a position in availableDevices (the tabs), compared by display name
        // ignoring case. When neither the favorite nor the detected device has a tab, it is 0.
        List<DeviceType> favs = availableDevices;
        found = false;
        // An unrecognised favourite skips the first search, so the detected device is tried next.
        if (!(preferenceDeviceType == DeviceType.Unknown)) {
            for (DeviceType check : favs) {
                if (preferenceDeviceType.displayName.equalsIgnoreCase(check.displayName)) {
                    found = true;
                    LogUtil.d(logTag, "FOUND FAVORITE: " + check.toString());
                    break;
                }
                i++;
            }
        }
        if (!found) {
            i = 0;
            for (DeviceType current : favs) {
                if (currentDevice.displayName.equalsIgnoreCase(current.displayName)) {
                    found = true;
                    break;
                }
                i++;
            }
        }
        if (!found) {
            i = 0;
        }
        return i;
    }

    // Starts a new session; pages render again on their next renderIfStale.
    public void resetSessionToken() {
        SessionData sd = SessionData.getInstance();
        sd.generateSessionToken();
    }

    // Opens a chooser for an e-mail with no recipients and the device model as subject, for users
    // whose model getDeviceType could not recognise.
    public void shareDeviceType() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        String subject = "Device Build Model: " + Build.MODEL;
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "{Hi. You're seeing this option because I don't know what type of device you are using (like HTC One M8, Nexus 5, Note 3). If you want, please tell me. It will help me set your default device.");
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    public boolean getIsTablet() {
        return isTablet;
    }

    // Opens a share chooser with a fixed subject and the store listing as text.
    public void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "I'm enjoying using #perfectScreenshot. You should check it out!");
        String url = "https://play.google.com/store/apps/details?id=com.exampledev.perfectscreenshot";
        share.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(share, "Share Perfect Screenshot"));
    }

    public String getCurrentPath() {
        return SessionData.getInstance().getScreenShotPath();
    }

    public void clearCurrentPath() {
        SessionData.getInstance().clearScreenShotPath();
    }

    // Asks the content resolver for the DATA column of the URI and returns that file path only
    // when the file exists. Any exception, such as a provider without that column or an empty
    // cursor, shows the error dialog and gives "". The cursor is closed in every case.
    private String getPathFromUri(Context ctx, Uri uri) {
        String result = "";
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = ctx.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            File file = new File(result);
            if (!file.exists()) {
                result = "";
            }
        } catch (Exception ex) {
            showErrorDialog("ERROR: " + ex.getMessage() + "\n\n" +
                    LogUtil.e(logTag, ex.getMessage(), ex.getStackTrace()));
            result = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // Deletes depth first and stops at the first child that cannot be deleted, returning false and
    // leaving the rest. For a plain file it returns true whatever delete() reported.
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                } else {
                    LogUtil.d(logTag, "DELETED : " + children[i]);
                }
            }
            return dir.delete();
        } else {
            dir.delete();
            return true;
        }
    }

    // Builds the same file name as getCurrentScreenShot; it has no extension, so saveBitmapToDir
    // adds .png and the result is found by later lookups. A failure to open the file shows the
    // error dialog and returns "".
    private String saveCurrentScreenshot(DeviceType device, int numClick, Orientation orientation, Bitmap currentBitmap) {
        LogUtil.v(logTag, "saveCurrentScreenshot: " + device.toString());
        SessionData sd = SessionData.getInstance();
        String fileName;
        String outPath = "";
        fileName = sd.getSessionToken() + "_" + device.toString() + "_" + String.valueOf(numClick) + "_" + orientation.toString();
        try {
            outPath = saveBitmapToDir(fileName, currentBitmap, false);
        } catch (FileNotFoundException e) {
            showErrorDialog("ERROR: " + e.getMessage() + "\n\n" +
                    LogUtil.e(logTag, e.getMessage(), e.getStackTrace()));
        }
        return outPath;
    }

    // Reads the isLandscape resource of the running configuration, independent of the static
    // orientation field.
    public String getOrientation() {
        return getResources().getBoolean(R.bool.isLandscape) ? "LANDSCAPE" : "PORTRAIT";
    }

    // The name is parsed as a URI and only its path is used, so a plain absolute path works too.
    // Returns null when nothing exists there.
    public static File getFile(String filename) {
        File imagesFolder = getTempDir();
        Uri uri = Uri.parse(filename);

        File file = new File(uri.getPath());
        return !file.exists() ? null : file;
    }

    // Only builds the File object; whether the file exists is left to the caller.
    public static File getAssetsFile(String filename) {
        File folder = getAssetsDir();
        return new File(folder, filename);
    }

    // Pictures/perfectscreenshot_tmp on external storage holds the session renders. It is created
    // on demand and null is returned when it still does not exist afterwards.
    private static File getTempDir() {
        File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "perfectscreenshot_tmp");
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        if (!imagesFolder.exists()) {
            LogUtil.wtf(logTag, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/perfectscreenshot_tmp");
            LogUtil.wtf(logTag, "\t\tNOT BUILT");
            imagesFolder = null;
        }
        return imagesFolder;
    }

    // Pictures/perfectscreenshot_assets holds downloaded frames, JSON files and the wallpaper.
    // Every call rewrites an empty .nomedia file there so the media scanner skips the folder, and
    // null is returned when the folder cannot be created.
    private static File getAssetsDir() {
        File assetsFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "perfectscreenshot_assets");
        if (!assetsFolder.exists()) {
            assetsFolder.mkdirs();
        }
        if (!assetsFolder.exists()) {
            LogUtil.wtf(logTag, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/perfectscreenshot_assets");
            LogUtil.wtf(logTag, "\t\tNOT BUILT");
            assetsFolder = null;
        } else {
            // create a .nomedia file.
            File noMediaFile = null;
            FileOutputStream content;
            try {
                noMediaFile = new File(assetsFolder, ".nomedia");
                content = new FileOutputStream(noMediaFile, false);
                PrintStream print = new PrintStream(content);
                print.print("");
                print.close();
                content.close();
                LogUtil.d(logTag, "WROTE FILE: " + noMediaFile.getAbsolutePath());
            } catch (IOException e) {
                LogUtil.wtf(logTag, e.toString());
            }
        }
        return assetsFolder;
    }

    public static List<DeviceType> getDeviceList() {
        return deviceList;
    }

    public static List getAvailableDevices() {
        return availableDevices;
    }

    // Returns the device just stored, so callers can set and use it in one expression.
    public static DeviceType setSelectedDevice(DeviceType device) {
        selectedDevice = device;
        return selectedDevice;
    }

    public static DeviceType getSelectedDevice() {
        return selectedDevice;
    }

    public static DeviceType setPreviewDevice(DeviceType device) {
        previewDevice = device;
        return previewDevice;
    }

    // Matches the enum constant name ignoring case, not the display name: "nexus5" gives Nexus5,
    // while "Nexus 5" gives Unknown. deviceList must already be built.
    public static DeviceType getDeviceType(String device) {
        LogUtil.d(logTag, "getDeviceType: " + device);
        DeviceType deviceType = DeviceType.Unknown;
        for (DeviceType d : deviceList)
            if (device.equalsIgnoreCase(d.toString())) {
                deviceType = d;
                break;
            }
        return deviceType;
    }

    // Position of the named device in deviceList, or -1 when the name is unknown; "Generic" gives
    // 2.
    public static int getDevicePos(String name) {
        DeviceType deviceType = DeviceType.Unknown;
        int count = -1;
        deviceType = getDeviceType(name);
        if (deviceType != DeviceType.Unknown) {
            count = -1;
            for (DeviceType d : deviceList) {
                count++;
                if (deviceType == d) {
                    break;
                }
            }
        }
        return count;
    }

    // Indexes the full device list; getAvailableDeviceType below indexes the tab list instead.
    public static DeviceType getDeviceType(int i) {
        return deviceList.get(i);
    }

    public static DeviceType getAvailableDeviceType(int i) {
        return availableDevices.get(i);
    }

    // Static synchronized, so it locks the class, not the activity that the instance render
    // methods lock.
    public static synchronized Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        LogUtil.i(logTag, "createBitmap");
        return Bitmap.createBitmap(width, height, config);
    }

    // The image is written as PNG whatever extension the name has.
    public static boolean saveDownloadedImage(Bitmap bitmap, String fileName) {
        return saveBitmapFile(bitmap, new File(getAssetsDir(), fileName));
    }

    // Logs whether the file was there; the delete result itself is not checked.
    private static void deleteFileIfExists(File file) {
        if (file.exists()) {
            file.delete();
            LogUtil.d(logTag, "DELETED " + file.getName());
        } else {
            LogUtil.d(logTag, "NOT DELETED " + file.getName() + " [DOES NOT EXIST]");
        }
    }

    // Removes the four image files of every frame and then the device's JSON file. Each frame is
    // flagged as updated so a later download treats it as changed.
    public static void deleteDeviceImages(FrameList frameList) {
        for (FrameDetails details : frameList.FrameDetailsList) {
            deleteFileIfExists(getAssetsFile(details.FrameImage));
            deleteFileIfExists(getAssetsFile(details.GlareImage));
            deleteFileIfExists(getAssetsFile(details.ShadowImage));
            deleteFileIfExists(getAssetsFile(details.DropShadowImage));
            details.FrameIsUpdated = true;
        }
        deleteFileIfExists(getAssetsFile(frameList.DeviceName + ".json"));
    }

    // Returns false when the file cannot be opened or flushed and closed. PNG is lossless, so the
    // quality value of 100 has no effect on the output.
    private static boolean saveBitmapFile(Bitmap bitmap, File file) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            LogUtil.e(logTag, e.getMessage());
            return false;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            LogUtil.e(logTag, e.getMessage(), e.getStackTrace());
            return false;
        }
        LogUtil.i(logTag, "COPIED DEFAULT FILE: " + file.getName());
        return true;
    }

    // True when the assets folder has no file of that name.
    public static boolean fileNotFound(String fileName) {
        return !new File(getAssetsDir(), fileName).exists();
    }

    // True when the frame must be downloaded again: the device's saved JSON is empty or missing,
    // no saved frame has the same name ignoring case, or the hash for the requested image type
    // differs from the saved one.
    public static boolean frameImageIsUpdated(String deviceName, FrameDetails details, ImageType imageType) {
        String json = readJsonFile(deviceName + ".json");
        if (json != "") {
            FrameList frameList = GsonUtil.toFrameList(json);
            FrameDetails savedDetails = new FrameDetails();
            boolean found = false;
            // The frame name is compared ignoring case; the first match wins.
            for (FrameDetails candidate : frameList.FrameDetailsList) {
                if (candidate.FrameName.equalsIgnoreCase(details.FrameName)) {
                    savedDetails = candidate;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
            // Only the hash of the requested image type counts; a changed glare hash leaves a
            // Frame query false.
            if (imageType == ImageType.Frame && !savedDetails.FrameHash.equalsIgnoreCase(details.FrameHash)) {
                return true;
            }
            if (imageType == ImageType.Glare && !savedDetails.GlareHash.equalsIgnoreCase(details.GlareHash)) {
                return true;
            }
            if (imageType == ImageType.Shadow && !savedDetails.ShadowHash.equalsIgnoreCase(details.ShadowHash)) {
                return true;
            }
            return imageType == ImageType.DropShadow
                    && !savedDetails.DropShadowHash.equalsIgnoreCase(details.DropShadowHash);
        }
        return true;
    }

    /**
     * Compares the web device list with the saved frame lists and marks what needs updating.
     *
     * @return number of subscribed devices that have updates
     */
    public static int populateUpdatedDevices() {
        // Subscriptions are compared by enum constant name, matching the DeviceName values the web
        // list carries.
        List<String> subscribed = new ArrayList<>();
        for (DeviceType type : prefs.getSubscribedDevices(true)) {
            subscribed.add(type.toString());
        }
        SessionData sd = SessionData.getInstance();
        // The web device list held in SessionData is annotated in place and stored back at the
        // end.
        DevicesList devicesList = SessionData.getDeviceList();
        int updatedCount = 0;
        for (FrameList webList : devicesList.FrameList) {
            // A name that is not in deviceList is skipped and logged, so it is neither counted nor
            // marked.
            if (getDeviceType(webList.DeviceName) == DeviceType.Unknown) {
                LogUtil.wtf(logTag, "UNKNOWN DEVICE FROM WEB SERVICE: " + webList.DeviceName);
                continue;
            }
            String json = readJsonFile(webList.DeviceName + ".json");
            FrameList localList;
            // A local file that fails to parse skips the whole device; an empty or missing one
            // counts every image as needing download.
            if (!json.isEmpty()) {
                try {
                    localList = GsonUtil.toFrameList(json);
                } catch (JsonParseException e) {
                    LogUtil.wtf(logTag, "ERROR SERIALIZING " + webList.DeviceName + ".json\n\n\t" + json);
                    continue;
                }
            } else {
                LogUtil.d(logTag, webList.DeviceName + ".json EMPTY or MISSING");
                localList = new FrameList();
            }
            if (subscribed.contains(webList.DeviceName)) {
                webList.isSelected = true;
            } else {
                webList.isSelected = false;
            }
            // The counter is reset, then raised once for each image that is present with a
            // matching hash, so three matching images give 3.
            webList.downloadedFrames = 0;
            boolean hasUpdates = false;
            for (FrameDetails details : webList.FrameDetailsList) {
                // Without a local match, a fresh FrameDetails stands in for the saved one during
                // the comparisons below.
                FrameDetails localDetails = new FrameDetails();
                if (!json.isEmpty()) {
                    int index = 0;
                    for (FrameDetails candidate : localList.FrameDetailsList) {
                        if (candidate.FrameName.equalsIgnoreCase(details.FrameName)) {
                            localDetails = localList.FrameDetailsList.get(index);
                            break;
                        }
                        index++;
                    }
                }
                // An image counts as downloaded only when the hashes agree and its file exists in
                // the assets folder; otherwise its updated flag is raised.
                if (details.hasFrameImage()) {
                    if (localDetails.FrameHash.equalsIgnoreCase(details.FrameHash) && !fileNotFound(details.FrameImage)) {
                        webList.downloadedFrames++;
                    } else {
                        hasUpdates = true;
                        details.FrameIsUpdated = true;
                    }
                }
                if (details.hasGlareImage()) {
                    if (localDetails.GlareHash.equalsIgnoreCase(details.GlareHash) && !fileNotFound(details.GlareImage)) {
                        webList.downloadedFrames++;
                    } else {
                        hasUpdates = true;
                        details.GlareIsUpdated = true;
                    }
                }
                if (details.hasShadowImage()) {
                    if (localDetails.ShadowHash.equalsIgnoreCase(details.ShadowHash) && !fileNotFound(details.ShadowImage)) {
                        webList.downloadedFrames++;
                    } else {
                        hasUpdates = true;
                        details.ShadowIsUpdated = true;
                    }
                }
                if (details.hasDropShadowImage()) {
                    if (localDetails.DropShadowHash.equalsIgnoreCase(details.DropShadowHash)
                            && !fileNotFound(details.DropShadowImage)) {
                        webList.downloadedFrames++;
                    } else {
                        hasUpdates = true;
                        details.DropShadowIsUpdated = true;
                    }
                }
                // any change of the frame layout counts as an update
                if (localDetails.Down != details.Down) {
                    // Flags are only ever set to true in this method, so a list already marked
                    // keeps its marks on a second pass.
                    hasUpdates = true;
                    details.layoutTweak = true;
                }
                if (localDetails.Left != details.Left) {
                    hasUpdates = true;
                    details.layoutTweak = true;
                }
                if (localDetails.Width != details.Width) {
                    hasUpdates = true;
                    details.layoutTweak = true;
                }
                if (localDetails.Height != details.Height) {
                    hasUpdates = true;
                    details.layoutTweak = true;
                }
                if (localDetails.Double != details.Double) {
                    hasUpdates = true;
                    details.layoutTweak = true;
                }
            }
            // Only subscribed devices add to the returned count; unsubscribed ones are still
            // marked.
            if (hasUpdates && webList.isSelected) {
                updatedCount++;
            }
            LogUtil.i(logTag, "HAS UPDATES: " + String.valueOf(webList.getHasUpdates()));
            LogUtil.i(logTag, "DOWNLOAD PERCENT: " + String.valueOf(webList.getUpToDatePercent()));
        }
        // The annotated list is stored back so later readers of SessionData see the flags and
        // counts.
        sd.setDeviceList(devicesList);
        return updatedCount;
    }

    private static void writeDeviceListFile(String json) {
        writeTextFile("deviceList.json", json);
    }

    // The whole list is serialized by GsonUtil and replaces deviceList.json.
    public static void saveFullDeviceList(DevicesList devicesList) {
        writeDeviceListFile(GsonUtil.fromDeviceList(devicesList));
    }

    // The file is named after the enum constant, so a web name "nexus5" is saved as Nexus5.json,
    // the name readJsonFile(DeviceType) reads. Unknown device names are not written.
    public static void saveFrameList(FrameList frameList) {
        DeviceType type = getDeviceType(frameList.DeviceName);
        if (type != DeviceType.Unknown) {
            writeTextFile(type.toString() + ".json", GsonUtil.fromFrameList(frameList));
        }
    }

    // Overwrites the assets-folder file; an I/O error is only logged, so callers cannot tell
    // whether it was written.
    public static void writeTextFile(String fileName, String text) {
        LogUtil.v(logTag, "writeTextFile: " + fileName);
        try {
            File file = new File(getAssetsDir(), fileName);
            FileOutputStream content = new FileOutputStream(file, false);
            PrintStream print = new PrintStream(content);
            print.print(text);
            print.close();
            content.close();
            LogUtil.d(logTag, "WROTE FILE: " + file.getAbsolutePath());
        } catch (IOException e) {
            LogUtil.wtf(logTag, e.toString());
        }
    }

    // Reads <ConstantName>.json from the assets folder.
    public static String readJsonFile(DeviceType device) {
        return readJsonFile(device.toString() + ".json");
    }

    // Returns "" when the file is missing or cannot be read. Each line gets the platform separator
    // appended, so a non-empty file comes back with a trailing separator, and an empty one comes
    // back as "".
    public static String readJsonFile(String fileName) {
        LogUtil.i(logTag, "readJsonFile: " + fileName);
        File file = new File(getAssetsDir(), fileName);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file.getAbsolutePath()));
            StringBuffer json = new StringBuffer("");
            String newline = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line + newline);
            }
            reader.close();
            LogUtil.d(logTag, "READ JSON FILE: " + json.toString());
            return json.toString();
        } catch (FileNotFoundException e) {
            LogUtil.w(logTag, "NOMEDIA:FileNotFoundException1: " + fileName + e.getMessage());
            return "";
        } catch (IOException e) {
            LogUtil.w(logTag, "NOMEDIA:IOException1: " + fileName + e.getMessage());
            return "";
        }
    }

    // Delegates to FileUtil.copy; its IOException reaches the caller.
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        FileUtil.copy(sourceFile, destFile);
    }

    // Joins directory and name, parses the result as a URI and returns the file only when it
    // exists, otherwise null.
    public File getTempFile(String path, String fileName) {
        File folder = getTempDir();
        Uri uri = Uri.parse(path + File.separator + fileName);

        File file = new File(uri.getPath());
        return !file.exists() ? null : file;
    }

    // A PNG wallpaper is preferred over a JPEG; "" means no wallpaper is stored.
    private String findWallpaperName() {
        if (getAssetsFile("Wallpaper.png").exists()) {
            return "Wallpaper.png";
        }
        if (getAssetsFile("Wallpaper.jpg").exists()) {
            return "Wallpaper.jpg";
        }
        return "";
    }

    // Decodes the new wallpaper at full size before touching the old ones, so a decode that throws
    // leaves the stored wallpaper in place and returns false.
    public boolean saveWallpaper(String wallpaperPath) {
        Bitmap wallPaper;
        boolean result = true;
        try {
            wallPaper = getBitmapFromPath(DeviceType.Generic, wallpaperPath, true);
        } catch (IOException e) {
            LogUtil.e(logTag, e.getMessage());
            return false;
        }
        // Both old variants are deleted, so at most one wallpaper file remains afterwards.
        deleteFileIfExists(getAssetsFile("Wallpaper.png"));
        deleteFileIfExists(getAssetsFile("Wallpaper.jpg"));
        try {
            // The extension decides the saved format, and a .jpeg source is saved as
            // Wallpaper.jpg. A path with another ending deletes the old files, saves nothing and
            // still returns true.
            if (wallpaperPath.toLowerCase().endsWith("png")) {
                saveBitmapToDir("Wallpaper.png", wallPaper, true);
            }
            if (wallpaperPath.toLowerCase().endsWith("jpg")) {
                saveBitmapToDir("Wallpaper.jpg", wallPaper, true);
            }
            if (wallpaperPath.toLowerCase().endsWith("jpeg")) {
                saveBitmapToDir("Wallpaper.jpg", wallPaper, true);
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(logTag, e.getMessage());
            result = false;
        }
        return result;
    }

    // Writes a bitmap into the temp folder or, for permanent files, the assets folder and returns
    // its absolute path, or "" when the folder is missing, writing fails or compression throws.
    private String saveBitmapToDir(String fileName, Bitmap bitmap, boolean
            isAssetsFolder) throws FileNotFoundException {
        String outPath = "";
        File folder;
        if (isAssetsFolder == false) {
            folder = getTempDir();
        } else {
            // save to permanent storage
            folder = getAssetsDir();
        }
        // A null folder means getTempDir or getAssetsDir could not create it.
        if (folder == null) {
            return "";
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // create a .nomedia file if there is none yet
        File noMediaFile = new File(folder.getPath(), ".nomedia");
        // The .nomedia marker is written only when missing, as a single zero byte.
        if (noMediaFile.exists()) {
            LogUtil.i(logTag, ".no media appears to exist already, returning without writing a new file");
        } else {
            FileOutputStream noMediaFileStream = new FileOutputStream(noMediaFile);
            try {
                noMediaFileStream.write(0);
                noMediaFileStream.close();
            } catch (IOException e) {
                showErrorDialog("ERROR: " + e.getMessage() + "\n\n" + LogUtil.e(logTag, e.getMessage(), e.getStackTrace()));
                return "";
            }
        }
        // A name that ends in neither png nor jpg gets .png, so Nexus5_0_PORTRAIT becomes
        // Nexus5_0_PORTRAIT.png.
        if (!fileName.toLowerCase().endsWith("png") && !fileName.toLowerCase().endsWith("jpg")) {
            fileName += ".png";
        }
        File file = new File(folder.getPath() + File.separator + fileName);
        outPath = file.getAbsolutePath();

        // Opening the output may throw FileNotFoundException, which reaches the caller.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The extension picks the format; PNG is lossless, and JPEG is written at quality 100.
            if (fileName.toLowerCase().endsWith("png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (fileName.toLowerCase().endsWith("jpg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            if (fileName.toLowerCase().endsWith("jpeg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception ex) {
            LogUtil.e(logTag, ex.getMessage());
            return "";
        }
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            showErrorDialog("ERROR: " + e.getMessage() + "\n\n" +
                    LogUtil.e(logTag, e.getMessage(), e.getStackTrace()));
            return "";
        }
        LogUtil.v(logTag, "SAVE COMPLETE: " + outPath);
        return outPath;
    }

    // Copies the cached render for this device, orientation and click count into
    // Pictures/Screenshots under the same file name and asks the media scanner to index it.
    // Returns false when no cached render exists or the copy fails.
    public boolean copyToPermanentStorage(DeviceType device, Orientation orientation, int frameCount) {
        LogUtil.v(logTag, "copyToPermanentStorage");
        boolean result = false;
        // This lookup also records the orientation in the static field as a side effect.
        String inPath = getCurrentScreenShot(device, orientation, frameCount);
        if (!inPath.isEmpty()) {
            File f = new File(inPath);
            if (!f.exists()) {
                // do nothing
            } else {
                File outFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
                if (!outFolder.exists()) {
                    outFolder.mkdirs();
                }
                LogUtil.v(logTag, "f.getName: " + f.getName());
                File out = new File(outFolder.getPath(), f.getName());
                try {
                    copyFile(f, out);
                    // The scan broadcast makes the copy show up in gallery apps without waiting
                    // for the next full scan.
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(out);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                    result = true;
                } catch (IOException e) {
                    showErrorDialog("ERROR: " + e.getMessage() + "\n\n" +
                            LogUtil.e(logTag, e.getMessage(), e.getStackTrace()));
                }
            }
        }
        return result;
    }

    public void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void showSelectedDevicesActivity() {
        Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
    }

    public void showHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    // Integer resources hold values in ten-thousandths, so 1250 gives 0.125.
    public double getMagicNumber(int resId) {
        return (double) (getApplicationContext().getResources().getInteger(resId)) / 10000;
    }

    // The model has its whitespace removed and is upper-cased before the tests, and the first test
    // that matches wins; "SM-N9005" matches "SM-N900" and gives Note3. Any model containing HTC
    // stays in the HTC branch, falling back to HTCOneM7. Without a match the result is Unknown.
    public DeviceType getDeviceType() {
        DeviceType result = DeviceType.Unknown;
        String model = Build.MODEL.replaceAll("\\s+", "");
        model = model.toUpperCase();

        if (model.contains("SCH-N7")) result = DeviceType.Note2;
        else if (model.contains("GT-N7")) result = DeviceType.Note2;

        else if (model.contains("SM-N900")) result = DeviceType.Note3;
        else if (model.contains("SM-N750")) result = DeviceType.Note3;

        else if (model.contains("GT-IXXX")) result = DeviceType.GalaxyS3;

        else if (model.contains("GT-I950")) result = DeviceType.GalaxyS4;
        else if (model.contains("SGH-I337")) result = DeviceType.GalaxyS4;
        else if (model.contains("SGH-M919")) result = DeviceType.GalaxyS4;
        else if (model.contains("SGH-S970")) result = DeviceType.GalaxyS4;
        else if (model.contains("SGH-M919")) result = DeviceType.GalaxyS4;
        else if (model.contains("SCH-I545")) result = DeviceType.GalaxyS4;
        else if (model.contains("GT-I950")) result = DeviceType.GalaxyS4;

        else if (model.contains("SM -G900")) result = DeviceType.GalaxyS5;
        else if (model.contains("HTC")) {
            if (model.contains("802")) result = DeviceType.HTCOneM7;
            else if (model.contains("ONE")) result = DeviceType.HTCOneM7;
            else if (model.contains("PN071")) result = DeviceType.HTCOneM7;
            else if (model.contains("M8")) result = DeviceType.HTCOneM8;
            else if (model.contains("0P6B")) result = DeviceType.HTCOneM8;
            else result = DeviceType.HTCOneM7;
        } else if (model.equalsIgnoreCase("LGG2")) result = DeviceType.LGG2;
        else if (model.equalsIgnoreCase("LGG3")) result = DeviceType.LGG3;

        else if (model.equalsIgnoreCase("MotoG")) result = DeviceType.MotoG;
        else if (model.equalsIgnoreCase("XT1045")) result = DeviceType.MotoG;
        else if (model.equalsIgnoreCase("MotoX")) result = DeviceType.MotoX;
        else if (model.equalsIgnoreCase("XT1060")) result = DeviceType.MotoX;

        else if (model.equalsIgnoreCase("Nexus4")) result = DeviceType.Nexus4;
        else if (model.equalsIgnoreCase("Nexus5")) result = DeviceType.Nexus5;
        else if (model.equalsIgnoreCase("Nexus7")) result = DeviceType.Nexus72013;
        else if (model.equalsIgnoreCase("Nexus10")) result = DeviceType.Nexus10;

        else if (model.equalsIgnoreCase("One+")) result = DeviceType.OnePlusOne;
        else if (model.equalsIgnoreCase("OnePlus")) result = DeviceType.OnePlusOne;

        else if (model.equalsIgnoreCase("Razr")) result = DeviceType.Razr;

        // Unknown makes getDefaultScreen rely on the favourite alone.
        return result;
    }

    public void sendShortToast(String message) {
        runToast(Toast.LENGTH_SHORT, message);
    }

    public void sendLongToast(String message) {
        runToast(Toast.LENGTH_LONG, message);
    }

    // ToastRunnable shows the toast on the UI thread, so toasts can be sent from render threads.
    private void runToast(int length, String message) {
        ToastRunnable threadRunnable = new ToastRunnable(this, message, length);
        runOnUiThread(threadRunnable);
    }

    /**
     * Builds the framed screenshot for a device and saves it.
     *
     * @return path of the saved image, or an empty string
     */
    public synchronized String getScreenshotPath(DeviceType device, Orientation orientation, int numClick) throws ReloadException {
        // Synchronized on the activity, so renders started by several page threads run one at a
        // time and do not overlap onPause recycling the shared bitmap.
        LogUtil.v(logTag, "=========================================================================================================");
        LogUtil.v(logTag, "getScreenshotPath:START:" + device.toString().toUpperCase() + ":" + orientation.toString() + ":" + String.valueOf(numClick));
        SessionData sd = SessionData.getInstance();
        Bitmap currentBitmap = null;
        Bitmap originalFrame;
        double leftPercent;
        double downPercent;
        double heightPercent;
        double widthPercent;

        Magic m;
        // Also decides whether frame, shadow and glare images are decoded at full size and whether
        // the low-memory shrink applies.
        boolean useCustomImage = sd.getUseCustomImage();
        File folder = getAssetsDir();
        // Naked has no frame image: the screenshot itself serves as the frame.
        boolean naked = device == DeviceType.Naked;
        // The Magic for this device, orientation and click count supplies file names, placement
        // values and which layers exist; a different click count can give a different frame
        // variant.
        m = sd.getMagicObject(device, orientation, numClick);
        m_Magic = m;
        // With no user image a random sample is used, falling back to the pss_help drawable when
        // decoding it throws.
        if (getCurrentPath().equals("")) {
            try {
                currentBitmap = decodeResource(device, pickRandomSampleResId());
            } catch (Exception ex) {
                LogUtil.e(logTag, "Error getting random sample" + ex.getMessage());
                try {
                    currentBitmap = decodeResource(device, R.drawable.pss_help);
                } catch (Exception ex2) {
                    LogUtil.e(logTag, "Error getting pss_help" + ex2.getMessage());
                }
            }
        } else {
            try {
                // The shared decoded image is reused when present; after onPause it is decoded
                // again from the stored path.
                if (screenShotBitmap != null) {
                    currentBitmap = screenShotBitmap;
                    LogUtil.i(logTag, "Got bitmap from m_screenShotBitmap: " + device.toString());
                } else {
                    LogUtil.w(logTag, "m_screenShotBitmap was NULL");
                    currentBitmap = getBitmapFromPath(device, getCurrentPath(), useCustomImage);
                }
            } catch (IOException e) {
                LogUtil.e(logTag, e.getMessage());
                // could not read the path, fall back to a sample image
                try {
                    currentBitmap = decodeResource(device, pickRandomSampleResId());
                } catch (Exception ex2) {
                    LogUtil.e(logTag, "Error getting pss_help" + ex2.getMessage());
                }
            }

        }

        // With no image at all the render gives up with ReloadException, which
        // DeviceFragment.render answers by reloading the app.
        if (currentBitmap == null) {
            // there is an error getting the current screen shot.
            sendShortToast("Oops. Restarting app...");
            throw new ReloadException("Could not get screen shot bitmap " + getCurrentPath());
        }
        screenShotBitmap = currentBitmap;
        if (!naked) {
            String frameImagePath;
            try {
                // A null Magic is turned into an error dialog and a ReloadException; a missing
                // frame file throws ReloadException directly.
                if (m == null) {
                    throw new NullPointerException("NullPointerException: magic 'm' not set.");
                }
                File file = new File(folder, m.frameImage);
                if (!file.exists()) {
                    LogUtil.e(logTag, "MISSING FRAME FILE: " + device.toString() + "::" + file.getAbsolutePath());
                    throw new ReloadException("MISSING FRAME FILE: " + device.toString() + "::" + file.getAbsolutePath());
                }
                frameImagePath = file.getAbsolutePath();
            } catch (NullPointerException npe) {
                showErrorDialog(device.toString() + ": ERROR: " + npe.getMessage() + "\n\n" +
                        LogUtil.e(logTag, npe.getMessage(), npe.getStackTrace()));
                throw new ReloadException(npe.getMessage(), npe.getStackTrace());
            }

            try {
                originalFrame = getBitmapFromPath(device, frameImagePath, useCustomImage);
            } catch (IOException e) {
                showErrorDialog(device.toString() + ": ERROR: " + e.getMessage() + "\n\n" +
                        LogUtil.e(logTag, e.getMessage(), e.getStackTrace()));
                throw new ReloadException(e.getMessage(), e.getStackTrace());
            }
        } else {
            // the screenshot itself is the frame; apply the glare to it first
            if (sd.getUseGlare() && m.hasGlare) {
                // For Naked, the glare is stretched over the screenshot first, so it sits on the
                // image and not on the enlarged canvas.
                File glareFile = new File(folder, m.glareImage);
                if (!glareFile.exists()) {
                    LogUtil.e(logTag, "MISSING GLARE FILE: " + device.toString() + "::" + glareFile.getAbsolutePath());
                } else {
                    try {
                        Bitmap glaredBitmap = createBitmap(currentBitmap.getWidth(),
                                currentBitmap.getHeight(),
                                currentBitmap.getConfig());
                        Canvas glareCanvas = new Canvas(glaredBitmap);
                        Bitmap glareBitmap = getResizedBitmap(getBitmapFromPath(device, glareFile.getAbsolutePath(), true),
                                currentBitmap.getHeight(), currentBitmap.getWidth());
                        glareCanvas.drawBitmap(currentBitmap, new Matrix(), null);
                        glareCanvas.drawBitmap(glareBitmap, new Matrix(), null);
                        LogUtil.i(logTag, device.toString() + ":  WROTE GLARE");
                        currentBitmap = glaredBitmap;
                    } catch (IOException e) {
                        LogUtil.e(logTag, e.getMessage());
                    }
                }
            }
            // The copy then serves as both screenshot and frame for the rest of the render.
            Bitmap frameCopy = createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), currentBitmap.getConfig());
            new Canvas(frameCopy).drawBitmap(currentBitmap, new Matrix(), null);
            originalFrame = currentBitmap = frameCopy;
        }

        if (originalFrame == null) {
            throw new ReloadException("Null frame: " + device.toString());
        }

        // Placement values are ten-thousandths: left 1000 and down 2000 put the screen 10% from
        // the left and 20% from the top of the frame.
        leftPercent = m.left / 10000.0;
        downPercent = m.down / 10000.0;
        heightPercent = m.height / 10000.0;
        widthPercent = m.width / 10000.0;

        LogUtil.d(logTag, device.toString() + ": ORIGINAL FRAME: " + (String.valueOf(originalFrame.getWidth() + "x" + String.valueOf(originalFrame.getHeight() + " BYTES: " + String.valueOf(originalFrame.getByteCount())))));

        // Low memory mode shrinks only real frames, and only when the user's image is not
        // requested at full size.
        if (!useCustomImage && !naked && sd.getMemMode() == SessionData.memMode.Low) {
            originalFrame = getLowMemFrame(originalFrame);
            if (originalFrame == null) {
                throw new ReloadException("getLowMemFrame fail: " + device.toString());
            }
            LogUtil.i(logTag, device.toString() + ": RE-SIZED FRAME: " + (String.valueOf(originalFrame.getWidth() + "x" + String.valueOf(originalFrame.getHeight() + " BYTES: " + String.valueOf(originalFrame.getByteCount())))));
        }

        if (originalFrame == null) {
            throw new ReloadException("Null frame after resize: " + device.toString());
        }

        int newWidth;
        int newHeight;

        // A Naked image gets a larger canvas: 1000x1600 becomes 1300x1920, 30% wider and 20%
        // taller.
        if (!naked) {
            newWidth = originalFrame.getWidth();
            newHeight = originalFrame.getHeight();
        } else {
            // leave room around the naked image: 30% wider, 20% taller
            int extraWidth = (int) (originalFrame.getWidth() * .3);
            newWidth = originalFrame.getWidth() + extraWidth;
            newHeight = (int) (originalFrame.getHeight() * .2) + originalFrame.getHeight();
        }

        // The preferences give extra canvas size in percent; for example 10% of a 1000 px wide
        // canvas is 100 px, 50 px on each side.
        int borderWidthPercent = prefs.getIncreasedWidth();
        int borderHeightPercent = prefs.getIncreasedHeight();
        int borderWidthPx = 0;
        int borderHeightPx = 0;

        if (borderWidthPercent > 0) {
            borderWidthPx = (int) (((double) borderWidthPercent / 100) * newWidth);
            // half of the border goes on each side
            borderWidthPx = borderWidthPx / 2;
        }
        if (borderHeightPercent > 0) {
            borderHeightPx = (int) (((double) borderHeightPercent / 100) * newHeight);
            // half of the border goes on each side
            borderHeightPx = borderHeightPx / 2;
        }
        // The canvases below use the frame's pixel configuration.
        Bitmap.Config bigConfig = originalFrame.getConfig();

        // The custom colour is the default; a smart-colour mode takes a swatch from a Palette of
        // the screenshot and keeps the custom colour when that swatch is missing.
        int bkgColor = prefs.getCustomBackgroundColor();
        String smartColor = sd.getSmartColorPreference();
        if (!smartColor.equalsIgnoreCase("SMART_COLOR_OFF")) {
            Palette palette = Palette.generate(currentBitmap);
            if (smartColor.equalsIgnoreCase("SMART_COLOR_VIBRANT")) {
                // if the vibrant color is not set, use the standard bkg color
                bkgColor = palette.getVibrantColor(prefs.getCustomBackgroundColor());
            }
            if (smartColor.equalsIgnoreCase("SMART_COLOR_VIBRANT_LIGHT")) {
                bkgColor = palette.getLightVibrantColor(prefs.getCustomBackgroundColor());
            }
            if (smartColor.equalsIgnoreCase("SMART_COLOR_VIBRANT_DARK")) {
                bkgColor = palette.getDarkVibrantColor(prefs.getCustomBackgroundColor());
            }
            if (smartColor.equalsIgnoreCase("SMART_COLOR_MUTED")) {
                bkgColor = palette.getMutedColor(prefs.getCustomBackgroundColor());
            }
            if (smartColor.equalsIgnoreCase("SMART_COLOR_MUTED_LIGHT")) {
                bkgColor = palette.getLightMutedColor(prefs.getCustomBackgroundColor());
            }
            if (smartColor.equalsIgnoreCase("SMART_COLOR_MUTED_DARK")) {
                bkgColor = palette.getDarkMutedColor(prefs.getCustomBackgroundColor());
            }
        }
        m_BackgroundColor = bkgColor;
        LogUtil.i(logTag, device.toString() + ": GOT FRAME." );
        // The working canvas has the frame's size, or the enlarged size for Naked, and is filled
        // with the background colour first.
        Bitmap frameBitmap = createBitmap(newWidth,
                newHeight,
                bigConfig);

        Canvas c2 = new Canvas(frameBitmap);
        c2.drawColor(bkgColor);

        // The shadow goes down before the frame so the frame covers it; a framed device stretches
        // it over the whole canvas, while Naked scales it to the image and places it at the bottom
        // left.
        if (sd.getUseShadow()) {
            try {
                if (m.hasShadow) {
                    File file = new File(folder, m.shadowImage);
                    if (file.exists()) {
                        Bitmap shadow = getBitmapFromPath(device, file.getAbsolutePath(), useCustomImage);
                        if (!naked) {
                            c2.drawBitmap(getResizedBitmap(
                                    shadow,
                                    c2.getHeight(),
                                    c2.getWidth()), new Matrix(), null);
                        } else {
                            shadow = getResizedBitmap(shadow, originalFrame.getHeight(), originalFrame.getWidth());
                            c2.drawBitmap(shadow, 0, c2.getHeight() - shadow.getHeight(), null);
                        }
                        LogUtil.i(logTag, device.toString() + ":  WROTE SHADOW");
                    } else {
                        LogUtil.e(logTag, "MISSING SHADOW FILE: " + device.toString() + "::" + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(logTag, e.getMessage());
            }
        }

        // Drop-shadow failures, including a missing file, are logged and the render goes on
        // without that layer.
        if (sd.getUseDropShadow()) {
            try {
                if (m.hasDropShadow) {
                    File file = new File(folder, m.dropShadowImage);
                    if (file.exists()) {
                        Bitmap dropShadow = getBitmapFromPath(device, file.getAbsolutePath(), useCustomImage);
                        if (!naked) {
                            c2.drawBitmap(getResizedBitmap(
                                    dropShadow,
                                    c2.getHeight(),
                                    c2.getWidth()), new Matrix(), null);
                        } else {
                            dropShadow = getResizedBitmap(dropShadow, originalFrame.getHeight(), originalFrame.getWidth());
                            // For Naked the drop shadow starts from the centred image position and
                            // is shifted left by 7% of its width and down by 4% of its height in
                            // portrait; landscape uses 4% and 7%. Portrait, canvas 1300x1920,
                            // image 1000x1600: left 80, top 224.
                            int left = ((c2.getWidth() / 2) - originalFrame.getWidth() / 2) -
                                    (int) ((orientation == Orientation.LANDSCAPE ? .04 : .07) * originalFrame.getWidth());
                            int top = (c2.getHeight() / 2) - originalFrame.getHeight() / 2;
                            c2.drawBitmap(dropShadow, left, top + (int) ((orientation == Orientation.LANDSCAPE ? .07 : .04) * originalFrame.getHeight()), null);
                        }
                        LogUtil.i(logTag, device.toString() + ":  WROTE DROP SHADOW");
                    } else {
                        LogUtil.e(logTag, "MISSING DROP SHADOW FILE: " + device.toString() + "::" + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(logTag, e.getMessage());
            }
        }

        // The frame is drawn before the screenshot, so the screenshot covers the frame's screen
        // area; Naked is centred instead.
        if (!naked) {
            c2.drawBitmap(originalFrame, new Matrix(), null);
        } else {
            // put the image in the center of the canvas
            c2.drawBitmap(originalFrame,
                    (c2.getWidth() / 2) - (originalFrame.getWidth() / 2),
                    (c2.getHeight() / 2) - (originalFrame.getHeight() / 2),null);
        }
        LogUtil.i(logTag, "LEFT: " + String.valueOf(leftPercent));
        LogUtil.i(logTag, "DOWN: " + String.valueOf(downPercent));
        LogUtil.i(logTag, "HEIGHT: " + String.valueOf(heightPercent));
        LogUtil.i(logTag, "WIDTH: " + String.valueOf(widthPercent));

        // Left and top come from the frame's size, width and height from the canvas size; for a
        // framed device both are the same size. A 1000x2000 frame with left 1000, down 2000, width
        // 8000 and height 6000 puts an 800x1200 image at 100, 400.
        double left = originalFrame.getWidth() * leftPercent;
        double frameHeight = originalFrame.getHeight();

        String screenPath = "";

        try {
            double top = frameHeight * downPercent;

            if (!naked) {
                double newHeight2 = c2.getHeight() * heightPercent;
                double newWidth2 = c2.getWidth() * widthPercent;
                LogUtil.d(logTag, device.toString() + ": Height: " + String.valueOf(newHeight2));
                LogUtil.d(logTag, device.toString() + ": Width: " + String.valueOf(newWidth2));

                LogUtil.d(logTag, device.toString() + ": Left: " + String.valueOf(left));
                LogUtil.d(logTag, device.toString() + ": Down: " + String.valueOf(top));

                currentBitmap = getResizedBitmap(currentBitmap, (int) (newHeight2),
                        (int) (newWidth2));

                LogUtil.v(logTag, device.toString() + ": BEFORE CANVAS.DRAWBITMAP");
                c2.drawBitmap(currentBitmap, (int) (left), (int) (top), null);
                LogUtil.v(logTag, device.toString() + ": AFTER CANVAS.DRAWBITMAP");

                // With doubleFrame the frame is drawn a second time over the screenshot.
                if (m.doubleFrame) {
                    LogUtil.i(logTag, device.toString() + ": ADDED FRAME ON TOP OF IMAGE");
                    c2.drawBitmap(originalFrame, new Matrix(), null);
                }

                // Glare is the top layer, stretched over the whole canvas; a missing file is
                // logged and skipped.
                if (sd.getUseGlare() && m.hasGlare) {
                    File file = new File(folder, m.glareImage);
                    if (file.exists()) {
                        c2.drawBitmap(getResizedBitmap(getBitmapFromPath(device, file.getAbsolutePath(), useCustomImage),
                                c2.getHeight(),
                                c2.getWidth()), new Matrix(), null);
                        LogUtil.i(logTag, device.toString() + ":  WROTE GLARE");
                    } else {
                        LogUtil.e(logTag, "MISSING GLARE FILE: " + device.toString() + "::" + file.getAbsolutePath());
                    }
                }
            }
            LogUtil.d(logTag, device.toString() + ": TOTAL MEM (BEFORE): " + String.valueOf(Runtime.getRuntime().totalMemory()));
            LogUtil.d(logTag, device.toString() + ": FREE MEM  (BEFORE): " + String.valueOf(Runtime.getRuntime().freeMemory()));

            // added bkgColor + borders
            Bitmap smallerBitmap = createBitmap(newWidth + (borderWidthPx * 2), newHeight + (borderHeightPx * 2), bigConfig);
            // The final image is larger by the border on every side and filled with the background
            // colour, with the render drawn at the border offset.
            Canvas c3 = new Canvas(smallerBitmap);
            c3.drawColor(bkgColor);
            c3.drawBitmap(frameBitmap, borderWidthPx, borderHeightPx, null);
            // Saved to the temp folder under the session-token name that getCurrentScreenShot
            // looks for.
            screenPath = saveCurrentScreenshot(device, numClick, orientation, smallerBitmap);
            // An invalid result only logs and toasts; the path is still returned.
            if (!isImageFilePathValid(screenPath)) {
                LogUtil.wtf(logTag, device.toString() + ": SAVE FAIL\npath=" + screenPath);
                sendShortToast(device.toString() + ": SAVE FAIL: path=" + screenPath);
            }
            LogUtil.i(logTag, device.toString() + ": SAVE COMPLETE");
            // The working bitmaps are recycled here, including the one handed to getResizedBitmap
            // for the screenshot.
            frameBitmap.recycle();
            currentBitmap.recycle();
            originalFrame.recycle();
            smallerBitmap.recycle();

            // Without the custom image option, or without a stored wallpaper, the framed render is
            // the result.
            if (!useCustomImage) {
                return screenPath;
            }
            // check to see whether there is a wallpaper file that will be used as backdrop
            String filePath = findWallpaperName();
            // An empty name means no Wallpaper.png or Wallpaper.jpg is stored.
            if (filePath.isEmpty()) {
                return screenPath;
            }
            // read the screen shot file
            Bitmap smallerBitmap2 = getBitmapFromPath(device, screenPath, useCustomImage);
            // The wallpaper is read back from the assets folder, and the render is read back from
            // the file just saved.
            Bitmap backgroundImage = getBitmapFromPath(device, getAssetsFile(filePath).getAbsolutePath(), useCustomImage);

            // blur the background, if the user has requested
            int imageBlurValue = sd.getBackgroundBlur();
            // A blur value of 0 or less leaves the wallpaper sharp.
            if (imageBlurValue > 0) {
                backgroundImage = ImageUtil.fastblur(backgroundImage, imageBlurValue);
            }
            // scale the background to the screenshot for the orientation
            if (orientation == Orientation.PORTRAIT) {
                // Portrait scales the wallpaper to the render's height, landscape to its width,
                // keeping its proportions.
                if (backgroundImage.getHeight() != smallerBitmap2.getHeight()) {
                    backgroundImage = this.scaleForOrientation(backgroundImage, Orientation.PORTRAIT, smallerBitmap2.getHeight());
                }
            } else {
                if (backgroundImage.getWidth() != smallerBitmap2.getWidth()) {
                    backgroundImage = this.scaleForOrientation(backgroundImage, Orientation.LANDSCAPE, smallerBitmap2.getWidth());
                }
            }

            Bitmap.Config biggestConfig = backgroundImage.getConfig();

            LogUtil.i(logTag, device.toString() + ": GOT FRAME." );
            // The output takes the wallpaper's size and configuration, and the wallpaper is drawn
            // first as the backdrop.
            Bitmap biggerBitmap = createBitmap(backgroundImage.getWidth(),
                    backgroundImage.getHeight(),
                    biggestConfig);

            Canvas c4 = new Canvas(biggerBitmap);

            // DRAW THE BACKGROUND
            c4.drawBitmap(backgroundImage, new Matrix(), null);

            // scale the screenshot to the background, keeping aspect ratio, and center it
            smallerBitmap2 = scaleToFit(smallerBitmap2, backgroundImage.getHeight(), backgroundImage.getWidth(), prefs.getBackgroundImageRatio());
            // The render is fitted into prefs.getBackgroundImageRatio() percent of the
            // wallpaper and centred on it.
            int centerTop = (backgroundImage.getHeight() / 2) - (smallerBitmap2.getHeight() / 2);
            // The render is centred both ways on the wallpaper.
            c4.drawBitmap(smallerBitmap2, (backgroundImage.getWidth() / 2) - (smallerBitmap2.getWidth() / 2),
                    centerTop, null);
            // The composite overwrites the framed render under the same file name, so the cache
            // holds only the final image.
            screenPath = saveCurrentScreenshot(device, numClick, orientation, biggerBitmap);
            smallerBitmap2.recycle();
            backgroundImage.recycle();
            biggerBitmap.recycle();
            LogUtil.d(logTag, device.toString() + ": TOTAL MEM  (AFTER): " + String.valueOf(Runtime.getRuntime().totalMemory()));
            LogUtil.d(logTag, device.toString() + ": FREE MEM   (AFTER): " + String.valueOf(Runtime.getRuntime().freeMemory()));

            LogUtil.d(logTag, device.toString() + ": TOTAL MEM  (AFTER): " + String.valueOf(Runtime.getRuntime().totalMemory()));
            LogUtil.d(logTag, device.toString() + ": FREE MEM   (AFTER): " + String.valueOf(Runtime.getRuntime().freeMemory()));

        } catch (Exception ex) {
            // Any exception in these steps shows the error dialog, and the method returns whatever
            // path was assigned last, possibly "".
            showErrorDialog(device.toString() + ": ERROR: " + ex.getMessage() + "\n\n" +
                    LogUtil.e(logTag, ex.getMessage(), ex.getStackTrace()));
        }

        LogUtil.v(logTag, device.toString() + ": getScreenshotPath:END:" + device.toString().toUpperCase());
        LogUtil.v(logTag, "=========================================================================================================");
        return screenPath;
    }

    /**
     * @return integer that points to one of the random sample resources
     */
    private int pickRandomSampleResId() {
        // The first choice is kept until reloadApp resets it, so every device page shows the same
        // sample.
        if (randomSampleResId > -1) {
            return randomSampleResId;
        } else {
            // Each of the values 0 to 5 picks one of the six sample drawables.
            int randomIndex = CryptoUtil.getRandomNumber(6);
            LogUtil.d(logTag, "getRandomSample: " + String.valueOf(randomIndex));
            if (randomIndex == 0) {
                randomSampleResId = R.drawable.pss_sample1_a;
            }
            if (randomIndex == 1) {
                randomSampleResId = R.drawable.pss_sample1_b;
            }
            if (randomIndex == 2) {
                randomSampleResId = R.drawable.pss_sample1_c;
            }
            if (randomIndex == 3) {
                randomSampleResId = R.drawable.pss_sample1_d;
            }
            if (randomIndex == 4) {
                randomSampleResId = R.drawable.pss_sample1_e;
            }
            if (randomIndex == 5) {
                randomSampleResId = R.drawable.pss_sample1_f;
            }
            return randomSampleResId;
        }
    }

    /**
     * Resizes an image so that it is not too big for low-memory
     * devices
     *
     * @param originalFrame : The original frame requested
     */
    public synchronized Bitmap getLowMemFrame(Bitmap originalFrame) throws ReloadException {
        // Scales the frame down proportionally so neither side exceeds maxLowMemDimension.
        // 1000x2200 (width x height) becomes 500x1100; 4400x2200 first becomes 2200x1100 and then
        // 1100x550.
        LogUtil.i(logTag, "getLowMemFrame");
        LogUtil.i(logTag, String.valueOf(originalFrame.getHeight() + "x" + String.valueOf(originalFrame.getWidth())));
        double ratio;
        int oWidth;
        // Height is checked first; the width check then runs on the result, so both limits hold at
        // the end.
        if (originalFrame.getHeight() > maxLowMemDimension) {
            ratio = (double) maxLowMemDimension / originalFrame.getHeight();
            oWidth = (int) (originalFrame.getWidth() * ratio);
            LogUtil.d(logTag, "d:" + String.valueOf(ratio));
            LogUtil.d(logTag, "i:" + String.valueOf(oWidth));
            originalFrame = getResizedBitmap(originalFrame, maxLowMemDimension, oWidth);
        }
        if (originalFrame.getWidth() > maxLowMemDimension) {
            ratio = (double) maxLowMemDimension / originalFrame.getWidth();
            oWidth = (int) (originalFrame.getHeight() * ratio);
            LogUtil.d(logTag, "d:" + String.valueOf(ratio));
            LogUtil.d(logTag, "i:" + String.valueOf(oWidth));
            originalFrame = getResizedBitmap(originalFrame, oWidth, maxLowMemDimension);
        }
        LogUtil.i(logTag, String.valueOf(originalFrame.getHeight() + "x" + String.valueOf(originalFrame.getWidth())));
        return originalFrame;
    }

    // Shrinks proportionally so the image fits within the given percent of the area and never
    // enlarges it. Area 1000x2000, 80%, image 1600x2000: the height limit gives 1280x1600, the
    // width limit then gives 800x1000.
    private synchronized Bitmap scaleToFit(Bitmap currentBitmap, int height, int width, int percent) throws ReloadException {
        // shrink the image proportionally so it fits into the given percentage of the rect

        int currentWidth = currentBitmap.getWidth();
        int currentHeight = currentBitmap.getHeight();
        int newWidth;
        int newHeight;
        // The limits are the given percent of the target width and height.
        int maxWidth = (int) (width * (percent / 100.0));
        int maxHeight = (int) ((percent / 100.0) * height);

        if (currentHeight > maxHeight) {
            double ratio = (double) maxHeight / currentHeight;
            newWidth = (int) (currentWidth * ratio);
            newHeight = maxHeight;
        } else {
            newHeight = currentHeight;
            newWidth = currentWidth;
        }
        if (newWidth > maxWidth) {
            newHeight = (int) ((double) maxWidth / currentWidth * currentHeight);
            newWidth = maxWidth;
        }
        // A resize happens only when the height changed.
        if (newHeight != currentHeight) {
            currentBitmap = getResizedBitmap(currentBitmap, newHeight, newWidth);
        } else {
            // does not need to be resized
        }
        return currentBitmap;
    }

    // Scales the width (landscape) or height (portrait) to the target, which is capped at 4096
    // first. While the other side would exceed 4096 the target drops 100 at a time: a 3000x1000
    // image with target height 2000 steps down to 1300 and becomes 3900x1300.
    private synchronized Bitmap scaleForOrientation(Bitmap currentBitmap, Orientation orientation, double currentHeightWidth) throws ReloadException {
        double currentWidth = currentBitmap.getWidth();
        double currentHeight = currentBitmap.getHeight();
        LogUtil.d(logTag, "getResizedBitmap: " + currentHeightWidth + " >> " + currentWidth + "x" + currentHeight);
        currentHeightWidth = currentHeightWidth > 4096 ? 4096 : currentHeightWidth;

        if (orientation == Orientation.LANDSCAPE) {
            if (currentWidth != currentHeightWidth) {
                // scale the width to the target; shrink the target while the height exceeds 4096
                double ratio;
                for (ratio = currentHeightWidth / currentWidth; currentHeight * ratio > 4096; ratio = currentHeightWidth / currentWidth) {
                    currentHeightWidth -= 100;
                }
                currentBitmap = getResizedBitmap(currentBitmap, (int) (ratio * currentHeight), (int) currentHeightWidth);
            }
        } else if (currentHeight != currentHeightWidth) {
            // scale the height to the target; shrink the target while the width exceeds 4096
            double ratio;
            for (ratio = currentHeightWidth / currentHeight; currentWidth * ratio > 4096; ratio = currentHeightWidth / currentHeight) {
                currentHeightWidth -= 100;
            }
            currentBitmap = getResizedBitmap(currentBitmap, (int) currentHeightWidth, (int) (ratio * currentWidth));
        }
        return currentBitmap;
    }

    // The height comes before the width in the arguments. A recycled source gives null, and any
    // failure to create the bitmap becomes a ReloadException.
    public synchronized Bitmap getResizedBitmap(Bitmap currentBitmap, int newHeight, int newWidth) throws ReloadException {
        LogUtil.i(logTag, "getResizedBitmap: " + String.valueOf(newHeight) + "x" + String.valueOf(newWidth));
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);


        Bitmap resizedBitmap = null;
        if (currentBitmap.isRecycled()) {
            LogUtil.e(logTag, "RECYCLED BITMAP");
            return null;
        } else {
            try {
                // Filtering is off, so scaling uses nearest-neighbour sampling.
                resizedBitmap = Bitmap.createBitmap(
                        currentBitmap, 0, 0, width, height, matrix, false);
            } catch (Exception e) {
                throw new ReloadException(e.getMessage(), e.getStackTrace());
            }
            return resizedBitmap;
        }
    }

    public synchronized Bitmap decodeResource(DeviceType deviceType, int resId) {
        // A garbage collection is requested before each decode.
        System.gc();
        LogUtil.i(logTag, "decodeResource:" + deviceType.toString() + ":" + String.valueOf(resId));
        Bitmap resultBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the drawable's pixel size instead of scaling it to the screen
        // density.
        options.inScaled = false;
        resultBitmap = BitmapFactory.decodeResource(this.getResources(), resId, options);
        return resultBitmap;
    }

    // Throws IOException when the file is missing; an OutOfMemoryError shows the error dialog and
    // returns null.
    public synchronized Bitmap getBitmapFromPath(DeviceType deviceType, String path, boolean inSize) throws IOException {
        Bitmap resultBitmap = null;
        LogUtil.i(logTag, "getBitmapFromPath:" + deviceType.toString() + ":" + path);
        File f = new File(path);
        if (!f.exists()) {
            throw new java.io.IOException();
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream inStream = new FileInputStream(f);
            BitmapFactory.decodeStream(inStream, null, options);
            inStream.close();

            int scale = 1;
            // use inSampleSize to reduce the image in memory, unless the full size is requested
            LogUtil.v(logTag, "ORIG BMP   : " + String.valueOf(options.outHeight) + "x" + String.valueOf(options.outWidth));
            if (!inSize && (options.outHeight > maxBitmapDimension || options.outWidth > maxBitmapDimension)) {
                // The sample size is the next power of two that brings the larger side to
                // maxBitmapDimension or below: 5000 gives 2, 9000 gives 4 and 2250 px.
                scale = (int) Math.pow(2, (int) Math.ceil(Math.log(maxBitmapDimension / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }

            final BitmapFactory.Options options2 = new BitmapFactory.Options();
            LogUtil.v(logTag, "SCALE: " + String.valueOf(scale));
            LogUtil.v(logTag, "SCALED BMP: " + String.valueOf(options2.outHeight) + "x" + String.valueOf(options2.outWidth));
            options2.inSampleSize = scale;
            InputStream inStream2 = new FileInputStream(f);
            resultBitmap = BitmapFactory.decodeStream(inStream2, null, options2);
            inStream2.close();
        } catch (OutOfMemoryError ex) {
            showErrorDialog("ERROR: " + ex.getMessage() + "\n\n" +
                    LogUtil.e(logTag, ex.getMessage(), ex.getStackTrace()));
        }
        LogUtil.i(logTag, "getBitmapFromPath:" + deviceType.toString() + ":" + path + ":DONE!");
        return resultBitmap;
    }

    // Reads only the image bounds; a missing file throws FileNotFoundException. When the data
    // cannot be decoded the outWidth and outHeight fields are left at -1.
    public BitmapFactory.Options getBitmapOptions(String path) throws FileNotFoundException {
        File f = new File(path);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inStream = new FileInputStream(f);
        BitmapFactory.decodeStream(inStream, null, options);
        try {
            inStream.close();
        } catch (IOException e) {
            LogUtil.e(logTag, e.getMessage());
        }
        return options;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An expired app gets no menu items; otherwise the reload item is inflated but hidden.
        if (!DateUtil.isAppExpired()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
            MenuItem reloadItem = menu.findItem(R.id.action_reload_app);
            reloadItem.setVisible(false);
        }
        return true;
    }

    // Each handled item returns false after starting its action; other items go to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                LogUtil.v(logTag, currentDevice.toString() + ": action_settings");
                showSettings();
                return false;

            case R.id.action_reload_app:
                LogUtil.v(logTag, currentDevice.toString() + ": action_reload_app");
                // The reload item clears firstLoad and then reloads with downloads and the user's
                // path cleared.
                firstLoad = false;
                reloadApp(true, true);
                return false;

            case R.id.action_manage_subscriptions:
                LogUtil.v(logTag, currentDevice.toString() + ": action_manage_subscriptions");
                showSelectedDevicesActivity();
                return false;

            case R.id.action_pick_background_color:
                LogUtil.v(logTag, currentDevice.toString() + ": action_pick_background_color");
                showColorPickerDialog();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // selectedDevice must be set, since it is logged; AppBroadcastRunnable runs on the UI thread.
    private void sendAppBroadcast(String action) {
        LogUtil.v(logTag, "sendAppBroadcast: " + action + ":" + selectedDevice.toString());
        runOnUiThread(new AppBroadcastRunnable(this, action));
    }

    // The page changes only when the change is a click or SessionData reports the first redirect;
    // otherwise nothing happens.
    private void setPage(int tabIndex, boolean clicked) {
        LogUtil.v(logTag, "setPage: " + String.valueOf(tabIndex) + ": " + clicked);
        populateDeviceList();
        SessionData sd = SessionData.getInstance();
        if (clicked) {
            selectedDevice = availableDevices.get(tabIndex);
            try {
                viewPager.setCurrentItem(tabIndex);
            } catch (IndexOutOfBoundsException ex) {
                LogUtil.e(logTag, "force: " + ex.getMessage());
                // A pager that rejects the index triggers a full reload with device downloads
                // cleared.
                reloadApp(true, false);
            }
        } else if (sd.isFirstRedirect()) {
            selectedDevice = availableDevices.get(tabIndex);
            try {
                viewPager.setCurrentItem(tabIndex);
            } catch (IndexOutOfBoundsException ex) {
                LogUtil.e(logTag, "sd.isFirstRedirect(): " + ex.getMessage());
                reloadApp(true, false);
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    // Posts the menu refresh to the UI thread, so reloadApp and reloadScreenshots can call it from
    // worker threads.
    public void invalidateOptionsMenuWrapper() {
        LogUtil.v(logTag, "MA:invalidateOptionsMenuWrapper");
        runOnUiThread(new InvalidateMenuRunnable(this));
    }

    // Returns the same request code that onActivityResult checks.
    public int getPickImageCode() {
        return imagePickCode;
    }

    // Valid means non-empty, existing and accepted by getBitmapOptions without an exception.
    public boolean isImageFilePathValid(String filePath) {
        LogUtil.d(logTag, "isImageFilePathValid: " + filePath);
        if (filePath.isEmpty()) {
            LogUtil.w(logTag, "IS EMPTY");
            return false;
        }
        if (!new File(filePath).exists()) {
            LogUtil.w(logTag, "PATH DOES NOT EXIST");
            return false;
        }
        try {
            if (this.getBitmapOptions(filePath) == null) {
                LogUtil.w(logTag, "COULD NOT DECODE INTO BITMAP");
                return false;
            }
            return true;
        } catch (Exception ex) {
            LogUtil.w(logTag, "COULD NOT DECODE INTO BITMAP");
            return false;
        }
    }

    // Handles only image-chooser results that carry data; other request codes go straight to the
    // superclass call at the end.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        LogUtil.v(logTag, "onActivityResult: " + String.valueOf(requestCode));

        try {
            if (requestCode == imagePickCode
                    && imageReturnedIntent != null
                    && imageReturnedIntent.getData() != null) {

                List<Uri> filenames = parseUris(imageReturnedIntent);
                // Documents-provider ids look like "image:123"; the part after the colon is the
                // media store row id.
                String objectId = filenames.get(0).getLastPathSegment();
                if (objectId.contains(":")) {
                    objectId = objectId.split(":")[1];
                }

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The id is looked up in the external image store, or in the internal one when
                // external storage is not mounted. Any other provider's URI is asked for its own
                // DATA.
                Uri picked = filenames.get(0);
                // managedQuery leaves the cursor to the activity's lifecycle, so it is not closed
                // here.
                Cursor cursor = isMediaStoreUri(picked)
                        ? managedQuery(getMediaStoreUri(), filePathColumn, "_id=?", new String[]{objectId}, null)
                        : managedQuery(picked, filePathColumn, null, null, null);


                String filePath = "";
                // With no matching row the path stays "", that File does not exist, and the first
                // toast is shown.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }

                File f = new File(filePath);
                if (!f.exists()) {
                    sendLongToast("That image could not be read. Please try again (1).");
                    return;
                }
                try {
                    BitmapFactory.Options options = this.getBitmapOptions(filePath);
                    if (options == null) {
                        sendLongToast("That image could not be loaded. Please try again (2).");
                        return;
                    }
                } catch (Exception ex) {
                    sendLongToast("That image could not be loaded. Please try again (3).");
                    return;
                }
                // Cleared first so a failed decode leaves no stale image behind.
                screenShotBitmap = null;
                try {
                    screenShotBitmap = getBitmapFromPath(DeviceType.Generic, filePath, true);
                } catch (Exception e) {
                    sendLongToast("That image could not be loaded. Please try again (4).");
                    return;
                }
                SessionData sd = SessionData.getInstance();
                // The path is stored and a new token made before redirecting, so
                // redirectScreenshot finds the paths equal and keeps this token.
                sd.setScreenShotPath(filePath);
                sd.generateSessionToken();
                screenShotRedirected = true;
                // false: this redirect is not treated as the first, so it neither restarts the
                // session again nor changes the page.
                redirectScreenshot(filePath, false);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            showErrorDialog("ERROR: " + e.getMessage() + "\n\n" +
                    LogUtil.e(logTag, e.getMessage(), e.getStackTrace()));
            String errorMsg = getResources().getString(R.string.client_serve_failed);
            sendLongToast(errorMsg);
        } catch (Exception ex) {
            if (ex == null) {
                return;
            }
            showErrorDialog("ERROR: " + ex.getMessage() + "\n\n" +
                    LogUtil.e(logTag, ex.getMessage(), ex.getStackTrace()));
            String errorMsg = getResources().getString(R.string.client_serve_failed);
            sendLongToast(errorMsg);
        }
        // The superclass is called after the handling, also when an exception was caught, but not
        // after an early return.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    // Returns a one-element list holding the intent's data URI; onActivityResult reads element 0.
    private List<Uri> parseUris(Intent intent) {
        LogUtil.v(logTag, "parseUri");
        List<Uri> list = new ArrayList<Uri>();
        Uri uri = intent.getData();
        LogUtil.d(logTag, "getLastPathSegment:" + uri.getLastPathSegment());
        LogUtil.d(logTag, "getLastPathSegment.split():" + (uri.getLastPathSegment().split(":")));
        list.add(uri);
        return list;
    }

    private Uri getMediaStoreUri() {
        // With external storage not mounted, the internal media store is queried.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        } else {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    // Ensures the assets folder holds deviceList.json and the generic default images, loads the
    // list into SessionData and, unless expired, saves the Generic frame list if missing and
    // starts DeviceListLoadRunnable.
    private void checkDeviceFile() {
        LogUtil.v(logTag, "checkDeviceFile");
        List<defaultImageData> defaults = new ArrayList<>();
        String deviceListFileName = "deviceList.json";
        // default generic images, copied into the assets folder when missing
        defaults.add(new defaultImageData(this, "generic.png", R.drawable.generic));
        // Each entry pairs a file name in the assets folder with the drawable that is decoded and
        // saved when that file is missing.
        defaults.add(new defaultImageData(this, "generic_glare.png", R.drawable.generic_glare));
        defaults.add(new defaultImageData(this, "generic_shadow.png", R.drawable.generic_shadow));
        defaults.add(new defaultImageData(this, "generic_dropshadow.png", R.drawable.generic_dropshadow));
        defaults.add(new defaultImageData(this, "generic_land.png", R.drawable.generic_land));
        defaults.add(new defaultImageData(this, "generic_land_glare.png", R.drawable.generic_land_glare));
        defaults.add(new defaultImageData(this, "generic_land_shadow.png", R.drawable.generic_land_shadow));

        // get the assets folder in which to save these files
        File folder = getAssetsDir();
        if (folder == null) {
            LogUtil.wtf(logTag, "getAssetsFolder() == null.");
        } else {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (!folder.exists()) {
                LogUtil.wtf(logTag, "ImagesFolder NOT CREATED.");
            } else {
                // readJsonFile returns the literal "" for a missing or unreadable file, which this
                // comparison detects.
                String jsonText = readJsonFile(deviceListFileName);
                // write the default device list if it is empty or missing
                boolean writeJson;
                writeJson = jsonText == "" ? true : false;

                File file = new File(folder.getPath(), deviceListFileName);
                // A missing file forces the bundled list to be written even when the read returned
                // text.
                writeJson = !file.exists() ? true : writeJson;
                if (writeJson) {
                    // Get the text file
                    try {
                        InputStream is = getResources().openRawResource(R.raw.devicelist);
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader reader = new BufferedReader(isr);
                        StringBuffer json = new StringBuffer("");
                        String line = "";
                        String newline = System.getProperty("line.separator");
                        while ((line = reader.readLine()) != null) {
                            json.append(line + newline);
                        }
                        reader.close();
                        jsonText = json.toString();
                        FileOutputStream content = new FileOutputStream(file, false);
                        PrintStream print = new PrintStream(content);
                        print.print(jsonText);
                        print.close();
                        content.close();
                        LogUtil.v(logTag, "WROTE JSON FILE: " + file.getAbsolutePath());
                        LogUtil.v(logTag, "WROTE JSON TEXT:\n" + jsonText);
                    } catch (FileNotFoundException e) {
                        LogUtil.wtf("NOMEDIA:FileNotFoundException", e.getMessage());
                        showErrorDialog(LogUtil.e(logTag, "NOMEDIA:FileNotFoundException2", e.getStackTrace()));
                        return;
                    } catch (IOException e) {
                        LogUtil.wtf("NOMEDIA:IOException", e.getMessage());
                        showErrorDialog(LogUtil.e(logTag, "NOMEDIA:IOException2", e.getStackTrace()));
                        return;
                    }
                }
                if (jsonText == "") {
                    LogUtil.wtf(logTag, "JSON IS EMPTY");
                } else {
                    // Only images absent from the folder are copied; a failed decode or save is
                    // logged and the rest continue.
                    for (defaultImageData def : defaults) {
                        file = new File(folder.getPath(), def.imageName);
                        if (!file.exists()) {
                            try {
                                saveDownloadedImage(decodeResource(DeviceType.Generic, def.imageId), def.imageName);
                            } catch (Exception ex) {
                                LogUtil.e(logTag, ex.getMessage());
                            }
                        }
                    }

                    LogUtil.d(logTag, "JSON: " + jsonText);
                    // The text, from disk or just written, is parsed and becomes the device list
                    // in SessionData.
                    DevicesList devicesList = GsonUtil.toDevicesList(jsonText);
                    SessionData sd = SessionData.getInstance();
                    sd.setDeviceList(devicesList);
                    if (!DateUtil.isAppExpired()) {
                        // save the generic frame list if there is none yet
                        jsonText = readJsonFile(DeviceType.Generic);
                        // The Generic frame list is written only when none exists, from the entry
                        // whose name matches "generic" ignoring case.
                        if (jsonText.isEmpty()) {
                            for (FrameList frameList : devicesList.FrameList) {
                                if (frameList.DeviceName.equalsIgnoreCase("generic")) {
                                    saveFrameList(frameList);
                                    break;
                                }
                            }
                        }
                        // Loading runs on a new thread, so onCreate continues without waiting.
                        DeviceListLoadRunnable loadRunnable = new DeviceListLoadRunnable(this);
                        Thread backgroundThread = new Thread(loadRunnable);
                        backgroundThread.start();
                    }
                }
            }
        }
    }

    // Each call starts another download thread; nothing prevents two running together.
    private void startDownloadThread() {
        DownloadThreadRunnable myRunnable = new DownloadThreadRunnable(this);
        Thread backgroundThread = new Thread(myRunnable);
        backgroundThread.start();
    }

    // Both helpers post to the UI thread, so worker threads can call them.
    private void updateUi() {
        runOnUiThread(new UiUpdateRunnable(this));
    }

    private void showMessage(String msg) {
        runOnUiThread(new ErrorMessageRunnable(this, msg));
    }

    /**
     * The devices a frame list can name. toString() stays the constant's name, which file names
     * and the JSON use; displayName is the tab title.
     */
    public enum DeviceType {
        /**
         * The order here is also the tab order for subscribed devices only if getSubscribedDevices
         * returns them so; tabs follow that list, not this enum.
         */
        DroidTurbo("Droid Turbo"),
        GalaxyNexus("Galaxy Nexus"),
        Generic("Generic"),
        GalaxyS3("Galaxy S3"),
        GalaxyS4("Galaxy S4"),
        GalaxyS5("Galaxy S5"),
        GalaxyS6("Galaxy S6"),
        GalaxyTab84("Galaxy Tab 8.4"),
        GalaxyTab105("Galaxy Tab 10.5"),
        GalaxyTab122("Galaxy Tab 12.2"),
        HTCOneM7("HTC One M7"),
        HTCOneM8("HTC One M8"),
        LGG2("LG G2"),
        LGG3("LG G3"),
        LGG4("LG G4"),
        MotoG("Moto G"),
        MotoG2014("Moto G 2014"),
        MotoX("Moto X"),
        MotoX2014("Moto X 2014"),
        Naked("Naked"),
        Nexus4("Nexus 4"),
        Nexus5("Nexus 5"),
        Nexus6("Nexus 6"),
        Nexus7("Nexus 7"),
        Nexus72013("Nexus 7 2013"),
        Nexus9("Nexus 9"),
        Nexus10("Nexus 10"),
        Note2("Note 2"),
        Note3("Note 3"),
        Note4("Note 4"),
        OnePlusOne("OnePlus One"),
        Razr("Razr"),
        XiaomiMi3("Xiaomi Mi 3"),
        XPERIAZ1("Xperia Z1"),
        XPERIAZ2("Xperia Z2"),
        XPERIAZ3("Xperia Z3"),
        /**
         * Not part of deviceList; lookups return it when a name or model matches nothing.
         */
        Unknown("Unknown");

        /**
         * Used as the tab title and by getDefaultScreen, which compares it ignoring case.
         */
        public final String displayName;

        DeviceType(String displayName) {
            this.displayName = displayName;
        }
    }

    // Its toString forms the last part of each cached render's file name.
    public enum Orientation {PORTRAIT, LANDSCAPE}

    public enum Fade {IN, OUT}

    // The four images of a frame, as frameImageIsUpdated compares their hashes.
    public enum ImageType {Frame, Glare, Shadow, DropShadow}

    // A bundled image that checkDeviceFile copies into the assets folder when it is missing.
    static class defaultImageData {
        /**
         * The name is relative to the assets folder; the id is a drawable resource.
         */
        final String imageName;
        final int imageId;

        defaultImageData(MainActivity context, String imageName, int imageId) {
            this.imageName = imageName;
            this.imageId = imageId;
        }
    }

    /**
     * One page per available device. Pages are framework fragments, kept in the FragmentManager
     * under a tag made of the pager id and the device, and attached or detached as the pager asks.
     */
    public static class SectionsPagerAdapter extends PagerAdapter {
        // The devices when the tabs were built: a pager's adapter may not change its count.
        private final List<DeviceType> devices = new ArrayList<>(availableDevices);
        /**
         * Framework FragmentManager of the activity, used to find, add, attach and detach the page
         * fragments.
         */
        private final FragmentManager fragmentManager;
        /**
         * Opened lazily by instantiateItem or destroyItem and committed once in finishUpdate, so
         * one pager update becomes one transaction.
         */
        private FragmentTransaction transaction = null;

        /**
         * The activity argument is not kept; only the fragment manager is.
         */
        public SectionsPagerAdapter(MainActivity context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return devices.get(position).displayName;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            DeviceType device = devices.get(position);
            // The tag combines the container id and the device name, such as pager:<id>:Nexus5, so
            // a returning page finds its earlier fragment.
            String tag = "pager:" + container.getId() + ":" + device.toString();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            // An existing fragment is attached again instead of recreated, so its shuffle count
            // survives paging.
            if (fragment != null) {
                transaction.attach(fragment);
            } else {
                fragment = DeviceFragment.newInstance(device);
                transaction.add(container.getId(), fragment, tag);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.detach((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // State loss is allowed because the pager may update after the activity has saved
                // its state; executing at once gives fragments their views before isViewFromObject
                // is asked.
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches a view when that view is the fragment's root view, which exists only
            // after the transaction ran.
            return ((Fragment) object).getView() == view;
        }
    }

    /**
     * The page of one device: renders the framed screenshot off the UI thread and shows it,
     * renders again on RELOAD or on resuming once the session token has changed, takes the next
     * frame on SHUFFLE when its device is selected, and saves the render when tapped.
     */
    public static class DeviceFragment extends Fragment {
        /**
         * The argument holds the enum constant name, which onCreateView turns back with valueOf.
         */
        private static final String ARG_DEVICE = "device";
        private DeviceType device;
        /**
         * Counts shuffles of this page; it selects the frame variant through getMagicObject and is
         * part of the cache file name.
         */
        private int numClick = 0;
        /**
         * The session token of the last render started; empty means nothing rendered for the
         * current view.
         */
        private String renderedToken = "";
        /**
         * Set in onCreateView; a render finishing later uses it only while it is set.
         */
        private ImageView imageView;

        /**
         * RELOAD renders only when this page's render is stale; SHUFFLE advances the click count
         * and renders only for the page of the selected device.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(AppBroadcastRunnable.EXTRA_ACTION);
                if (BROADCAST_ACTION_RELOAD.equals(action)) {
                    renderIfStale();
                } else if (BROADCAST_ACTION_SHUFFLE.equals(action) && getSelectedDevice() == device) {
                    numClick++;
                    render();
                }
            }
        };

        /**
         * Stores the device in the arguments so the framework can recreate the fragment with it.
         */
        public static DeviceFragment newInstance(DeviceType device) {
            DeviceFragment fragment = new DeviceFragment();
            Bundle args = new Bundle();
            args.putString(ARG_DEVICE, device.toString());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            device = DeviceType.valueOf(getArguments().getString(ARG_DEVICE));
            // A new view has no image yet: onResume renders it.
            renderedToken = "";
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            imageView = (ImageView) rootView.findViewById(R.id.ivFramedScreenshot);
            // A tap copies the current render into the public Screenshots folder and confirms with
            // a toast when the copy succeeded.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity main = (MainActivity) getActivity();
                    if (main.copyToPermanentStorage(device, getScreenOrientation(), numClick)) {
                        main.sendShortToast(main.getString(R.string.screenshot_saved));
                    }
                }
            });
            return rootView;
        }

        /**
         * Listening only while resumed means paused or detached pages neither shuffle nor render
         * on broadcasts.
         */
        @Override
        public void onResume() {
            super.onResume();
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(receiver, new IntentFilter(BROADCAST_INTENT_FILTER));
            renderIfStale();
        }

        @Override
        public void onPause() {
            super.onPause();
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
        }

        // A render of this session is shown or under way already when the token is the same.
        private void renderIfStale() {
            // A token change, from a new image, colour or reload, makes the page render again.
            if (!renderedToken.equals(SessionData.getInstance().getSessionToken())) {
                render();
            }
        }

        /**
         * Does nothing once the fragment is detached from the activity.
         */
        private void render() {
            final MainActivity main = (MainActivity) getActivity();
            if (main == null) {
                return;
            }
            // The token is recorded before the thread starts, so a second trigger during the
            // render does not start another.
            final String token = SessionData.getInstance().getSessionToken();
            renderedToken = token;
            // The click count is copied so a shuffle during the render does not change the file
            // name this thread uses.
            final int click = numClick;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A render cached under this token is reused; otherwise getScreenshotPath
                    // builds it and waits for any other render holding the activity lock.
                    String path = main.getCurrentScreenShot(device, getScreenOrientation(), click);
                    try {
                        if (path.isEmpty()) {
                            path = main.getScreenshotPath(device, getScreenOrientation(), click);
                        }
                    } catch (ReloadException e) {
                        LogUtil.e(logTag, e.getMessage());
                        main.reloadApp(true, false);
                        return;
                    }
                    // The saved file is decoded at full size; an empty path gives no image.
                    final Bitmap framed = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
                    // The image is handed over on the UI thread, which owns the ImageView.
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A render of an earlier session that ends late is not shown.
                            if (framed != null && imageView != null && token.equals(renderedToken)) {
                                imageView.setImageBitmap(framed);
                                main.notifyImageIsLoaded(device, true);
                            }
                        }
                    });
                }
            }).start();
        }
    }

}
