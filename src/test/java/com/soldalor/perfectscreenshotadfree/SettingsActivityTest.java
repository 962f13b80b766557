/*
 * Robolectric tests for SettingsActivity. setUp fixes the main screen's sample, waits for its
 * render, opens settings from the menu, pauses the main screen and builds SettingsActivity. The
 * change and click methods drive preference listeners directly, and renderAgain goes back to the
 * main screen for a fresh render, then returns to settings. Tests check SessionData, preference
 * summaries, saved files and render pixels.
 */
package com.soldalor.perfectscreenshotadfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.utils.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.soldalor.perfectscreenshotadfree.AppTestSupport.shownBitmap;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The colour of the fixed sample at (60, 150) of the render.
     */
    private static final int SAMPLE = Color.parseColor("#1E88E5");
    @Rule
    public final AppTestSupport.AppRule app = new AppTestSupport.AppRule();
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settingsController;
    private SettingsActivity settings;
    /**
     * Kept so renderAgain can wait for a different bitmap object.
     */
    private Bitmap lastRender;

    @Before
    public void setUp() {
        // Fixes the sample resource by reflection; the pixel checks and the Palette colour below
        // depend on this one sample.
        AppTestSupport.set(MainActivity.class, "randomSampleResId", R.drawable.pss_sample1_a);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the first render", () -> render() != null);
        lastRender = render();
        main.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        // Robolectric only records the started intent, so the test checks it and then builds
        // SettingsActivity itself.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause();
        settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = settingsController.get();
    }

    private Bitmap render() {
        return shownBitmap((ImageView) main.get().findViewById(R.id.ivFramedScreenshot));
    }

    /**
     * What a tap on the preference or an entered value does: the listener decides, then the value
     * is kept.
     */
    private boolean change(String key, Object value) {
        Preference preference = settings.findPreference(key);
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (accepted && preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked((Boolean) value);
        } else if (accepted && preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else if (accepted && preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText((String) value);
        }
        return accepted;
    }

    /**
     * Runs the click listener, then gives the UI thread a turn so any dialog or started intent
     * exists before the caller looks.
     */
    private void click(String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        waitFor("the UI thread", () -> true);
    }

    /**
     * Back on the main screen, which renders again for the settings' new session.
     */
    private Bitmap renderAgain() {
        settingsController.pause();
        main.resume();
        waitFor("a new render", () -> render() != null && render() != lastRender);
        lastRender = render();
        main.pause();
        settingsController.resume();
        return lastRender;
    }

    /**
     * Compares R+G+B sums: darker(a, b) is true when a's sum is below b's, for example 30 + 30 +
     * 30 < 40 + 40 + 40.
     */
    private static boolean darker(int color, int than) {
        return Color.red(color) + Color.green(color) + Color.blue(color) < Color.red(than) + Color.green(than) + Color.blue(than);
    }

    @Test
    public void layersAreStoredAndRenderedAndHighResIsReadBack() {
        // Before any layers, x = 5 and x = 385 show the same background on both sides of the
        // frame.
        int background = lastRender.getPixel(5, 400);
        assertEquals(background, lastRender.getPixel(385, 400));
        assertEquals(SAMPLE, lastRender.getPixel(60, 150));

        assertTrue(change("use_glare", true));
        assertTrue(change("use_shadow", true));
        assertTrue(change("use_drop_shadow", true));
        SessionData sd = SessionData.getInstance();
        assertTrue(sd.getUseGlare() && sd.getUseShadow() && sd.getUseDropShadow());
        Bitmap layered = renderAgain();
        // The argument order is reversed here: glare makes the screenshot pixel brighter than the
        // plain sample.
        assertTrue("glare", darker(SAMPLE, layered.getPixel(60, 150)));
        assertTrue("shadow", darker(layered.getPixel(385, 400), background));
        // (200, 792) is just above the bottom edge, below the device, where the drop shadow falls.
        assertTrue("drop shadow", darker(layered.getPixel(200, 792), background));

        assertTrue(change("use_glare", false));
        assertEquals(SAMPLE, renderAgain().getPixel(60, 150));

        assertTrue(change("use_high_res", true));
        assertEquals(SessionData.memMode.High, sd.getMemMode());
        // Clearing the singleton and its loaded flag by reflection forces getInstance to load
        // again, proving high-res mode was stored, not just held in memory.
        AppTestSupport.set(SessionData.class, "ourInstance", null);
        AppTestSupport.set(SessionData.class, "m_sessionDataLoaded", false);
        assertEquals(SessionData.memMode.High, SessionData.getInstance().getMemMode());
    }

    @Test
    public void smartColourAndTheColourPickerSetTheBackground() {
        assertTrue(change("pick_smart_color_type", SessionData.SMART_COLOR_VIBRANT));
        assertEquals("Vibrant", settings.findPreference("pick_smart_color_type").getSummary());
        // The expected background is the vibrant swatch Palette computes from the same fixed
        // sample, with 0 if it has none.
        int vibrant = Palette.generate(BitmapFactory.decodeResource(settings.getResources(), R.drawable.pss_sample1_a))
                .getVibrantColor(0);
        assertEquals(vibrant, renderAgain().getPixel(5, 400));

        click("launch_color_picker");
        int green = 0xFF4CAF50;
        // Swatches are tagged with their colour int.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(green).performClick();
        assertEquals(green, SessionData.getInstance().getCustomBackgroundColor());
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // The icon is drawn into a 32×32 bitmap, so its centre shows the chosen colour.
        settings.findPreference("launch_color_picker").getIcon().setBounds(0, 0, 32, 32);
        settings.findPreference("launch_color_picker").getIcon().draw(new Canvas(icon));
        assertEquals(green, icon.getPixel(16, 16));

        assertTrue(change("pick_smart_color_type", SessionData.SMART_COLOR_OFF));
        assertEquals("Off", settings.findPreference("pick_smart_color_type").getSummary());
        // With smart colour off, the picked custom colour is the background.
        assertEquals(green, renderAgain().getPixel(5, 400));
    }

    @Test
    public void bordersTakeWholeNumbersOnly() {
        // An empty string is rejected with the whole-number alert, and the stored INCREASED_WIDTH
        // stays 0.
        assertFalse(change("increased_width", ""));
        assertEquals(settings.getString(R.string.message_whole_number), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(settings).getInt("INCREASED_WIDTH", 0));

        assertTrue(change("increased_width", "10"));
        assertTrue(change("increased_height", "25"));
        Bitmap bordered = renderAgain();
        // 400 + 2 × 20 and 800 + 2 × 100: the same growth as border values 10 and 25 give in
        // MainActivityTest.
        assertEquals(440, bordered.getWidth());
        assertEquals(1000, bordered.getHeight());
    }

    @Test
    public void wallpaperIsPickedThenFittedAndBlurred() throws Exception {
        // A 400×400 image, red on its left half and blue from x = 200, so a blur shows only near
        // the middle.
        Bitmap halves = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        android.graphics.Paint blue = new android.graphics.Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(200, 0, 400, 400, blue);
        File file = new File(settings.getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppTestSupport.registerMediaStore().add(5, file);

        click("launch_custom_image_picker");
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A5")));
        // Picking copies the chosen image to Wallpaper.png among the assets.
        assertTrue(FileUtil.getAssetsFile("Wallpaper.png").exists());

        assertTrue(change("use_custom_image", true));
        assertTrue(change("frame_wallpaper_ratio", "50"));
        // With ratio 50 the render is 800×800 on the wallpaper. (100, 100) is deep in the red
        // half, and (400, 400) is the sample at the centre.
        Bitmap onWallpaper = renderAgain();
        assertEquals(800, onWallpaper.getWidth());
        assertEquals(800, onWallpaper.getHeight());
        assertEquals(Color.RED, onWallpaper.getPixel(100, 100));
        assertEquals(SAMPLE, onWallpaper.getPixel(400, 400));
        // (397, 100) is still red without blur, just left of where the halves meet.
        assertEquals(Color.RED, onWallpaper.getPixel(397, 100));

        assertTrue(change("pick_blur_option", "3"));
        assertEquals("max blur", settings.findPreference("pick_blur_option").getSummary());
        Bitmap blurred = renderAgain();
        // Max blur mixes colour across the halves near their border but leaves (100, 100), far
        // from it, pure red.
        assertNotEquals(Color.RED, blurred.getPixel(397, 100));
        assertEquals(Color.RED, blurred.getPixel(100, 100));
    }

    @Test
    public void wallpaperFromAnotherAppIsTheImagePicked() throws Exception {
        // The same id, 6, in two providers with different colours. Red proves the picked URI's
        // authority decides which image is copied.
        AppTestSupport.registerMediaStore().add(6, AppTestSupport.imageFile("gallery.png", Color.GREEN));
        AppTestSupport.registerProvider("com.example.files").add(6, AppTestSupport.imageFile("downloaded.png", Color.RED));
        click("launch_custom_image_picker");
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.files/document/6")));
        assertEquals(Color.RED, BitmapFactory.decodeFile(FileUtil.getAssetsFile("Wallpaper.png").getPath()).getPixel(5, 5));
    }

    @Test
    public void noticeShareAboutAndEditions() {
        assertTrue(change("notify_new_devices", true));
        assertTrue(SessionData.getInstance().getNotifyNewDevices());
        // The about entry's summary is expected to read "1.0".
        assertEquals("1.0", settings.findPreference("pref_about_app").getSummary());

        click("pref_share_app");
        // Share opens a chooser wrapping an ACTION_SEND.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        click("pref_free_app");
        Intent free = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, free.getAction());
        // Each edition entry opens an ACTION_VIEW whose URI ends with that edition's app id.
        assertTrue(free.getDataString().endsWith("id=com.exampledev.perfectscreenshot"));
        click("pref_paid_app");
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("id=com.exampledev.perfectscreenshotadfree"));
    }
}
