/*
 * Builds a single scrolling settings screen by adding a titled category and then appending each
 * section's preference XML, so each title lands above its entries. Checkbox states are seeded from
 * the SessionData singleton, and listener objects from another package are attached. Those
 * listeners receive this activity and the MainActivity kept in SessionData, and they reach private
 * behaviour through the static bridge methods. Picking a custom image goes through an
 * ACTION_GET_CONTENT chooser. The result is resolved to a file path with a MediaStore query and
 * handed to MainActivity.saveWallpaper. Because usesSinglePaneLayout returns true, the header and
 * multi-pane paths load nothing.
 */
package com.soldalor.perfectscreenshotadfree;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.SummaryChangeListener;
import unnamed.FreeAppClickListener;
import unnamed.PaidAppClickListener;
import unnamed.ShowMessageRunnable;
import unnamed.ColorPickerDialogRunnable;
import unnamed.PreviewIconDrawable;
import unnamed.ToastRunnable;
import unnamed.CheckBoxChangeListener;
import unnamed.PickerClickListener;
import unnamed.SmartColorChangeListener;
import unnamed.IncreasedWidthChangeListener;
import unnamed.IncreasedHeightChangeListener;
import unnamed.WallpaperRatioChangeListener;
import unnamed.BlurOptionChangeListener;
import unnamed.ShareAppClickListener;

public class SettingsActivity extends PreferenceActivity {
    
    /**
     * Static bridge so code holding only an activity reference can reach the private
     * setPreviewIcon; it returns the same preference object it was given, decorated or not.
     */
    public static Preference decoratePreference(SettingsActivity activity, Preference preference) {
        return activity.setPreviewIcon(preference);
    }
    
    /**
     * Request code sent with the image chooser and compared in onActivityResult; getPickImageCode
     * returns this same value, so both sides always agree.
     */
    static int pickImageCode = 652446;
    
    /**
     * Listener that is bound to preferences and handed their current value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new SummaryChangeListener();

    /**
     * Static bridge to the private startImagePickIntent, whose result returns to this activity's
     * onActivityResult.
     */
    public static void startImagePick(SettingsActivity activity) {
        activity.startImagePickIntent();
    }
    
    /**
     * Static bridge to the private showMessage, which posts to the UI thread, so callers on any
     * thread may use it.
     */
    public static void postMessage(SettingsActivity activity, String message) {
        activity.showMessage(message);
    }
    
    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout; XLARGE is the largest size constant,
        // so the comparison holds only for extra-large screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The single-pane layout is always used.
     */
    private static boolean usesSinglePaneLayout(Context context) {
        // Because this returns true, onIsMultiPane yields false, onBuildHeaders loads no headers,
        // and setupPreferences always builds the full screen.
        return true;
    }

    /**
     * The listener is attached first, and then called once by hand with the stored string, or ""
     * when nothing is stored, so the summary shows the current value before any change.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate and after any restored state, so the preference hierarchy is built
        // once the activity is fully set up.
        setupPreferences();
    }

    private void setupPreferences() {
        if (usesSinglePaneLayout(this)) {
            // Shared state for the listeners: the session singleton and the MainActivity it holds.
            SessionData sd = SessionData.getInstance();
            final MainActivity main = SessionData.getMainActivity();
            // One checkbox listener instance is attached to all six checkboxes below, and one
            // picker listener to both picker entries; each callback receives the preference that
            // fired.
            final CheckBoxChangeListener checkBoxListener = new CheckBoxChangeListener(this, sd, main);
            final PickerClickListener pickerListener = new PickerClickListener(this, main);

            // The root XML goes first; every later addPreferencesFromResource appends to the same
            // screen, so the order of the calls fixes the on-screen order.
            addPreferencesFromResource(R.xml.settings_root);

            //
            //  Fast display options
            //
            PreferenceCategory fastOptions = new PreferenceCategory(this);
            fastOptions.setTitle(R.string.settings_fast_options);
            getPreferenceScreen().addPreference(fastOptions);
            addPreferencesFromResource(R.xml.settings_fast_options);
            
            // Each key must be defined in the XML loaded just above: findPreference returns null
            // otherwise, and the call that follows throws. Checked states come from SessionData
            // rather than the stored preference value.
            CheckBoxPreference prefGlareCB = (CheckBoxPreference)findPreference("use_glare");
            prefGlareCB.setChecked(sd.getUseGlare());
            prefGlareCB.setOnPreferenceChangeListener(checkBoxListener);

            CheckBoxPreference prefShadowCB = (CheckBoxPreference)findPreference("use_shadow");
            prefShadowCB.setChecked(sd.getUseShadow());
            prefShadowCB.setOnPreferenceChangeListener(checkBoxListener);

            CheckBoxPreference prefDropShadowCB = (CheckBoxPreference)findPreference("use_drop_shadow");
            prefDropShadowCB.setChecked(sd.getUseDropShadow());
            prefDropShadowCB.setOnPreferenceChangeListener(checkBoxListener);

            final CheckBoxPreference prefUseHighResCB = (CheckBoxPreference)findPreference("use_high_res");
            // The high-res box is checked only when the memory mode is High; any other mode shows
            // it unchecked.
            boolean useHighRes = (sd.getMemMode() == SessionData.memMode.High);
            prefUseHighResCB.setChecked(useHighRes);
            prefUseHighResCB.setOnPreferenceChangeListener(checkBoxListener);

            //
            //  Overlay options
            //
            PreferenceCategory overlayOptions = new PreferenceCategory(this);
            overlayOptions.setTitle(R.string.settings_overlay_options);
            getPreferenceScreen().addPreference(overlayOptions);
            addPreferencesFromResource(R.xml.settings_overlay_options);

            Preference smartColor = findPreference("pick_smart_color_type");
            // The summary is set once here from the session's current choice; later updates are
            // left to SmartColorChangeListener.
            smartColor.setSummary(SessionData.getSmartColorDisplayText(sd.getSmartColorPreference()));
            smartColor.setOnPreferenceChangeListener(new SmartColorChangeListener(this, sd, main));

            Preference colorPicker = findPreference("launch_color_picker");
            // Gives the colour picker entry the preview icon, unless the large resource flag is
            // set.
            setPreviewIcon(colorPicker);
            colorPicker.setOnPreferenceClickListener(pickerListener);

            // The width and height listeners receive the activity and main, but not the session
            // object.
            findPreference("increased_width").setOnPreferenceChangeListener(new IncreasedWidthChangeListener(this, main));
            findPreference("increased_height").setOnPreferenceChangeListener(new IncreasedHeightChangeListener(this, main));

            //
            //  Color overlay options
            //
            PreferenceCategory colorOverlayOptions = new PreferenceCategory(this);
            colorOverlayOptions.setTitle(R.string.settings_color_overlay_options);
            getPreferenceScreen().addPreference(colorOverlayOptions);
            addPreferencesFromResource(R.xml.settings_color_overlay_options);

            // The custom image entry shares the preview icon logic and the picker listener with
            // the colour picker.
            Preference imagePicker = findPreference("launch_custom_image_picker");
            setPreviewIcon(imagePicker);
            imagePicker.setOnPreferenceClickListener(pickerListener);

            CheckBoxPreference useImageCB = (CheckBoxPreference) findPreference("use_custom_image");
            useImageCB.setChecked(sd.getUseCustomImage());
            useImageCB.setOnPreferenceChangeListener(checkBoxListener);

            findPreference("frame_wallpaper_ratio").setOnPreferenceChangeListener(new WallpaperRatioChangeListener(this, main));

            //
            //  Blur options
            //
            Preference blurPicker = findPreference("pick_blur_option");
            blurPicker.setSummary(sd.getBlurText());
            blurPicker.setOnPreferenceChangeListener(new BlurOptionChangeListener(this, sd, main));

            //
            //  Notification options
            //
            PreferenceCategory notificationOptions = new PreferenceCategory(this);
            notificationOptions.setTitle(R.string.settings_notifications);
            getPreferenceScreen().addPreference(notificationOptions);
            addPreferencesFromResource(R.xml.settings_notifications);

            CheckBoxPreference prefNewDevicesCB = (CheckBoxPreference)findPreference("notify_new_devices");
            prefNewDevicesCB.setChecked(sd.getNotifyNewDevices());
            prefNewDevicesCB.setOnPreferenceChangeListener(checkBoxListener);

            //
            //  Other options
            //
            PreferenceCategory otherOptions = new PreferenceCategory(this);
            otherOptions.setTitle(R.string.settings_misc_options);
            getPreferenceScreen().addPreference(otherOptions);
            addPreferencesFromResource(R.xml.settings_misc_options);

            Preference sharePref = findPreference("pref_share_app");
            sharePref.setOnPreferenceClickListener(new ShareAppClickListener(this));

            // The about entry's summary shows the version string from MainActivity.
            findPreference("pref_about_app").setSummary(MainActivity.getAppVersionStatic());

            PreferenceCategory proOptions = new PreferenceCategory(this);
            proOptions.setTitle(R.string.settings_pro_options);
            getPreferenceScreen().addPreference(proOptions);
            addPreferencesFromResource(R.xml.settings_pro_options);

            // The free and paid entries each get their own click listener, built with this
            // activity only.
            Preference freePref = findPreference("pref_free_app");
            freePref.setOnPreferenceClickListener(new FreeAppClickListener(this));

            Preference paidPref = findPreference("pref_paid_app");
            paidPref.setOnPreferenceClickListener(new PaidAppClickListener(this));

        }
    }

    private void showMessage(final String message) {
        // Wraps the message in a runnable and runs it on the UI thread.
        runOnUiThread(new ShowMessageRunnable(this, message));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Multi-pane needs an extra-large screen and no single-pane layout; with
        // usesSinglePaneLayout fixed at true, this is always false.
        return (isLargeScreen(this) && !usesSinglePaneLayout(this));
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers load only when single-pane is off, so target stays empty here.
        if (!usesSinglePaneLayout(this)) {
            loadHeadersFromResource(R.xml.activity_settings_headers, target);
        }
    }

    public void showColorPickerDialog() {
        // Posts the dialog creation to the UI thread, so listeners may call this from any thread.
        runOnUiThread(new ColorPickerDialogRunnable(this));
    }

    public void shareApp() {
        // ACTION_SEND with text/plain, wrapped in a chooser, so the user picks the target app on
        // each share.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "I'm using #perfectScreenShot. You should check it out!");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.perfectscreenshotadfree");
        startActivity(Intent.createChooser(intent, "Share Perfect Screen Shot"));
    }

    private Preference setPreviewIcon(final Preference preference) {

        // Anti-aliased paint handed to the drawable that renders the preview icon.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        final PreviewIconDrawable icon = new PreviewIconDrawable(this, p);
        // R.bool.large can differ by resource configuration; when it is true the icon is not set,
        // and the preference keeps whatever icon its XML gave.
        boolean isLarge = this.getResources().getBoolean(R.bool.large);
        if (!isLarge) {
            preference.setIcon(icon);
        }

        return preference;
    }

    public int getPickImageCode() {
        return pickImageCode;
    }

    private void startImagePickIntent() {
        LogUtil.v("PSSU:SettingsActivity", "startImagePickIntent");
        Intent chooserIntent;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        chooserIntent = Intent.createChooser(intent, "Select Screen Shot");
        startActivityForResult(chooserIntent, getPickImageCode());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Logs the request code so that stray results can be told apart.
        LogUtil.v("PSSU:SettingsActivity", "onActivityResult: " + String.valueOf(requestCode));

        try {
            // Only the request code and a non-null data URI gate processing; any result code whose
            // intent carries data is handled.
            if ((requestCode == pickImageCode)
                    && (intent != null)
                    && (intent.getData() != null)) {

                // parseUris always returns a one-element list, so get(0) is present.
                List<Uri> imageUri = this.parseUris(intent);
                Uri mediaPath = imageUri.get(0);

                // Example: a last segment of "image:42" gives id "42", and a plain "42" stays
                // "42". A segment of "image:" splits to one element, so s[1] throws and lands in
                // the first catch.
                String last_segment = mediaPath.getLastPathSegment();
                String id = "";
                //  Document ids have the form "type:id"
                if (last_segment.contains(":")) {
                    String[] s = last_segment.split(":");

                    id = s[1];
                } else {
                    id = last_segment;
                }

                // DATA is the file-path column; the id fills the ? placeholder in the _ID
                // selection below.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                String[] selectionArgs = {id};

                // A media store URI is looked up by the row whose _ID equals the parsed id; any
                // other provider's URI is asked for its own DATA. managedQuery ties the cursor to
                // this activity's lifecycle, so it is not closed here. With no matching row,
                // picturePath stays "" and the else branch below only logs.
                Cursor cursor = MainActivity.isMediaStoreUri(mediaPath)
                        ? managedQuery(this.getMediaStoreUri(), filePathColumn, MediaStore.Images.Media._ID + "=?", selectionArgs, null)
                        : managedQuery(mediaPath, filePathColumn, null, null, null);
                int columnIndex = -1;
                String picturePath = "";
                // Only the first row is read; an empty cursor leaves columnIndex at -1 and
                // picturePath empty.
                if (cursor.moveToFirst()) {
                    columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                }

                if (!picturePath.isEmpty()) {
                    SessionData sd = SessionData.getInstance();
                    MainActivity main = SessionData.getMainActivity();
                    // A new session token is generated only when saveWallpaper reports success; a
                    // failed save changes nothing here.
                    if (main.saveWallpaper(picturePath)) {
                        sd.generateSessionToken();
                    }
                } else {
                    LogUtil.d("PSSU:SettingsActivity", "SELECTED IMAGE PATH==NULL");
                }
            }
        }catch (ArrayIndexOutOfBoundsException ex) {
            // Out-of-range indexes, for example from the split above, are logged with their stack
            // trace through LogUtil.e, and the user sees a long toast.
            String errorText = ("ERROR: " + ex.getMessage() + "\n\n" + LogUtil.e("PSSU:SettingsActivity", ex.getMessage(), ex.getStackTrace()));
            sendLongToast(getResources().getString(R.string.message_error_message_sent));
        } catch (Exception ex) {
            //  Catch any exceptions
            String errorText = ("ERROR: " + ex.getMessage() + "\n\n" + LogUtil.e("PSSU:SettingsActivity", ex.getMessage(), ex.getStackTrace()));
            // Any other failure, such as a null cursor or path, gets the same log-and-toast
            // treatment, so the activity does not crash.
            sendLongToast(getResources().getString(R.string.message_error_message_sent));
        }
        // Reached on every path, because both catch blocks swallow their exception.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Precondition: intent.getData() is non-null, which the caller checks. The list always holds
     * exactly that one URI.
     */
    private List<Uri> parseUris(Intent intent) {
        LogUtil.v("PSSU:SettingsActivity", "parseUri");
        ArrayList<Uri> parsedUris = new ArrayList<Uri>();

        Uri selectedImageUri = intent.getData();
        LogUtil.d("PSSU:SettingsActivity", "getLastPathSegment:" + selectedImageUri.getLastPathSegment());
        // Logging only; it prints the array returned by split, not its elements.
        LogUtil.d("PSSU:SettingsActivity", "getLastPathSegment.split():" + selectedImageUri.getLastPathSegment().split(":"));
        parsedUris.add(selectedImageUri);
        return parsedUris;
    }

    private Uri getMediaStoreUri() {
        Uri result;
        // Only the exact mounted state, compared without case, selects external storage; any other
        // state, including mounted read-only, falls back to the internal images URI.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            result= MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        else {
            result= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return result;
    }

    /**
     * Sends a {@link android.widget.Toast#LENGTH_SHORT} toast notification.
     *
     */
    public void sendShortToast(String body) {
        // Convenience wrapper for a short toast.
        showToast(Toast.LENGTH_SHORT, body);
    }

    /**
     * Sends a {@link android.widget.Toast#LENGTH_LONG} toast notification.
     *
     */
    public void sendLongToast(String body) {
        // Convenience wrapper for a long toast, used by the error paths in onActivityResult.
        showToast(Toast.LENGTH_LONG, body);
    }

    /**
     * Sends a toast notification on the UI thread.
     *
     * @param length toast duration
     */
    private void showToast(final int length, final String body) {
        // The toast is built on the UI thread, so background callers can use these helpers.
        runOnUiThread(new ToastRunnable(this, body, length));
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates its own XML and then binds summaries for two keys that must exist in it.
            addPreferencesFromResource(R.xml.activity_settings_general);

            // Bind the summaries of these preferences to their values.
            bindSummary(findPreference("example_text"));
            bindSummary(findPreference("example_list"));
        }
    }

    /**
     * This fragment shows notification preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses the same notification XML as the main screen's notification section; the
            // ringtone key must be defined there.
            addPreferencesFromResource(R.xml.settings_notifications);

            bindSummary(findPreference("notifications_new_message_ringtone"));
        }
    }

    /**
     * This fragment shows data and sync preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates the data sync XML and binds the sync_frequency summary through the shared
            // listener.
            addPreferencesFromResource(R.xml.activity_settings_data_sync);
            bindSummary(findPreference("sync_frequency"));
        }
    }

}
