/*
 * Robolectric tests for MainActivity, the pager of framed renders, one page per device. The start
 * method builds the activity with an intent and pauses the one it replaces. page, shown and
 * screenPixel read a device page's rendered bitmap through the pager's fragment tag. Tests feed in
 * images through share intents, picker results and content providers from AppTestSupport. They
 * check render pixels, files under the public Pictures folder, SessionData fields, broadcasts and
 * toasts, waiting with waitFor wherever the app finishes work later.
 */
package com.soldalor.perfectscreenshotadfree;

import android.app.Activity;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.soldalor.perfectscreenshotadfree.MainActivity.DeviceType;
import com.soldalor.perfectscreenshotadfree.MainActivity.Orientation;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.objects.DevicesList;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static com.soldalor.perfectscreenshotadfree.AppTestSupport.imageFile;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.shownBitmap;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The body colour of the generic frame at (30, 400) of its 400×800 render.
     */
    private static final int FRAME_COLOR = Color.parseColor("#37474F");
    /**
     * The centre of a sample screenshot may be any of these, so the start test passes whichever
     * sample the app picks.
     */
    private static final int[] SAMPLE_COLORS = {Color.parseColor("#1E88E5"), Color.parseColor("#43A047"),
            Color.parseColor("#FB8C00"), Color.parseColor("#8E24AA"), Color.parseColor("#E53935"), Color.parseColor("#00ACC1")};
    @Rule
    public final AppTestSupport.AppRule app = new AppTestSupport.AppRule();
    /**
     * Both fields are replaced by each call to start, and the page helpers read the latest
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Pausing the previous controller keeps only the newest main screen resumed.
     */
    private MainActivity start(Intent intent) {
        if (controller != null) {
            // One main screen is in front at a time: the one before pauses.
            controller.pause();
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Finds a device's page by the tag "pager:" + pager id + ":" + device name. It returns null
     * until that fragment exists and has a view, so callers can poll it.
     */
    private ImageView page(DeviceType device) {
        android.app.Fragment fragment = activity.getFragmentManager()
                .findFragmentByTag("pager:" + R.id.pager + ":" + device.toString());
        return fragment == null || fragment.getView() == null ? null
                : (ImageView) fragment.getView().findViewById(R.id.ivFramedScreenshot);
    }

    private Bitmap shown(DeviceType device) {
        ImageView view = page(device);
        return view == null ? null : shownBitmap(view);
    }

    /**
     * Returns 0 when nothing is shown yet. The colours the tests wait for are all opaque, so 0
     * never matches them and waitFor keeps polling.
     */
    private int screenPixel(DeviceType device) {
        Bitmap bitmap = shown(device);
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Writes a solid image file of the given colour and adds it to the fake media store under the
     * id, returning the content URI for it.
     */
    private Uri shareable(AppTestSupport.MediaStoreProvider store, long id, String name, int color) throws Exception {
        return store.add(id, imageFile(name, color));
    }

    private static Intent share(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
    }

    /**
     * Session renders land here, named token_Device_index_ORIENTATION.png.
     */
    private static File tempFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "perfectscreenshot_tmp");
    }

    @Test
    public void startShowsTheSampleInsideTheGenericFrameAndTheShuffleControl() {
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the first page's render", () -> shown(DeviceType.Generic) != null);

        ActionBar actionBar = activity.getActionBar();
        // Before any device is installed, only the Generic tab exists.
        assertEquals(1, actionBar.getTabCount());
        assertEquals("Generic", actionBar.getTabAt(0).getText());
        // Starting is expected to have copied these assets out to files.
        assertTrue(FileUtil.getAssetsFile("deviceList.json").exists());
        assertTrue(FileUtil.getAssetsFile("generic_land_shadow.png").exists());
        Bitmap framed = shown(DeviceType.Generic);
        assertEquals(400, framed.getWidth());
        assertEquals(800, framed.getHeight());
        assertEquals(FRAME_COLOR, framed.getPixel(30, 400));
        boolean sample = false;
        for (int color : SAMPLE_COLORS) {
            // Accumulates with |=, so one match among the sample colours is enough.
            sample |= color == screenPixel(DeviceType.Generic);
        }
        assertTrue("a sample screenshot fills the screen area", sample);
        // The shuffle control fades in and the glass fades out, so both are polled rather than
        // checked once.
        waitFor("the shuffle control to fade in", () -> activity.findViewById(R.id.ivShuffle).getVisibility() == View.VISIBLE);
        waitFor("the glass to fade out", () -> activity.findViewById(R.id.ivGlass).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void sharedImageIsFramed() throws Exception {
        startWithSharedRed();
        assertEquals(FRAME_COLOR, shown(DeviceType.Generic).getPixel(30, 400));
    }

    @Test
    public void pickedImageIsFramedWhetherPickedFromTheTextOrByCommand() throws Exception {
        AppTestSupport.MediaStoreProvider store = AppTestSupport.registerMediaStore();
        start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.preview_text1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // A documents-provider URI whose id is the percent-encoded "image:7". The test expects it
        // to resolve to media store entry 7, which is added before the result is delivered.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shareable(store, 7, "picked.jpg", Color.BLUE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the picked image in the frame", () -> screenPixel(DeviceType.Generic) == Color.BLUE);

        shareable(store, 8, "commanded.png", Color.MAGENTA);
        pickByCommand(Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"),
                "the commanded pick in the frame", Color.MAGENTA);

        // The same id, 8, now in another provider, with a different colour. Yellow proves the
        // URI's authority is followed, not just its id.
        AppTestSupport.registerProvider("com.example.files").add(8, imageFile("downloaded.png", Color.YELLOW));
        pickByCommand(Uri.parse("content://com.example.files/document/8"),
                "another app's image, not the media store's of the same id", Color.YELLOW);
    }

    /**
     * Starts the main screen with the pick command and answers its picker with the URI.
     */
    private void pickByCommand(Uri picked, String what, int color) {
        // The pick-command extra makes the new main screen start its chooser at once, with no tap
        // needed.
        start(new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.IMAGE_PICK_COMMAND, true));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(what, () -> screenPixel(DeviceType.Generic) == color);
    }

    @Test
    public void imagesThatCannotBeUsedGiveTheirToasts() throws Exception {
        AppTestSupport.MediaStoreProvider store = AppTestSupport.registerMediaStore();
        Uri first = shareable(store, 1, "first.png", Color.RED);
        start(share(first));
        waitFor("the first image", () -> screenPixel(DeviceType.Generic) == Color.RED);
        // Kept to prove that the rejected image below does not replace the current screenshot
        // path.
        String path = SessionData.getInstance().getScreenShotPath();

        // A GIF is refused with a toast ending in "(m1)", and the path stays unchanged.
        activity.onNewIntent(share(shareable(store, 2, "animated.gif", Color.GREEN)));
        waitFor("the (m1) toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("(m1)"));
        assertEquals(path, SessionData.getInstance().getScreenShotPath());

        // Store entry 4 names a file that is never written, so reading its URI fails.
        activity.onNewIntent(share(store.add(4, new File(path + ".gone.png"))));
        waitFor("the unresolvable URI's toast", () -> activity.getString(R.string.client_serve_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        // After that failure the path is reset to the empty string, which brings the samples back.
        assertEquals("the samples come back", "", SessionData.getInstance().getScreenShotPath());
    }

    @Test
    public void shuffleTakesTheDevicesNextFrameAndWraps() throws Exception {
        // Installing Nexus5 before start adds a second tab, at index 1.
        AppTestSupport.installBeforeStart("Nexus5");
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the Nexus5 tab", () -> activity.getActionBar().getTabCount() == 2);
        activity.getActionBar().setSelectedNavigationItem(1);
        assertEquals(DeviceType.Nexus5, MainActivity.getSelectedDevice());
        int black = Color.parseColor("#212121");
        int white = Color.parseColor("#ECEFF1");
        // Pixel (15, 360) tells the two Nexus5 frames apart: black on the first, white on the
        // second.
        waitFor("the first Nexus5 frame", () -> shown(DeviceType.Nexus5) != null && shown(DeviceType.Nexus5).getPixel(15, 360) == black);

        activity.findViewById(R.id.ivShuffle).performClick();
        waitFor("the second frame", () -> shown(DeviceType.Nexus5).getPixel(15, 360) == white);
        // A second shuffle wraps back to the first frame, since Nexus5 portrait has two frames, as
        // the magic-object test shows.
        activity.findViewById(R.id.ivShuffle).performClick();
        waitFor("the first frame again", () -> shown(DeviceType.Nexus5).getPixel(15, 360) == black);
    }

    @Test
    public void tappingTheFramedImageSavesItToScreenshots() {
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the first page's render", () -> shown(DeviceType.Generic) != null);
        // A tap on the rendered page saves it under Pictures/Screenshots as
        // token_Generic_0_PORTRAIT.png, the same width as the render.
        page(DeviceType.Generic).performClick();

        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                SessionData.getInstance().getSessionToken() + "_Generic_0_PORTRAIT.png");
        assertTrue(saved.exists());
        assertEquals(400, BitmapFactory.decodeFile(saved.getAbsolutePath()).getWidth());
        // The first broadcast must be a media scan of exactly the saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        waitFor("the saved toast", () -> activity.getString(R.string.screenshot_saved).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backgroundColourFromTheMenuIsStoredAndRendered() {
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the first page's render", () -> shown(DeviceType.Generic) != null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_pick_background_color));
        waitFor("the colour picker", () -> ShadowDialog.getLatestDialog() != null);
        int red = 0xFFF44336;
        // The picker's swatches are tagged with their colour int, so the tagged swatch can be
        // found and tapped.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(red).performClick();

        assertEquals(red, SessionData.getInstance().getCustomBackgroundColor());
        // (0, 0) is background, outside the frame.
        waitFor("the render on the new colour", () -> shown(DeviceType.Generic).getPixel(0, 0) == red);
    }

    @Test
    public void helpTextOpensTheHelpScreen() {
        start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.preview_text2).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadRendersAgainUnderANewSession() {
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the first page's render", () -> shown(DeviceType.Generic) != null);
        String token = SessionData.getInstance().getSessionToken();
        File first = new File(tempFolder(), token + "_Generic_0_PORTRAIT.png");
        assertTrue(first.exists());

        // Reload replaces the session token at once; the new render and the purge of the old one
        // happen later, so they are polled.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload_app));
        String newToken = SessionData.getInstance().getSessionToken();
        assertNotEquals(token, newToken);
        waitFor("the render of the new session", () -> new File(tempFolder(), newToken + "_Generic_0_PORTRAIT.png").exists());
        waitFor("the old render purged", () -> !first.exists());
        assertEquals(1, activity.getActionBar().getTabCount());
    }

    @Test
    public void errorDialogOnlyWhenEnabledAndItsOkSendsTheError() {
        start(new Intent(Intent.ACTION_MAIN));
        // Error dialogs are off unless the static errorDialogEnabled flag is set, so no dialog
        // fragment may appear.
        activity.showErrorDialog("disabled stack");
        // An always-true condition, used as its description says to give the UI thread a turn
        // before the check below.
        waitFor("the UI thread", () -> true);
        assertNull(activity.getFragmentManager().findFragmentByTag("error_dialog"));

        // The static flag is set by reflection, and the finally block clears it whatever the
        // outcome.
        AppTestSupport.set(MainActivity.class, "errorDialogEnabled", true);
        try {
            activity.showErrorDialog("the stack");
            waitFor("the error dialog", () -> activity.getFragmentManager().findFragmentByTag("error_dialog") != null);
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("error_dialog");
            ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the click", () -> true);
            // OK is expected to start a chooser wrapping an ACTION_SEND whose text ends with the
            // stack passed in.
            Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, email.getAction());
            assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("the stack"));
        } finally {
            AppTestSupport.set(MainActivity.class, "errorDialogEnabled", false);
        }
    }

    @Test
    public void debugModeWritesTheLogFile() {
        // With DEBUG_MODE on in the default preferences, start is expected to write "DEBUG LOG"
        // into debug.log.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DEBUG_MODE", true).commit();
        try {
            start(new Intent(Intent.ACTION_MAIN));
            assertTrue(FileUtil.readTextFile("debug.log").contains("DEBUG LOG"));
        } finally {
            // Clears the static debug flag whatever the outcome.
            MainActivity.m_debugMode = false;
        }
    }

    @Test
    public void defaultScreenIsTheFavouriteThenThisDeviceThenTheFirst() throws Exception {
        // The order under test: the FAVORITE_PORT preference ("Device:Frame") if its device is
        // installed, then the tab matching Build.MODEL, then tab 0.
        ShadowBuild.setModel("Nexus 5");
        AppTestSupport.installBeforeStart("Nexus5");
        start(new Intent(Intent.ACTION_MAIN));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Model "Nexus 5" matches the installed Nexus5 tab, index 1.
        assertEquals("this device", 1, activity.getDefaultScreen());
        prefs.edit().putString("FAVORITE_PORT", "Generic:Generic").commit();
        assertEquals("the favourite", 0, activity.getDefaultScreen());
        prefs.edit().putString("FAVORITE_PORT", "Nexus7:Nexus7").commit();
        // Nexus7 is not installed, so the choice falls back to this device's tab, 1.
        assertEquals("an unsubscribed favourite", 1, activity.getDefaultScreen());
        ShadowBuild.setModel("Pixel 9");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload_app));
        // After reload with an unmatched model and an uninstalled favourite, the choice is tab 0.
        assertEquals("neither", 0, activity.getDefaultScreen());

        AppTestSupport.installBeforeStart("Nexus5", "Nexus7");
        // Nexus7 installed after the tabs were built still leaves the default device Generic.
        assertEquals("a favourite downloaded since the tabs were built", DeviceType.Generic, activity.getDefaultDeviceType());
    }

    @Test
    public void magicObjectTakesTheFramesOfTheOrientationInTurn() {
        start(new Intent(Intent.ACTION_MAIN));
        // getMagicObject picks the frame at index modulo the device's frames in that orientation.
        // Index 2 of two Nexus5 portrait frames wraps to the first, and Generic landscape index 3
        // gives its landscape frame. Without a Nexus7 entry the result is null.
        waitFor("the server's list", () -> SessionData.getFrameList(DeviceType.Nexus5) != null);
        SessionData sd = SessionData.getInstance();
        assertEquals("nexus5_black.png", sd.getMagicObject(DeviceType.Nexus5, Orientation.PORTRAIT, 0).frameImage);
        assertEquals("nexus5_white.png", sd.getMagicObject(DeviceType.Nexus5, Orientation.PORTRAIT, 1).frameImage);
        assertEquals("nexus5_black.png", sd.getMagicObject(DeviceType.Nexus5, Orientation.PORTRAIT, 2).frameImage);
        assertEquals("generic_land.png", sd.getMagicObject(DeviceType.Generic, Orientation.LANDSCAPE, 3).frameImage);
        assertNull(sd.getMagicObject(DeviceType.Nexus7, Orientation.LANDSCAPE, 0));
    }

    @Test
    public void bordersAndNakedRoomGrowTheRender() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the first page's render", () -> shown(DeviceType.Generic) != null);
        // Border width 10 adds 40 pixels, 20 on each side, and height 25 adds 200, 100 top and
        // bottom. That is why the frame pixel (30, 400) moves to (20 + 30, 100 + 400).
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("INCREASED_WIDTH", 10).putInt("INCREASED_HEIGHT", 25).commit();
        Bitmap bordered = BitmapFactory.decodeFile(activity.getScreenshotPath(DeviceType.Generic, Orientation.PORTRAIT, 9));
        assertEquals(400 + 40, bordered.getWidth());
        assertEquals(800 + 200, bordered.getHeight());
        assertEquals(FRAME_COLOR, bordered.getPixel(20 + 30, 100 + 400));

        // Borders go back to 0, so the naked size below shows only the naked room: 108 wider and
        // 128 taller than the base.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("INCREASED_WIDTH", 0).putInt("INCREASED_HEIGHT", 0).commit();
        addNaked();
        Bitmap roomy = BitmapFactory.decodeFile(activity.getScreenshotPath(DeviceType.Naked, Orientation.PORTRAIT, 0));
        assertEquals(360 + 108, roomy.getWidth());
        assertEquals(640 + 128, roomy.getHeight());
    }

    /**
     * Appends a Naked device with one portrait frame to SessionData's device list and stores the
     * list back, so a Naked render can be asked for.
     */
    private static void addNaked() {
        FrameDetails naked = new FrameDetails();
        naked.FrameName = "Naked";
        naked.Orientation = "PORTRAIT";
        FrameList nakedList = new FrameList();
        nakedList.DeviceName = "Naked";
        nakedList.FrameDetailsList.add(naked);
        DevicesList list = SessionData.getDeviceList();
        list.FrameList.add(nakedList);
        SessionData.getInstance().setDeviceList(list);
    }

    private void startWithSharedRed() throws Exception {
        start(share(shareable(AppTestSupport.registerMediaStore(), 3, "shared.png", Color.RED)));
        waitFor("the shared image in the frame", () -> screenPixel(DeviceType.Generic) == Color.RED);
        // Waits for the app's background threads, so later renders don't run alongside the one
        // that framed the shared image.
        AppTestSupport.waitForAppThreads();
    }

    private static int centre(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void nakedRendersKeepTheScreenshotForTheNextRender() throws Exception {
        // Two Naked renders in a row, then a Generic one, all keep red at the centre, so a naked
        // render does not use up the shared screenshot.
        startWithSharedRed();
        addNaked();
        assertEquals(Color.RED, centre(activity.getScreenshotPath(DeviceType.Naked, Orientation.PORTRAIT, 0)));
        assertEquals(Color.RED, centre(activity.getScreenshotPath(DeviceType.Naked, Orientation.PORTRAIT, 0)));
        assertEquals(Color.RED, centre(activity.getScreenshotPath(DeviceType.Generic, Orientation.PORTRAIT, 0)));
    }

    @Test
    public void pauseLetsARenderFinishWithTheScreenshot() throws Exception {
        startWithSharedRed();
        // The frame becomes a pipe, so the render waits in the middle until it is fed.
        File frame = FileUtil.getAssetsFile("generic.png");
        byte[] png = Files.readAllBytes(frame.toPath());
        assertTrue(frame.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", frame.getPath()).start().waitFor());
        String[] rendered = new String[1];
        // The result goes into a one-element array because the lambda can only capture effectively
        // final locals.
        Thread render = new Thread(() -> {
            try {
                rendered[0] = activity.getScreenshotPath(DeviceType.Generic, Orientation.PORTRAIT, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        render.start();
        // The render is stalled when its top frame is the native file open (open0) and
        // getBitmapFromPath is on its stack.
        waitFor("the render to open its frame", () -> {
            StackTraceElement[] stack = render.getStackTrace();
            return stack.length > 0 && stack[0].getMethodName().equals("open0")
                    && Arrays.stream(stack).anyMatch(call -> call.getMethodName().equals("getBitmapFromPath"));
        });
        Thread feeder = new Thread(() -> {
            try {
                // The short delay lets controller.pause() below run while the render is still
                // blocked.
                Thread.sleep(300);
                // Opening the pipe for writing releases the render's open. The pipe is then
                // swapped for a plain file holding the same PNG before the PNG is written into the
                // pipe.
                try (FileOutputStream out = new FileOutputStream(frame)) {
                    // getBitmapFromPath opens the frame again for its pixels: a plain file by then
                    Files.delete(frame.toPath());
                    Files.write(frame.toPath(), png);
                    out.write(png);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        feeder.start();
        controller.pause();
        render.join(60000);
        feeder.join(60000);
        // The render that spanned the pause must still have framed the shared red screenshot.
        assertEquals(Color.RED, centre(rendered[0]));
    }

    @Test
    public void purgeKeepsOnlyTheCurrentSessionsRenders() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        waitFor("the first page's render", () -> shown(DeviceType.Generic) != null);
        // A render under another session token, which the purge must delete.
        File old = new File(tempFolder(), "0123456789AB_Generic_0_PORTRAIT.png");
        assertTrue(old.createNewFile());
        File current = new File(tempFolder(), SessionData.getInstance().getSessionToken() + "_Nexus5_1_PORTRAIT.png");
        assertTrue(current.createNewFile());
        new File(tempFolder(), ".nomedia").createNewFile();

        MainActivity.purgeOldScreenshotsFor(activity);
        assertFalse(old.exists());
        assertTrue(current.exists());
        // Only renders of other sessions are removed; the current session's file and .nomedia
        // stay.
        assertTrue(new File(tempFolder(), ".nomedia").exists());
    }
}
