/*
 * Reads and writes the app's settings in the default SharedPreferences file, one getter and setter
 * pair per key. Getters supply a fixed default when a key is absent. Each instance takes one
 * Editor in its constructor and reuses it, and every setter calls apply after its put or remove. A
 * few methods build on the stored values: getBackgroundPreference ranks the background settings,
 * the selected-device methods go through getSubscribedDevices, and the ad counter resets itself
 * when the stored ad date is not today.
 */
package com.soldalor.pss_common_library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.perfectscreenshotadfree.MainActivity.DeviceType;
import com.soldalor.perfectscreenshotadfree.MainActivity.Orientation;
import com.soldalor.pss_common_library.SessionData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.soldalor.perfectscreenshotadfree.MainActivity.getDeviceType;

public class PreferencesUtil {
    private final static String SMART_COLOR_PREFERENCE = "SMART_COLOR_PREFERENCE";
    static final String SMART_DEVICE_COLOR_PREFERENCE = "SMART_DEVICE_COLOR_PREFERENCE";
    private final static String BACKGROUND_BLUR = "BACKGROUND_BLUR";
    private final static String SHOW_ALL = "SHOW_ALL";
    private final static String NOTIFY_NEW_DEVICES = "NOTIFY_NEW_DEVICES";
    private final static String USE_CUSTOM_COLOR = "USE_CUSTOM_COLOR";
    private final static String CUSTOM_BACKGROUND_COLOR = "CUSTOM_BACKGROUND_COLOR";
    private final static String USE_GLARE = "USE_GLARE";
    private final static String USE_SHADOW = "USE_SHADOW";
    private final static String USE_DROP_SHADOW = "USE_DROP_SHADOW";
    private final static String SELECTED_DEVICES = "SELECTED_DEVICES";
    private final static String SCREEN_SHOT_LOADED = "SCREEN_SHOT_LOADED";
    private final static String NEEDS_CLEANUP = "NEEDS_CLEANUP";
    private final static String USE_CUSTOM_IMAGE = "USE_CUSTOM_IMAGE";
    private final static String FAVORITE_PORT = "FAVORITE_PORT";
    private final static String FAVORITE_LAND = "FAVORITE_LAND";
    private final static String USE_SOLDALOR_COM = "USE_EXAMPLE_HOST";
    private final static String DEBUG_MODE = "DEBUG_MODE";
    private final static String INCREASED_WIDTH = "INCREASED_WIDTH";
    private final static String INCREASED_HEIGHT = "INCREASED_HEIGHT";
    private final static String IMAGE_BACKGROUND_RATIO = "IMAGE_BACKGROUND_RATIO";
    private final static String AD_RAND = "AD_RAND";
    private final static String LAST_AD_DATE = "LAST_AD_DATE";
    private final static String LICENSE_STATUS = "LICENSE_STATUS";
    private final static String SKEW_INDICATOR = "SKEW_INDICATOR";
    private final static String IS_LOW_RAM_DEVICE = "IS_LOW_RAM_DEVICE";
    private final static String SHOW_INTERSTITIAL = "SHOW_INTERSTITIAL";
    public final static String ADVANCED_ALPHA = "ADVANCED_ALPHA";
    public final static String ADVANCED_ALPHA_BG = "ADVANCED_ALPHA_BG";
    public final static String ADVANCED_SCALE = "ADVANCED_SCALE";
    public final static String ADVANCED_ROT_D = "ADVANCED_ROT_D";
    public final static String ADVANCED_ROT_X = "ADVANCED_ROT_X";
    public final static String ADVANCED_ROT_Y = "ADVANCED_ROT_Y";
    public final static String ADVANCED_ROT_Z = "ADVANCED_ROT_Z";
    public final static String ADVANCED_UP_DOWN = "ADVANCED_UP_DOWN";
    public final static String ADVANCED_LEFT_RIGHT = "ADVANCED_LEFT_RIGHT";
    public final static String ADVANCED_SHADOW_UP_DOWN = "ADVANCED_SHADOW_UP_DOWN";
    public final static String ADVANCED_SHADOW_LEFT_RIGHT = "ADVANCED_SHADOW_LEFT_RIGHT";
    public final static String ADVANCED_SHADOW_SCALE = "ADVANCED_SHADOW_SCALE";
    public final static String ADVANCED_SHADOW_ALPHA = "ADVANCED_SHADOW_ALPHA";
    /**
     * Instance-level tag passed to LogUtil by every logging call in this class.
     */
    String TAG = "PSSU:PreferencesUtil";
    Context cxt;
    SharedPreferences myPreferences;
    /**
     * Shared by all setters on this instance; each change takes effect only once apply is called
     * on it.
     */
    SharedPreferences.Editor editor;
    private String FAVORITE = "FAVORITE";
    private String DEFAULT_MODE = "DEFAULT_MODE";

    /**
     * Closes off construction without a Context; without one, myPreferences and editor would stay
     * null.
     */
    @SuppressWarnings("unused")
    private PreferencesUtil() {

    }

    public PreferencesUtil(Context _cxt) {
        cxt = _cxt;
        myPreferences = PreferenceManager.getDefaultSharedPreferences(cxt);
        editor = myPreferences.edit();
    }


    public boolean getUseGlare() {
        return myPreferences.getBoolean(USE_GLARE, false);
    }

    public void setUseGlare(boolean value) {
        editor.putBoolean(USE_GLARE, value);
        editor.apply();
    }

    public boolean getUseShadow() {
        return myPreferences.getBoolean(USE_SHADOW, false);
    }

    public void setUseShadow(boolean value) {
        editor.putBoolean(USE_SHADOW, value);
        editor.apply();
    }

    public boolean getUseDropShadow() {
        return myPreferences.getBoolean(USE_DROP_SHADOW, false);
    }

    public void setUseDropShadow(boolean value) {
        editor.putBoolean(USE_DROP_SHADOW, value);
        editor.apply();
    }

    /**
     * Returns the "device:frame" string written by setFavorite, or ":-1" when none is saved for
     * that orientation.
     */
    public String getFavorite(MainActivity.Orientation orientation) {
        if (orientation == Orientation.PORTRAIT)
            return myPreferences.getString(FAVORITE_PORT, ":-1");
        else
            return myPreferences.getString(FAVORITE_LAND, ":-1");
    }

    /**
     * Portrait goes under its own key and every other orientation under the landscape key, as
     * device.toString() + ":" + frame.
     */
    public void setFavorite(MainActivity.Orientation orientation, MainActivity.DeviceType device, String frame) {
        if (orientation == Orientation.PORTRAIT)
            editor.putString(FAVORITE_PORT, device.toString() + ":" + frame);
        else
            editor.putString(FAVORITE_LAND, device.toString() + ":" + frame);
        editor.apply();
    }

    public void setScreenShotLoaded(boolean screenShotLoaded) {
        editor.putBoolean(SCREEN_SHOT_LOADED, screenShotLoaded);
        editor.apply();
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public boolean getScreenShotLoaded() {
        return myPreferences.getBoolean(SCREEN_SHOT_LOADED, true);
    }

    public boolean getDebugMode() {
        return myPreferences.getBoolean(DEBUG_MODE, false);
    }

    public void setDebugMode(boolean debugMode) {
        editor.putBoolean(DEBUG_MODE, debugMode);
        editor.apply();
    }

    public void setIsLowRamDevice(boolean lowRamDevice) {
        editor.putBoolean(IS_LOW_RAM_DEVICE, lowRamDevice);
        editor.apply();
    }

    /**
     * Defaults to true until setIsLowRamDevice stores a value.
     */
    public boolean getIsLowRamDevice() {
        return myPreferences.getBoolean(IS_LOW_RAM_DEVICE, true);
    }

    /**
     * Reports true until clearCleanUp has been called once, because the key is only ever set to
     * false.
     */
    public boolean needsCleanUp() {
        return myPreferences.getBoolean(NEEDS_CLEANUP, true);
    }

    public void clearCleanUp() {
        editor.putBoolean(NEEDS_CLEANUP, false);
        editor.apply();
    }

    /**
     * Priority is custom image, then custom colour, then smart colour. A smart value that matches
     * none of the six names, such as the default "SMART_COLOR_OFF", leaves NONE. customColor is
     * filled in every case, even when it is not the chosen option.
     */
    public BackgroundPreference getBackgroundPreference() {
        BackgroundPreference backgroundColor = new BackgroundPreference();
        backgroundColor.customColor = getCustomBackgroundColor();

        String smartColorPreference = getSmartColorPreference();

        // Figure out what preferences we have set.
        backgroundColor.backgroundPreference = BackgroundOptions.NONE;
        if (getUseCustomImage()) {
            backgroundColor.backgroundPreference = BackgroundOptions.IMAGE;
        } else if (getUseCustomBackgroundColor()) {
            backgroundColor.backgroundPreference = BackgroundOptions.CUSTOM_COLOR;
        } else {

            // Can just do all these because they get overwritten, so only one will really set.
            if (smartColorPreference.equalsIgnoreCase("SMART_COLOR_VIBRANT")) {
                backgroundColor.backgroundPreference = BackgroundOptions.VIBRANT;
            }
            if (smartColorPreference.equalsIgnoreCase("SMART_COLOR_VIBRANT_LIGHT")) {
                backgroundColor.backgroundPreference = BackgroundOptions.VIBRANT_LIGHT;
            }
            if (smartColorPreference.equalsIgnoreCase("SMART_COLOR_VIBRANT_DARK")) {
                backgroundColor.backgroundPreference = BackgroundOptions.VIBRANT_DARK;
            }
            if (smartColorPreference.equalsIgnoreCase("SMART_COLOR_MUTED")) {
                backgroundColor.backgroundPreference = BackgroundOptions.MUTED;
            }
            if (smartColorPreference.equalsIgnoreCase("SMART_COLOR_MUTED_LIGHT")) {
                backgroundColor.backgroundPreference = BackgroundOptions.MUTED_LIGHT;
            }
            if (smartColorPreference.equalsIgnoreCase("SMART_COLOR_MUTED_DARK")) {
                backgroundColor.backgroundPreference = BackgroundOptions.MUTED_DARK;
            }
        }

        return backgroundColor;
    }

    public String getSmartColorPreference() {
        return myPreferences.getString(SMART_COLOR_PREFERENCE, "SMART_COLOR_OFF");
    }

    public void setSmartColorPreference(String value) {
        editor.putString(SMART_COLOR_PREFERENCE, value);
        editor.apply();
    }

    public String getSmartDeviceColorPreference() {
        return myPreferences.getString(SMART_DEVICE_COLOR_PREFERENCE, "SMART_COLOR_WHITE");
    }

    public void setSmartDeviceColorPreference(String value) {
        editor.putString(SMART_DEVICE_COLOR_PREFERENCE, value);
        editor.apply();
    }

    public int getBackgroundBlur() {
        return myPreferences.getInt(BACKGROUND_BLUR, 0);
    }

    public void setBackgroundBlur(int value) {
        editor.putInt(BACKGROUND_BLUR, value);
        editor.apply();
    }

    public boolean getUseCustomBackgroundColor() {
        return myPreferences.getBoolean(USE_CUSTOM_COLOR, false);
    }

    public void setUseCustomBackgroundColor(boolean value) {
        editor.putBoolean(USE_CUSTOM_COLOR, value);
        editor.apply();
    }

    public boolean getUseCustomImage() {
        return myPreferences.getBoolean(USE_CUSTOM_IMAGE, false);
    }

    public void setUseCustomImage(boolean value) {
        editor.putBoolean(USE_CUSTOM_IMAGE, value);
        editor.apply();
    }

    public boolean getNotifyNewDevices() {
        return myPreferences.getBoolean(NOTIFY_NEW_DEVICES, false);
    }

    public void setNotifyNewDevices(boolean value) {
        editor.putBoolean(NOTIFY_NEW_DEVICES, value);
        editor.apply();
    }

    /**
     * Any stored mode other than "LOW" (case-insensitive) counts as hi-res. Because the default is
     * "LOW", a fresh install reads false.
     */
    public boolean getUseHiRes() {
        return !(getDefaultMode().equalsIgnoreCase("LOW"));
    }

    public void setUseHiRes(boolean value) {
        if (value) {
            setDefaultMode("HIGH");
        } else {
            setDefaultMode("LOW");
        }
    }

    /**
     * After removal, getCustomBackgroundColor falls back to its built-in default.
     */
    public void clearBackgroundColor() {
        editor.remove(CUSTOM_BACKGROUND_COLOR);
        editor.apply();
    }

    public int getCustomBackgroundColor() {
        return myPreferences.getInt(CUSTOM_BACKGROUND_COLOR, -12749216);
    }

    public void setCustomBackgroundColor(int value) {
        editor.putInt(CUSTOM_BACKGROUND_COLOR, value);
        editor.apply();
    }

    public void setshowAll(boolean value) {
        editor.putBoolean(SHOW_ALL, value);
        editor.apply();
    }

    public boolean getShowAll() {
        return myPreferences.getBoolean(SHOW_ALL, false);
    }

    /**
     * The verbose log reads a different key from the one returned, and LogUtil.v prints nothing
     * unless forced.
     */
    public String getDefaultMode() {
        LogUtil.v(TAG, "getDefaultMode: " + myPreferences.getString(FAVORITE, "LOW"));
        return myPreferences.getString(DEFAULT_MODE, "LOW");
    }

    public void setDefaultMode(String mode) {
        LogUtil.v(TAG, "setDefaultMode: " + mode);
        editor.putString(DEFAULT_MODE, mode);
        editor.apply();
    }

    /**
     * Each entry goes through LogUtil.d, so output depends on LogUtil's tag filter. Values are
     * printed via toString.
     */
    public void dumpAllPreferences() {
        LogUtil.i(TAG, "dumpAllPreferences");
        Map<String, ?> prefsMap = myPreferences.getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            LogUtil.d(TAG, entry.getKey() + ":" + entry.getValue().toString());
        }
    }

    /**
     * Dumps before clearing so the old values can still be logged. clear then drops every key in
     * the default preferences file, not only the keys declared here.
     */
    public void purgeAllPreferences() {
        dumpAllPreferences();
        LogUtil.i(TAG, "purgeAllPreferences");

        editor.clear();

        editor.apply();
    }

    /**
     * Reads without autoCorrect so devices whose JSON file is missing survive the rewrite.
     * List.remove drops only the first match. If the list becomes empty, an empty set is saved.
     */
    public void removeSelectedDevice(DeviceType dt) {
        List<DeviceType> selected = getSubscribedDevices(false);
        selected.remove(dt);

        List<String> values = new ArrayList<>();
        for (DeviceType dev : selected) {
            values.add(dev.toString());
        }
        setSelectedDevices(values);
    }

    /**
     * The new device may already be in the list. setSelectedDevices saves into a HashSet, so a
     * duplicate collapses to one entry.
     */
    public void addSelectedDevice(DeviceType dt) {
        List<DeviceType> selected = getSubscribedDevices(false);
        selected.add(dt);

        List<String> values = new ArrayList<>();
        for (DeviceType dev : selected) {
            values.add(dev.toString());
        }
        if (values.size() > 0) {
            setSelectedDevices(values);
        }
    }

    /**
     * Stored names are sorted, mapped to DeviceType, and any that map to Unknown are dropped. For
     * example, {"B","A"} is read in the order A, B.
     */
    public List<DeviceType> getSubscribedDevices(boolean autoCorrect) {
        LogUtil.v(TAG, "getSubscribedDevices");
        List<DeviceType> selectedDevices = new ArrayList<>();
        Set<String> values;
        values = myPreferences.getStringSet(SELECTED_DEVICES, new HashSet<String>());

        // Putting the strings in TreeSet will sort them in alphabetical order.
        TreeSet<String> sorted = new TreeSet<>();
        for (String value : values) sorted.add(value);
        values = sorted;

        // Check if strings corresponds to a DeviceType in our enum
        for (String value : values) {
            DeviceType dt = getDeviceType(value);
            if (dt != DeviceType.Unknown) {

                // With autoCorrect, an empty read result for "<device>.json" drops that device.
                // Without it, the file contents are not used.
                String json = FileUtil.readTextFile(dt.toString() + ".json");

                // If we don't have the file for this device AND we are auto-correcting, skip it
                if (json.isEmpty() && autoCorrect) {
                    // json file for this device is missing
                    continue;
                }

                selectedDevices.add(dt);
            }
        }

        // If there are no devices selected, default to Generic Device so that the user has at least one device.
        if (autoCorrect) {
            // Only with autoCorrect does an empty result become a list holding Generic alone.
            if (selectedDevices.size() == 0) {
                selectedDevices.add(DeviceType.Generic);
            }
        }
        return selectedDevices;
    }

    /**
     * Only names that getDeviceType maps to a known type are saved. Order and duplicates are lost
     * in the set.
     */
    public void setSelectedDevices(List<String> values) {
        LogUtil.v(TAG, "setSelectedDevices");
        // MUST SAVE A NEW SET
        Set<String> selectedDevices = new HashSet<>();

        // Check if string corresponds to a DeviceType in our enum
        for (String value : values) {
            DeviceType dt = getDeviceType(value);
            if (dt != DeviceType.Unknown) {
                selectedDevices.add(value);
            }
        }

        editor.putStringSet(SELECTED_DEVICES, selectedDevices);
        editor.apply();
    }

    /**
     * Afterwards getFavorite returns ":-1" for both orientations.
     */
    public void purgeFavorite() {
        editor.remove(FAVORITE_PORT);
        editor.remove(FAVORITE_LAND);
        editor.apply();
    }

    public void clearSelectedDevices() {
        editor.remove(SELECTED_DEVICES);
        editor.apply();
    }

    /**
     * Defaults to true; the stored key name differs from the constant's name.
     */
    public boolean getUseSoldaLorCom() {
        return myPreferences.getBoolean(USE_SOLDALOR_COM, true);
    }

    public void setUseSoldaLorCom(boolean value) {
        editor.putBoolean(USE_SOLDALOR_COM, value);
        editor.apply();
    }

    public int getIncreasedWidth() {
        return myPreferences.getInt(INCREASED_WIDTH, 0);
    }

    public void setIncreasedWidth(int value) {
        editor.putInt(INCREASED_WIDTH, value);
        editor.apply();
    }

    public int getIncreasedHeight() {
        return myPreferences.getInt(INCREASED_HEIGHT, 0);
    }

    public void setIncreasedHeight(int value) {
        editor.putInt(INCREASED_HEIGHT, value);
        editor.apply();
    }

    /**
     * Defaults to 100 when unset.
     */
    public int getBackgroundImageRatio() {
        return myPreferences.getInt(IMAGE_BACKGROUND_RATIO, 100);
    }

    public void setBackgroundImageRatio(int value) {
        editor.putInt(IMAGE_BACKGROUND_RATIO, value);
        editor.apply();
    }

    public boolean getForceInterstitial() {
        return myPreferences.getBoolean(SHOW_INTERSTITIAL, false);
    }

    public void setForceInterstitial(boolean value) {
        editor.putBoolean(SHOW_INTERSTITIAL, value);
        editor.apply();
    }

    public String getLastAdDate() {
        return myPreferences.getString(LAST_AD_DATE, "");
    }

    public void setLastAdDate(String date) {
        editor.putString(LAST_AD_DATE, date);
        editor.apply();
    }

    /**
     * When the stored ad date is not today, the counter is reset to 10 before it is read. With a
     * fresh install the date is "", so the first call always resets.
     */
    public int getAdRand() {
        if (!DateUtil.getToday().equalsIgnoreCase(getLastAdDate())) {
            editor.putInt(AD_RAND, 10);
            editor.apply();
        }

        return myPreferences.getInt(AD_RAND, 10);
    }

    /**
     * Steps the counter 10 to 25 to 50 within one day. Any other value, including 50, stays as it
     * is. Both tests read the local adRand, so one call moves at most one step. On a new day it
     * resets to 10 instead. The date itself is only changed through setLastAdDate.
     */
    public void updateAdRand() {

        if (!DateUtil.getToday().equalsIgnoreCase(getLastAdDate())) {

            editor.putInt(AD_RAND, 10);
            editor.apply();
            return;
        }

        int adRand = myPreferences.getInt(AD_RAND, 10);

        if (adRand == 25) {
            editor.putInt(AD_RAND, 50);
            editor.apply();

        }
        if (adRand == 10) {
            editor.putInt(AD_RAND, 25);
            editor.apply();

        }

    }

    public String getCurrentLicenseStatus() {
        return myPreferences.getString(LICENSE_STATUS, "");
    }

    public void setCurrentLicenseStatus(String signature) {
        editor.putString(LICENSE_STATUS, signature);
        editor.apply();

    }

    /**
     * Only a stored "FLAT" (any case) or a missing key gives FLAT; every other stored string reads
     * as RIGHT.
     */
    public SessionData.Skew getSkewIndicator() {
        return (myPreferences.getString(SKEW_INDICATOR, "FLAT")).equalsIgnoreCase("FLAT") ? SessionData.Skew.FLAT : SessionData.Skew.RIGHT;
    }

    /**
     * A skew that is neither FLAT nor RIGHT writes nothing, and apply then leaves the stored value
     * unchanged.
     */
    public void setSkewIndicator(SessionData.Skew skew) {
        if (skew == SessionData.Skew.FLAT) {
            editor.putString(SKEW_INDICATOR, "FLAT");
        }
        if (skew == SessionData.Skew.RIGHT) {
            editor.putString(SKEW_INDICATOR, "RIGHT");
        }

        editor.apply();
    }

    /**
     * The key is stored exactly as passed; the public ADVANCED_* constants above are the names
     * declared for it. The caller supplies the default when reading it back.
     */
    public void setAdvancedValue(String key, int value) {
        editor.putInt(key, value);
        editor.apply();

    }

    public int getAdvancedValue(String key, int defaultValue) {
        return myPreferences.getInt(key, defaultValue);
    }

    /**
     * NONE is the fallback that getBackgroundPreference keeps when no other option matches.
     */
    public enum BackgroundOptions {
        NONE, CUSTOM_COLOR, VIBRANT, VIBRANT_LIGHT, VIBRANT_DARK, MUTED, MUTED_LIGHT, MUTED_DARK, IMAGE
    }

    /**
     * Non-static inner class, so each instance is tied to a PreferencesUtil;
     * getBackgroundPreference creates and fills it.
     */
    public class BackgroundPreference {
        public BackgroundOptions backgroundPreference;
        int customColor;
    }
}
