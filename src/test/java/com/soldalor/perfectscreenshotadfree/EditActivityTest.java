/*
 * Robolectric tests for EditActivity as a host starts it. setUp waits for MainActivity's first
 * render, then fills SessionData's shared current screen with a solid 320×600 screenshot, the
 * generic device image, its frame details and the Generic device type. Each test may change that
 * shared screen and then starts EditActivity, which reads it. The tests check the preview's pixels
 * and controls, and what Save and Cancel leave in SessionData.
 */
package com.soldalor.perfectscreenshotadfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.soldalor.perfectscreenshotadfree.MainActivity.DeviceType;
import com.soldalor.pss_common_library.EditActivity;
import com.soldalor.pss_common_library.R;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.utils.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.soldalor.perfectscreenshotadfree.AppTestSupport.shownBitmap;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.waitFor;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * EditActivity as a host starts it: with SessionData's current screen filled in from the latest
 * render.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * A solid fill, so any pixel of this colour in the preview can only come from the screenshot.
     */
    private static final int SCREEN = Color.parseColor("#1E88E5");
    @Rule
    public final AppTestSupport.AppRule app = new AppTestSupport.AppRule();
    private SessionData.CurrentScreen screen;

    @Before
    public void setUp() throws Exception {
        // The current screen is read and changed only after MainActivity's image view shows a
        // bitmap, so its first render is done first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the latest render", () -> shownBitmap((ImageView) main.findViewById(
                com.soldalor.perfectscreenshotadfree.R.id.ivFramedScreenshot)) != null);
        screen = SessionData.getInstance().getCurrentScreen();
        // The preview pixel checks are worked from these sizes: the screenshot's centre (160, 300)
        // lies 40 right and 100 down inside the frame's screen area.
        Bitmap screenshot = Bitmap.createBitmap(320, 600, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(SCREEN);
        screen.editSS = screenshot;
        screen.editDevice = BitmapFactory.decodeFile(FileUtil.getAssetsFile("generic.png").getPath());
        screen.deviceType = DeviceType.Generic;
        screen.frameDetails = SessionData.getFrameList(DeviceType.Generic).getFrameDetail("Generic");
    }

    /**
     * Builds the editor through its whole start lifecycle and blocks until its preview view shows
     * a bitmap, because the preview appears only after the editor has rendered it.
     */
    private EditActivity start() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        waitFor("the preview", () -> preview(edit) != null);
        return edit;
    }

    /**
     * Whatever bitmap the editor's image view holds now; the start method waits until this is
     * non-null.
     */
    private static Bitmap preview(EditActivity edit) {
        return shownBitmap((ImageView) edit.findViewById(R.id.editImageView));
    }

    @Test
    public void sliderMovedThenSavedIsReadBackAndCancelKeepsIt() {
        EditActivity edit = start();
        Bitmap before = preview(edit);
        // A 400×800 frame in this 800×800 square sits at x = (800 − 400) / 2 = 200, y = 0, which
        // the pixel offsets below build on.
        assertEquals(800, before.getWidth());
        assertEquals(800, before.getHeight());
        // 200 frame offset + 40 + 160 = 400 across and 100 + 300 = 400 down is the screenshot's
        // centre.
        assertEquals("the screenshot at the frame's screen", SCREEN, before.getPixel(200 + 40 + 160, 100 + 300));
        // (5, 5) lies left of the frame, which begins at x = 200, so only the background shows
        // there.
        assertEquals(MainActivity.m_BackgroundColor, before.getPixel(5, 5));
        // x = 30 inside the frame is the device body, the same spot MainActivityTest reads as the
        // frame colour.
        int body = before.getPixel(200 + 30, 400);

        ((SeekBar) edit.findViewById(R.id.seekBarAlpha)).setProgress(100);
        // Compares by identity: it waits for a new bitmap object, not for different pixels.
        waitFor("the new preview", () -> preview(edit) != before);
        assertNotEquals("the device drawn see-through", body, preview(edit).getPixel(200 + 30, 400));
        // Save is expected to copy the slider value into SessionData's advanced customizations and
        // close the editor.
        edit.findViewById(R.id.tvSave).performClick();
        assertEquals(100, SessionData.getInstance().getAdvancedCustomizations().alpha);
        assertTrue(edit.isFinishing());

        // A fresh editor must load the saved alpha into its slider, and Cancel must leave the
        // stored 100 unchanged even though the slider was moved to 40.
        EditActivity again = start();
        assertEquals(100, ((SeekBar) again.findViewById(R.id.seekBarAlpha)).getProgress());
        ((SeekBar) again.findViewById(R.id.seekBarAlpha)).setProgress(40);
        again.findViewById(R.id.tvCancel).performClick();
        assertEquals(100, SessionData.getInstance().getAdvancedCustomizations().alpha);
    }

    @Test
    public void rotationControlsActOnANakedDevice() {
        EditActivity framed = start();
        assertEquals(View.GONE, framed.findViewById(R.id.tvRotate).getVisibility());

        // Changes the shared current screen, so the next editor started sees a naked device.
        screen.deviceType = DeviceType.Naked;
        EditActivity edit = start();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvRotate).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rlD).getVisibility());
        // A naked preview is square, and its side is the screenshot's longer side, 600.
        assertEquals("squared", 600, preview(edit).getWidth());
        Bitmap flat = preview(edit);
        ((SeekBar) edit.findViewById(R.id.seekBarZ)).setProgress(180 + 89);
        edit.findViewById(R.id.ZRight).performClick();
        waitFor("the turned preview", () -> preview(edit) != flat);
        assertEquals(600, preview(edit).getWidth(), 1);
        assertEquals(320, preview(edit).getHeight(), 1);
    }

    @Test
    public void colourBoxesShowThePaletteAndATapStoresTheDeviceColour() {
        // Changes the frame details object taken from SessionData's frame list. The colour boxes
        // are expected only under this frame name.
        screen.frameDetails.FrameName = "Generic_Chameleon";
        screen.setColor(screen.COLOR_ID_VIBRANT, Color.MAGENTA);
        EditActivity edit = start();
        View vibrant = edit.findViewById(R.id.smart_vibrant);
        // Each colour box has an inner view named background, whose ColorDrawable shows the
        // palette colour set above.
        assertEquals(Color.MAGENTA, ((ColorDrawable) vibrant.findViewById(R.id.background).getBackground()).getColor());

        vibrant.performClick();
        assertEquals(SessionData.SMART_COLOR_VIBRANT, SessionData.getInstance().getSmartDeviceColorPreference());
        // After the tap, the editor renders again and the device body spot (230, 400) turns the
        // stored colour.
        waitFor("the tinted device", () -> preview(edit).getPixel(200 + 30, 400) == Color.MAGENTA);
    }

    @Test
    public void closingTheEditorStopsItsTimer() throws Exception {
        // A snapshot of the live threads, so the editor's new timer thread can be told apart from
        // threads that already existed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class).setup();
        // java.util.Timer names its threads "Timer-" plus a number. The final get() fails the test
        // if starting the editor created no such thread.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
        edit.pause().stop().destroy();
        // Waits at most five seconds, so a timer that never stops fails the assertion below
        // instead of hanging the test.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void withoutABaseScreenshotItSaysSo() {
        // With no base screenshot, the editor is expected to show a toast instead of a preview, so
        // start() is not used, since it would wait for a preview.
        screen.editSS = null;
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        waitFor("the toast", () -> edit.getString(R.string.edit_image_null_base_screenshot).equals(ShadowToast.getTextOfLatestToast()));
    }
}
