/*
 * Keeps the app's editing state for the whole process in one lazily created singleton, and most of
 * its fields are static, so every reference returned by getInstance sees the same values. When the
 * first instance is built, the constructor reads the saved preferences into cached fields. Most
 * setters then update both the cached field and the PreferencesUtil store, while a few getters
 * read the store directly. setDeviceList turns a DevicesList into lookup maps keyed by device,
 * orientation and frame name, which getMagicObject and the favourite and subscription queries
 * read. The inner CurrentScreen holds the screenshot being framed, its working bitmaps and its
 * palette colours.
 */
package com.soldalor.pss_common_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.objects.DevicesList;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.objects.Magic;
import com.soldalor.pss_common_library.utils.CryptoUtil;
import com.soldalor.pss_common_library.utils.DateUtil;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.ImageUtil;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionData {
    private static String TAG = "SessionData";
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static SessionData ourInstance;
    /**
     * Keyed "device:orientation". setDeviceList rebuilds it and puts 0 for both orientations of
     * every device in the list.
     */
    private static Map<String, Integer> m_currentFrames;
    /**
     * Keyed by getFrameKey ("device:orientation:frameName"). Each value is a Magic built from one
     * FrameDetails entry, and getMagicObject reads it.
     */
    private static Map<String, Magic> m_Frames;
    /**
     * Keyed "device:orientation", holding the zero-based index of the last frame of that
     * orientation. For example, three portrait frames give 2. A device with no frames in an
     * orientation has no key for it.
     */
    private static Map<String, Integer> m_maxFrame;
    private static Map<Integer, MainActivity.DeviceType> fragmentDevices;

    private static String m_SessionToken;
    private static String m_currentPath;
    private static memMode m_memMode;
    private static boolean m_useShadow;
    private static boolean m_useGlare;
    private static boolean m_useDropShadow;
    private static boolean m_isFirstRedirect;
    private CurrentScreen m_currentScreen;
    /**
     * Every getInstance call sets this after the instance exists, so only the first construction
     * loads state. The constructor does nothing if the flag is already true.
     */
    private static boolean m_sessionDataLoaded = false;
    private static frameMode m_frameMode;
    private static DevicesList m_deviceListAll;
    /**
     * Starts at 20 and is stepped by updateAdRand. getAdRand returns the value kept in prefs, not
     * this field.
     */
    private int adRand;
    private static String deviceOrientation = "";
    private static LicenseResult m_licenseResult;
    private static boolean m_cacheCleaned = false;
    private static String m_smartColorPreference;
    private static String m_smartDeviceColorPreference;
    /**
     * Blur level from 0 to 3. toggleBackgroundBlur cycles it and getBlurText names it.
     */
    private static int m_backgroundBlur;
    private static boolean m_unknownDeviceToastShown;
    private static boolean m_useCustomImage;
    private static boolean m_notifyNewDevices;
    private static boolean m_showAll;
    private static List<MainActivity.DeviceType> m_selectedDevices;
    private static MainActivity m_mainActivity;

    private static final boolean m_useMikeDePaulcom = true;

    public static HashMap<String, Integer> downloads = new HashMap<>();

    private boolean m_areTabsLoaded = false;

    static PreferencesUtil prefs;

    public boolean firstRun;

    /**
     * Stored string values of the smart colour preferences. getSmartDeviceColorPreferenceInt
     * matches them case-sensitively in a switch, while getSmartColorDisplayText compares them
     * ignoring case.
     */
    public static final String SMART_COLOR_OFF = "SMART_COLOR_OFF";
    public static final String SMART_COLOR_VIBRANT = "SMART_COLOR_VIBRANT";
    public static final String SMART_COLOR_VIBRANT_LIGHT = "SMART_COLOR_VIBRANT_LIGHT";
    public static final String SMART_COLOR_VIBRANT_DARK = "SMART_COLOR_VIBRANT_DARK";
    public static final String SMART_COLOR_MUTED = "SMART_COLOR_MUTED";
    public static final String SMART_COLOR_MUTED_LIGHT = "SMART_COLOR_MUTED_LIGHT";
    public static final String SMART_COLOR_MUTED_DARK = "SMART_COLOR_MUTED_DARK";
    public static final String SMART_COLOR_BLACK = "SMART_COLOR_BLACK";
    public static final String SMART_COLOR_WHITE = "SMART_COLOR_WHITE";
    public static final String USE_CUSTOM_COLOR = "USE_CUSTOM_COLOR";

    public enum LicenseResult {ALLOW, DISALLOW, RETRY}

    public enum memMode {High, Low}

    public enum frameMode {NotSet, Phone, Tablet}

    public enum Skew {FLAT, RIGHT}

    /**
     * Delegates to prefs, so getInstance(Context) must have run first.
     */
    public boolean needsCleanUp() {
        return prefs.needsCleanUp();
    }

    public void clearCleanUp() {
        prefs.clearCleanUp();
    }


    /**
     * Any exception from recycle is swallowed, including the NullPointerException thrown when b is
     * null.
     */
    private void tryRecycle(Bitmap b) {
        try {
            b.recycle();
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds a fresh default CurrentScreen if the field is null.
     */
    public CurrentScreen getCurrentScreen() {
        if (m_currentScreen == null) {
            m_currentScreen = new CurrentScreen();
        }
        return m_currentScreen;
    }

    /**
     * s must not be null, because its memory footprint is logged straight away.
     */
    public void setCurrentScreen(CurrentScreen s) {
        m_currentScreen = s;
        m_currentScreen.dumpMemoryFootprint();
    }

    /**
     * Only the first Context passed creates prefs; later contexts are ignored. The instance is
     * built after prefs exists, because the constructor reads it.
     */
    public static SessionData getInstance(Context c) {
        if (prefs == null) {
            prefs = new PreferencesUtil(c);
        }
        if (ourInstance == null) {
            ourInstance = new SessionData();
        }
        m_sessionDataLoaded = true;
        return ourInstance;
    }

    /**
     * Does not create prefs. If this runs before getInstance(Context), the constructor
     * dereferences a null prefs and throws NullPointerException.
     */
    public static SessionData getInstance() {
        if (ourInstance == null) {
            ourInstance = new SessionData();
        }
        m_sessionDataLoaded = true;
        return ourInstance;
    }

    /**
     * Loads the session state once. Later changes go through the setters, which keep the cached
     * fields and prefs in step.
     */
    private SessionData() {
        if (!m_sessionDataLoaded) {
            LogUtil.v(TAG, "SessionData(): BUILDING INSTANCE");
            // Generated first, so the session has a token before any screen or file work uses it.
            generateSessionToken();
            m_currentScreen = new CurrentScreen();
            m_isFirstRedirect = true;
            firstRun = true;
            m_currentPath = "";
            m_currentFrames = new HashMap<>();
            LogUtil.v(TAG, "AFTER currentFrames");
            m_maxFrame = new HashMap<>();
            m_Frames = new HashMap<>();
            fragmentDevices = new HashMap<>();
            // Any default mode other than "HIGH" (compared ignoring case) gives Low.
            if (prefs.getDefaultMode().equalsIgnoreCase("HIGH")) {
                m_memMode = memMode.High;
            } else {
                m_memMode = memMode.Low;
            }
            m_useShadow = prefs.getUseShadow();
            m_useGlare = prefs.getUseGlare();
            m_useDropShadow = prefs.getUseDropShadow();
            m_smartColorPreference = prefs.getSmartColorPreference();
            m_smartDeviceColorPreference = prefs.getSmartDeviceColorPreference();
            m_backgroundBlur = prefs.getBackgroundBlur();
            m_useCustomImage = prefs.getUseCustomImage();
            m_notifyNewDevices = prefs.getNotifyNewDevices();
            m_showAll = prefs.getShowAll();
            // Subscribed devices are read with auto-correct on.
            m_selectedDevices = prefs.getSubscribedDevices(true);
            // 20 is the first step of the 20, 50, 75 sequence in updateAdRand.
            adRand = 20;
            m_deviceListAll = new DevicesList();
            // The licence starts out denied until setLicenseResult changes it. This value is held
            // only in memory.
            m_licenseResult = LicenseResult.DISALLOW;
        }
    }

    public static DevicesList getDeviceList() {
        return m_deviceListAll;
    }

    /**
     * Scans the loaded device list in order and returns the first FrameList whose DeviceName
     * equals dt's name, ignoring case. Returns null when no entry matches.
     */
    public static FrameList getFrameList(MainActivity.DeviceType dt) {
        FrameList fResult = null;
        for (FrameList fl: m_deviceListAll.FrameList) {
            if (fl.DeviceName.equalsIgnoreCase(dt.toString())) {
                fResult = fl;
                break;
            }
        }
        return fResult;
    }

    /**
     * An empty list is refused, so the previous list and its maps stay in place. Otherwise the
     * method stores the list, saves it through MainActivity and rebuilds all three frame maps from
     * scratch.
     */
    public synchronized void setDeviceList(DevicesList dl) {
        LogUtil.v(TAG, "setDeviceList");
        if (dl.FrameList.size() == 0) {
            LogUtil.w(TAG, "EMPTY DEVICE LIST. ABANDONING SAVE.");
        } else {

            String deviceName;

            if (dl.FrameList.size() == 0) {
                LogUtil.wtf(TAG, "FrameList is empty");

            } else {

                m_deviceListAll = dl;
                MainActivity.saveFullDeviceList(dl);
                // The maps are cleared so that devices missing from the new list leave no stale
                // keys behind.
                m_currentFrames.clear();
                m_Frames.clear();
                m_maxFrame.clear();
                for (FrameList fl : dl.FrameList) {
                    // The counters are reset for each device, so indices count within one device
                    // and orientation.
                    int portCount = 0;
                    int landCount = 0;
                    deviceName = fl.DeviceName;
                    MainActivity.DeviceType dt = MainActivity.getDeviceType(deviceName);
                    // Both orientations get an entry of 0, even for a device that has frames in
                    // only one of them.
                    m_currentFrames.put(dt.toString() + ":" + MainActivity.Orientation.PORTRAIT.toString(), 0);
                    m_currentFrames.put(dt.toString() + ":" + MainActivity.Orientation.LANDSCAPE.toString(), 0);
                    for (FrameDetails details : fl.FrameDetailsList) {
                        MainActivity.Orientation o = MainActivity.Orientation.PORTRAIT;
                        // Any orientation string other than "LANDSCAPE" (compared ignoring case)
                        // is treated as portrait.
                        if (details.Orientation.equalsIgnoreCase("LANDSCAPE")) {
                            o = MainActivity.Orientation.LANDSCAPE;
                        }
                        Magic magic = new Magic(
                                details.Height,
                                details.Width,
                                details.Left,
                                details.Down,
                                details.Double,
                                details.FrameImage,
                                details.GlareImage,
                                details.ShadowImage,
                                details.DropShadowImage
                        );
                        // The count before the increment is stored, so the map ends at the last
                        // index. For example, frames P, L, P give portrait 1 and landscape 0.
                        if (o == MainActivity.Orientation.PORTRAIT) {
                            m_maxFrame.put(dt.toString() + ":" + o.toString(), portCount);
                            // Two frames with the same name in one device and orientation share a
                            // key, so the later one replaces the earlier, yet both are still
                            // counted.
                            m_Frames.put(getFrameKey(dt, o, details.FrameName), magic);
                            portCount++;
                        } else {
                            m_maxFrame.put(dt.toString() + ":" + o.toString(), landCount);
                            m_Frames.put(getFrameKey(dt, o, details.FrameName), magic);
                            landCount++;
                        }
                    }
                }
            }
        }
    }


    /**
     * Holds the screenshot either as an in-memory bitmap or as a temp-file path. setBitmap saves
     * to the file on a background thread and then drops the memory copy, and getBitmap falls back
     * to decoding that file.
     */
    public class CurrentScreen {


        /**
         * Palette colours keyed by the COLOR_ID_* strings. getColor returns 0 for an id that is
         * absent.
         */
        public Map<String, Integer> colors;
        public String filePath;
        public String sessionId;
        public MainActivity.DeviceType deviceType;
        public MainActivity.Orientation orientation;
        public FrameDetails frameDetails;

        /**
         * These ids are instance fields, so callers reach them through an instance, as
         * getSmartDeviceColorPreferenceInt does through m_currentScreen.
         */
        public String COLOR_ID_VIBRANT = "COLOR_ID_VIBRANT";
        /**
         * Working layers used for rendering. dumpMemoryFootprint adds up all of them except
         * editDevice.
         */
        public Bitmap editSS;
        public Bitmap editGlare;
        public Bitmap editShadow;
        public Bitmap editDropShadow;
        public Bitmap editDevice;
        public Bitmap editBg;
        public Bitmap blurSS;

        public String COLOR_ID_VIBRANT_LIGHT = "COLOR_ID_VIBRANT_LIGHT";
        public String COLOR_ID_VIBRANT_DARK = "COLOR_ID_VIBRANT_DARK";
        public String COLOR_ID_MUTED = "COLOR_ID_MUTED";
        public String COLOR_ID_MUTED_LIGHT = "COLOR_ID_MUTED_LIGHT";
        public String COLOR_ID_MUTED_DARK = "COLOR_ID_MUTED_DARK";
        public String COLOR_ID_MUTED_MIRROR = "COLOR_ID_MUTED_MIRROR";
        public String COLOR_ID_VIBRANT_MIRROR = "COLOR_ID_VIBRANT_MIRROR";


        private Bitmap bitmap;

        public CurrentScreen() {
            init();
        }

        /**
         * An in-memory bitmap counts as valid without looking at the file. Otherwise an empty path
         * gives false, and a non-empty path is checked by ImageUtil.isBitmapValid.
         */
        public boolean hasValidFile() {
            boolean result;
            if (bitmap != null) {
                result = true;
            } else {
                if (filePath.isEmpty()) {
                    result = false;
                } else {
                    result = ImageUtil.isBitmapValid(filePath);
                }
            }
            return result;
        }

        /**
         * The bitmap is stored at once, so getBitmap returns it while the save is still running.
         * Passing null only clears the memory copy and leaves filePath unchanged.
         */
        public void setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
            if (bitmap != null) {
                LogUtil.v(TAG, "WROTE BITMAP TO CurrentScreen");
                // Save the screenshot to a temp file in the background, then drop the in-memory copy
                Runnable run_save = new Runnable() {
                    @Override
                    public void run() {
                        // The file name is built from deviceType, orientation and sessionId as
                        // they are when the thread runs, with frame index 0. The image saved is
                        // the bitmap argument captured by the closure.
                        setFilePath(ImageUtil.saveCurrentScreenshot(deviceType, 0, orientation, bitmap, sessionId, FileUtil.getTempFolder().getAbsolutePath()));
                        LogUtil.v(TAG, "WROTE BITMAP TO FILE: " + filePath);
                        // The path is set before the memory copy is dropped, so hasValidFile stays
                        // true the whole time.
                        purgeBitmap();
                    }
                };
                // The thread is not joined, so setBitmap returns before the file exists.
                Thread t = new Thread(run_save);
                t.start();
            }
        }

        private void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * With no in-memory bitmap, each call decodes the file again. There is no cache, so
         * repeated calls return separate Bitmap objects.
         */
        public Bitmap getBitmap() {
            Bitmap result;
            if (this.bitmap != null) {
                result = this.bitmap;
            } else {
                if (hasValidFile()) {
                    result = ImageUtil.getBitmapFromPathSafe(filePath);
                } else {
                    result = null;
                }
            }
            return result;
        }

        public void setColor(String id, int color) {
            colors.put(id, color);
        }

        /**
         * An unknown id gives 0, which is also fully transparent black as an Android colour int. A
         * missing colour and a stored 0 therefore look the same.
         */
        public int getColor(String id) {
            int rc;
            if (colors.containsKey(id)) {
                rc = colors.get(id);
            } else {
                rc = 0;
            }
            return rc;
        }

        /**
         * Drops the reference and asks for garbage collection, logging the heap before and after.
         * Sizes are whole megabytes, so 268435456 bytes logs as 256.
         */
        private void purgeBitmap() {
            this.bitmap = null;
            dumpMemoryFootprint();
            LogUtil.d(TAG, "TOTAL MEMORY  (BEFORE): " + String.valueOf(Runtime.getRuntime().totalMemory() / 1024 / 1024));
            LogUtil.d(TAG, "FREE MEMORY   (BEFORE): " + String.valueOf(Runtime.getRuntime().freeMemory() / 1024 / 1024));
            Runtime.getRuntime().gc();
            System.gc();
            LogUtil.d(TAG, "TOTAL MEMORY   (AFTER): " + String.valueOf(Runtime.getRuntime().totalMemory() / 1024 / 1024));
            LogUtil.d(TAG, "FREE MEMORY    (AFTER): " + String.valueOf(Runtime.getRuntime().freeMemory() / 1024 / 1024));
            dumpMemoryFootprint();
        }

        /**
         * Resets the file, session id, colours and every working bitmap. Unlike init, it keeps
         * deviceType, orientation and frameDetails.
         */
        public void clear() {
            filePath = "";
            sessionId = "";
            this.bitmap = null;
            colors = new HashMap<>();

            this.editSS = null;
            this.editGlare = null;
            this.editShadow = null;
            this.editDropShadow = null;
            this.editDevice = null;
            this.editBg = null;
            this.blurSS = null;

        }

        private void init() {
            deviceType = MainActivity.DeviceType.Unknown;
            frameDetails = new FrameDetails();
            filePath = "";
            sessionId = "";
            orientation = MainActivity.Orientation.PORTRAIT;
            this.bitmap = null;
            colors = new HashMap<>();

            this.editSS = null;
            this.editGlare = null;
            this.editShadow = null;
            this.editDropShadow = null;
            this.editDevice = null;
            this.editBg = null;

        }


        /**
         * Adds up getByteCount of each bitmap held and then divides by 1024 twice, rounding down.
         * For example, a single 1080x1920 ARGB_8888 bitmap is 8294400 bytes and logs 7MB.
         */
        public void dumpMemoryFootprint() {
            int size = 0;
            if (this.bitmap != null) {
                size = size + bitmap.getByteCount();
            }
            if (this.editSS != null) {
                size = size + editSS.getByteCount();
            }
            if (this.editGlare != null) {
                size = size + editGlare.getByteCount();
            }
            if (this.editShadow != null) {
                size = size + editShadow.getByteCount();
            }
            if (this.editDropShadow != null) {
                size = size + editDropShadow.getByteCount();
            }
            if (this.editBg != null) {
                size = size + editBg.getByteCount();
            }
            if (this.blurSS != null) {
                size = size + blurSS.getByteCount();
            }
            size = size / 1024 / 1024;
            LogUtil.i(TAG, "CurrentScreen Memory: " + String.valueOf(size) + "MB");
        }
    }

    /**
     * Must produce the same format used when setDeviceList filled m_Frames, or lookups miss.
     */
    private String getFrameKey(MainActivity.DeviceType dt, MainActivity.Orientation o, String frameName) {
        return dt.toString() + ":" + o.toString() + ":" + frameName;
    }

    /**
     * Cycles through the device's frames of one orientation in list order. For example, with three
     * portrait frames, numClick 4 picks index 4 % 3 = 1. Returns null when the device is not in
     * the list or has no frames in that orientation. A negative numClick gives a negative
     * remainder, and get then throws.
     */
    public Magic getMagicObject(MainActivity.DeviceType dt, MainActivity.Orientation o, int numClick) {
        List<FrameDetails> frames = new ArrayList<>();
        FrameList frameList = getFrameList(dt);
        if (frameList != null) {
            for (FrameDetails details : frameList.FrameDetailsList) {
                boolean landscape = details.Orientation.equalsIgnoreCase("LANDSCAPE");
                // Uses the same rule as setDeviceList: every orientation except LANDSCAPE counts
                // as portrait.
                if (landscape == (o == MainActivity.Orientation.LANDSCAPE)) {
                    frames.add(details);
                }
            }
        }
        if (frames.isEmpty()) {
            return null;
        }
        // This can still return null if the chosen name has no entry in m_Frames, for example
        // after the list changed without setDeviceList being called.
        return getMagicObject(dt, o, frames.get(numClick % frames.size()).FrameName);
    }

    /**
     * Returns null when no frame is stored under the built key.
     */
    public Magic getMagicObject(MainActivity.DeviceType dt, MainActivity.Orientation o, String frameName) {
        Magic m = null;
        if (m_Frames.containsKey(getFrameKey(dt, o, frameName))) {
            m = m_Frames.get(getFrameKey(dt, o, frameName));
        }
        return m;
    }

    /**
     * Compares ignoring case. BLACK, WHITE, OFF, USE_CUSTOM_COLOR and unknown strings all display
     * as "Off". A null setting throws NullPointerException.
     */
    public static String getSmartColorDisplayText(String currentSetting) {
        String rc;
        if (currentSetting.equalsIgnoreCase(SMART_COLOR_VIBRANT)) {
            rc = "Vibrant";
        } else if (currentSetting.equalsIgnoreCase(SMART_COLOR_VIBRANT_LIGHT)) {
            rc = "Vibrant light";
        } else if (currentSetting.equalsIgnoreCase(SMART_COLOR_VIBRANT_DARK)) {
            rc = "Vibrant dark";
        } else if (currentSetting.equalsIgnoreCase(SMART_COLOR_MUTED)) {
            rc = "Muted";
        } else if (currentSetting.equalsIgnoreCase(SMART_COLOR_MUTED_LIGHT)) {
            rc = "Muted light";
        } else if (currentSetting.equalsIgnoreCase(SMART_COLOR_MUTED_DARK)) {
            rc = "Muted dark";
        } else {
            rc = "Off";
        }
        return rc;
    }

    public String getSessionToken() {
        return m_SessionToken;
    }

    /**
     * Replaces the single static token shared by every caller.
     */
    public void generateSessionToken() {
        m_SessionToken = CryptoUtil.getHexToken();
        LogUtil.v(TAG, "NEW TOKEN: " + m_SessionToken);
    }

    public void setScreenShotPath(String path) {
        m_currentPath = path;
    }

    public String getScreenShotPath() {
        return m_currentPath;
    }

    /**
     * Resets to an empty string rather than null, the same value the constructor starts with.
     */
    public void clearScreenShotPath() {
        m_currentPath = "";
    }

    /**
     * True only for the first call of the session: the first image shared to the app is its
     * first redirect, later ones are not.
     */
    public boolean isFirstRedirect() {
        boolean first = m_isFirstRedirect;
        m_isFirstRedirect = false;
        return first;
    }

    public memMode getMemMode() {
        return m_memMode;
    }

    /**
     * Stored as the default mode that the constructor reads back.
     */
    public void setMemMode(memMode mode) {
        m_memMode = mode;
        prefs.setUseHiRes(mode == memMode.High);
    }

    public boolean getNotifyNewDevices() {
        return m_notifyNewDevices;
    }

    public void setNotifyNewDevices(boolean value) {
        m_notifyNewDevices = value;
        prefs.setNotifyNewDevices(value);
    }

    public static void setMainActivity(MainActivity activity) {
        m_mainActivity = activity;
    }

    public static MainActivity getMainActivity() {
        return m_mainActivity;
    }

    public void tabsAreLoaded() {
        m_areTabsLoaded = true;
    }

    /**
     * The mode is chosen on the first call and then stays fixed. For example, if the first call
     * passes isTablet false, the mode stays Phone and later arguments are ignored.
     */
    public frameMode getFrameMode(boolean isTablet) {
        if (m_frameMode == null || m_frameMode == frameMode.NotSet) {
            if (isTablet) {
                m_frameMode = frameMode.Tablet;
            } else {
                m_frameMode = frameMode.Phone;
            }
        }
        return m_frameMode;
    }

    public boolean getUseGlare() {
        return m_useGlare;
    }

    public void setUseGlare(boolean value) {
        m_useGlare = value;
        prefs.setUseGlare(value);
    }

    public boolean getUseShadow() {
        return m_useShadow;
    }

    public void setUseShadow(boolean value) {
        m_useShadow = value;
        prefs.setUseShadow(value);
    }

    public boolean getUseDropShadow() {
        return m_useDropShadow;
    }

    public void setUseDropShadow(boolean value) {
        m_useDropShadow = value;
        prefs.setUseDropShadow(value);
    }

    /**
     * Custom background colour settings are not cached. Each get and set goes straight to prefs.
     */
    public void setUseCustomBackgroundColor(boolean value) {
        prefs.setUseCustomBackgroundColor(value);
    }

    public boolean getUseCustomBackgroundColor() {
        return prefs.getUseCustomBackgroundColor();
    }

    public int getCustomBackgroundColor() {
        return prefs.getCustomBackgroundColor();
    }

    public void setCustomBackgroundColor(int value) {
        prefs.setCustomBackgroundColor(value);
    }

    public String getSmartColorPreference() {
        return m_smartColorPreference;
    }

    public void setSmartColorPreference(String value) {
        m_smartColorPreference = value;
        prefs.setSmartColorPreference(m_smartColorPreference);
    }

    public String getSmartDeviceColorPreference() {
        return m_smartDeviceColorPreference;
    }

    /**
     * A switch on a String uses equals, so matching is case-sensitive, and a null preference
     * throws NullPointerException. Palette choices read the current screen's colours, so an id not
     * yet set gives 0. OFF, USE_CUSTOM_COLOR and unknown values also give 0.
     */
    public int getSmartDeviceColorPreferenceInt() {
        switch (getSmartDeviceColorPreference()) {
            case SMART_COLOR_BLACK:
                // Color.parseColor("#000000") returns opaque black (alpha 255), which differs from
                // the 0 returned for unset colours.
                return Color.parseColor("#000000");
            case SMART_COLOR_WHITE:
                return Color.parseColor("#FFFFFF");
            case SMART_COLOR_VIBRANT:
                return m_currentScreen.getColor(m_currentScreen.COLOR_ID_VIBRANT);
            case SMART_COLOR_VIBRANT_LIGHT:
                return m_currentScreen.getColor(m_currentScreen.COLOR_ID_VIBRANT_LIGHT);
            case SMART_COLOR_VIBRANT_DARK:
                return m_currentScreen.getColor(m_currentScreen.COLOR_ID_VIBRANT_DARK);
            case SMART_COLOR_MUTED:
                return m_currentScreen.getColor(m_currentScreen.COLOR_ID_MUTED);
            case SMART_COLOR_MUTED_LIGHT:
                return m_currentScreen.getColor(m_currentScreen.COLOR_ID_MUTED_LIGHT);
            case SMART_COLOR_MUTED_DARK:
                return m_currentScreen.getColor(m_currentScreen.COLOR_ID_MUTED_DARK);
            default:
                return 0;
        }
    }

    public void setSmartDeviceColorPreference(String value) {
        m_smartDeviceColorPreference = value;
        prefs.setSmartDeviceColorPreference(m_smartDeviceColorPreference);
    }

    /**
     * Any value outside 0 to 2, including negatives, is shown as "max blur".
     */
    public String getBlurText() {
        String rc;
        if (m_backgroundBlur == 0) {
            rc = "no blur";
        } else if (m_backgroundBlur == 1) {
            rc = "min blur";
        } else if (m_backgroundBlur == 2) {
            rc = "med blur";
        } else {
            rc = "max blur";
        }
        return rc;
    }

    /**
     * Cycles 0, 1, 2, 3, 0 and saves each step. For example, 3 becomes 4 and then wraps to 0. A
     * stored value above 3 also wraps to 0 on the next toggle.
     */
    public int toggleBackgroundBlur() {
        m_backgroundBlur++;
        if (m_backgroundBlur > 3) {
            m_backgroundBlur = 0;
        }
        setBackgroundBlur(m_backgroundBlur);
        return m_backgroundBlur;
    }

    public int getBackgroundBlur() {
        return m_backgroundBlur;
    }

    public void setBackgroundBlur(int value) {
        m_backgroundBlur = value;
        prefs.setBackgroundBlur(m_backgroundBlur);
    }

    public boolean getUseCustomImage() {
        return m_useCustomImage;
    }

    public void setUseCustomImage(boolean value) {
        m_useCustomImage = value;
        prefs.setUseCustomImage(m_useCustomImage);
    }

    public boolean getUseMikeDePaulcom() {
        return m_useMikeDePaulcom;
    }

    public void setUseMikeDePaulcom(boolean value) {
        prefs.setUseSoldaLorCom(value);
    }

    public boolean getForceInterstitial() {
        return prefs.getForceInterstitial();
    }

    public void setForceInterstitial(boolean interstitial) {
        prefs.setForceInterstitial(interstitial);
    }

    public int getAdRand() {
        return prefs.getAdRand();
    }

    /**
     * On a new day adRand goes back to 20. On the same day it moves one step along 20, 50, 75 and
     * then stays at 75. After that, prefs.updateAdRand runs in every case.
     */
    public void updateAdRand() {
        LogUtil.d(TAG, "INTER:adRand:1 " + String.valueOf(prefs.getAdRand()));
        if (!DateUtil.getToday().equalsIgnoreCase(prefs.getLastAdDate())) {
            LogUtil.d(TAG, "INTER:NOT TODAY: " + DateUtil.getToday() + "|" + prefs.getLastAdDate());
            adRand = 20;
        } else {
            // The 50 check comes before the 20 check, so one call moves only one step. In the
            // other order, 20 would become 50 and then 75 in a single call.
            if (adRand == 50) {
                adRand = 75;
            }
            if (adRand == 20) {
                adRand = 50;
            }
        }
        prefs.updateAdRand();
        LogUtil.d(TAG, "INTER:adRand2: " + String.valueOf(prefs.getAdRand()));
    }

    public void setDeviceOrientation(String o) {
        deviceOrientation = o;
    }

    /**
     * The favourite is stored as "device:frame", and the device is the part before the first
     * colon. Any exception, such as a null favourite, gives Unknown.
     */
    public MainActivity.DeviceType getFavoriteDevice(MainActivity.Orientation orientation) {
        MainActivity.DeviceType result;
        try {
            result = MainActivity.getDeviceType(prefs.getFavorite(orientation).split(":")[0]);
        } catch (Exception ex) {
            result = MainActivity.DeviceType.Unknown;
        }
        return result;
    }

    /**
     * Searches the frames of every device, not only the favourite device, for the first ready
     * frame whose name and orientation match the favourite. A favourite with no frame part throws
     * ArrayIndexOutOfBoundsException, which is caught, so defaultFrameDetail is returned.
     */
    public FrameDetails getFavoriteFrame(MainActivity.Orientation orientation, FrameDetails defaultFrameDetail) {
        FrameDetails result = null;
        try {
            String favoriteFrameName = prefs.getFavorite(orientation).split(":")[1];
            boolean found = false;
            for (FrameList frameList : m_deviceListAll.FrameList) {
                for (FrameDetails details : frameList.FrameDetailsList) {
                    // The orientation is compared to orientation.toString(), ignoring case, and
                    // the frame must also report isReadyToUse.
                    if (details.FrameName.equalsIgnoreCase(favoriteFrameName) && details.Orientation.equalsIgnoreCase(orientation.toString()) && details.isReadyToUse()) {
                        found = true;
                        result = details;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (!found) {
                result = defaultFrameDetail;
            }
        } catch (Exception ignored) {
            result = defaultFrameDetail;
        }
        return result;
    }

    /**
     * frame must not be null, because its FrameName is read.
     */
    public void setFavoriteDevice(MainActivity.Orientation orientation, MainActivity.DeviceType device, FrameDetails frame) {
        prefs.setFavorite(orientation, device, frame.FrameName);
    }

    /**
     * Keeps subscribed devices, in subscription order, that appear in the loaded list with at
     * least one ready frame. With autoCorrect false, any listed device with at least one frame
     * passes. Duplicates in the subscription list are kept.
     */
    public List<MainActivity.DeviceType> getSubscribedDevices(boolean autoCorrect) {
        List<MainActivity.DeviceType> result = new ArrayList<>();
        List<MainActivity.DeviceType> subs = prefs.getSubscribedDevices(autoCorrect);
        boolean isOK;
        for (MainActivity.DeviceType dt : subs) {
            isOK = false;
            for (FrameList frameList : m_deviceListAll.FrameList) {
                if (frameList.DeviceName.equalsIgnoreCase(dt.toString())) {
                    for (FrameDetails details : frameList.FrameDetailsList) {
                        if (details.isReadyToUse() || !autoCorrect) {
                            isOK = true;
                            break;
                        }
                    }
                }
            }
            if (isOK) {
                result.add(dt);
            }
        }
        return result;
    }

    /**
     * Unlike getSubscribedDevices, this follows the device list's order, requires at least one
     * valid frame in the given orientation, and matches names case-sensitively through
     * List.contains. Here autoCorrect only affects what prefs returns.
     */
    public List<MainActivity.DeviceType> getSubscribedDevicesNew(MainActivity.Orientation orientation, boolean autoCorrect) {
        List<MainActivity.DeviceType> result = new ArrayList<>();
        List<MainActivity.DeviceType> subs = prefs.getSubscribedDevices(autoCorrect);
        List<String> subsString = new ArrayList<>();
        for(MainActivity.DeviceType dt:subs){
            subsString.add(dt.toString());
        }
        for(FrameList frameList: m_deviceListAll.FrameList) {
            if(subsString.contains(frameList.DeviceName.toString())){
                List<FrameDetails> validFrames = frameList.getValidFrames(orientation);
                if(validFrames.size()!=0){
                    result.add(MainActivity.getDeviceType(frameList.DeviceName));
                }
            }
        }
        return result;
    }

    public LicenseResult getLicenseResult() {
        return m_licenseResult;
    }

    /**
     * Held only in memory, so each new process starts at DISALLOW. The licence status string, by
     * contrast, is stored in prefs.
     */
    public void setLicenseResult(LicenseResult licenseResult) {
        m_licenseResult = licenseResult;
    }

    public void setCurrentLicenseStatus(String licenseStatus) {
        prefs.setCurrentLicenseStatus(licenseStatus);
    }

    public String getCurrentLicenseStatus() {
        return prefs.getCurrentLicenseStatus();
    }

    /**
     * The keys must match those read in getAdvancedCustomizations. Only the colour string is
     * written, through the cached m_smartDeviceColorPreference; deviceColor is recomputed on read.
     */
    public void setAdvancedCustomizations(AdvancedCustomizations results) {
        // Each value is written under its own key, with no range check here.
        prefs.setAdvancedValue("ADVANCED_ROT_X", results.rotX);
        prefs.setAdvancedValue("ADVANCED_ROT_Y", results.rotY);
        prefs.setAdvancedValue("ADVANCED_ROT_Z", results.rotZ);
        prefs.setAdvancedValue("ADVANCED_ROT_D", results.rotD);
        prefs.setAdvancedValue("ADVANCED_ALPHA", results.alpha);
        prefs.setAdvancedValue("ADVANCED_ALPHA_BG", results.alphaBackground);
        prefs.setAdvancedValue("ADVANCED_SCALE", results.scale);
        prefs.setAdvancedValue("ADVANCED_LEFT_RIGHT", results.screenLeftRightPercent);
        prefs.setAdvancedValue("ADVANCED_UP_DOWN", results.screenDownUpPercent);
        prefs.setAdvancedValue("ADVANCED_SHADOW_SCALE", results.shadowScale);
        prefs.setAdvancedValue("ADVANCED_SHADOW_LEFT_RIGHT", results.shadowLeftRightPercent);
        prefs.setAdvancedValue("ADVANCED_SHADOW_UP_DOWN", results.shadowDownUpPercent);
        prefs.setAdvancedValue("ADVANCED_SHADOW_ALPHA", results.shadowAlpha);
        setSmartDeviceColorPreference(results.deviceColorString);

    }

    /**
     * Plain value holder. As a non-static inner class it needs an enclosing SessionData instance,
     * which getAdvancedCustomizations supplies.
     */
    public class AdvancedCustomizations {
        public int rotX;
        public int rotY;
        public int rotZ;
        public int rotD;
        public int alpha;
        public int alphaBackground;
        public int scale;
        public int screenLeftRightPercent;
        public int screenDownUpPercent;
        public int deviceColor;
        public String deviceColorString;
        public int shadowScale;
        public int shadowLeftRightPercent;
        public int shadowDownUpPercent;
        public int shadowAlpha;

        /**
         * Logs each field under its own short tag, one line per value.
         */
        public void dumpValues(){
            LogUtil.v("ac:rotX",String.valueOf(rotX));
            LogUtil.v("ac:rotY",String.valueOf(rotY));
            LogUtil.v("ac:rotZ",String.valueOf(rotZ));
            LogUtil.v("ac:rotD",String.valueOf(rotD));
            LogUtil.v("ac:alpha",String.valueOf(alpha));
            LogUtil.v("ac:alphaBg",String.valueOf(alphaBackground));
            LogUtil.v("ac:scale",String.valueOf(scale));
            LogUtil.v("ac:scLR",String.valueOf(screenLeftRightPercent));
            LogUtil.v("ac:scDU",String.valueOf(screenDownUpPercent));
            LogUtil.v("ac:devI",String.valueOf(deviceColor));
            LogUtil.v("ac:devS",String.valueOf(deviceColorString));
            LogUtil.v("ac:shSc",String.valueOf(shadowScale));
            LogUtil.v("ac:shLR",String.valueOf(shadowLeftRightPercent));
            LogUtil.v("ac:shUD",String.valueOf(shadowDownUpPercent));
            LogUtil.v("ac:shA",String.valueOf(shadowAlpha));
        }
    }

    /**
     * A missing key gets its default: 0 for the rotations, 100 for rotD and both scales, 255 for
     * every alpha, 50/50 for the screen position and 45/55 for the shadow offset.
     * deviceColorString is not filled and stays null.
     */
    public AdvancedCustomizations getAdvancedCustomizations() {
        AdvancedCustomizations results = new AdvancedCustomizations();
        results.rotX = prefs.getAdvancedValue("ADVANCED_ROT_X", 0);
        results.rotY = prefs.getAdvancedValue("ADVANCED_ROT_Y", 0);
        results.rotZ = prefs.getAdvancedValue("ADVANCED_ROT_Z", 0);
        results.rotD = prefs.getAdvancedValue("ADVANCED_ROT_D", 100);
        results.alpha = prefs.getAdvancedValue("ADVANCED_ALPHA", 255);
        results.alphaBackground = prefs.getAdvancedValue("ADVANCED_ALPHA_BG", 255);
        results.scale = prefs.getAdvancedValue("ADVANCED_SCALE", 100);
        results.screenLeftRightPercent = prefs.getAdvancedValue("ADVANCED_LEFT_RIGHT", 50);
        results.screenDownUpPercent = prefs.getAdvancedValue("ADVANCED_UP_DOWN", 50);
        results.shadowScale = prefs.getAdvancedValue("ADVANCED_SHADOW_SCALE", 100);
        results.shadowLeftRightPercent = prefs.getAdvancedValue("ADVANCED_SHADOW_LEFT_RIGHT", 45);
        results.shadowDownUpPercent = prefs.getAdvancedValue("ADVANCED_SHADOW_UP_DOWN", 55);
        results.shadowAlpha = prefs.getAdvancedValue("ADVANCED_SHADOW_ALPHA", 255);
        // Computed from the current smart colour preference and the current screen's palette, so
        // it reads 0 until those colours are set.
        results.deviceColor = getSmartDeviceColorPreferenceInt();
        return results;
    }

}
