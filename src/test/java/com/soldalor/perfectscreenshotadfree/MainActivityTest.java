package com.soldalor.perfectscreenshotadfree;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.FramesServer;

import static com.soldalor.perfectscreenshotadfree.AppTestSupport.shownBitmap;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int FRAME_COLOR = Color.parseColor("#37474F");
    private static final int[] SAMPLE_COLORS = {Color.parseColor("#1E88E5"), Color.parseColor("#43A047"),
            Color.parseColor("#FB8C00"), Color.parseColor("#8E24AA"), Color.parseColor("#E53935"), Color.parseColor("#00ACC1")};
    private FramesServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.startFramesServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private ImageView page(MainActivity activity) {
        return (ImageView) activity.findViewById(R.id.ivFramedScreenshot);
    }

    @Test
    public void startShowsTheSampleInsideTheGenericFrame() {
        MainActivity activity = start();
        waitFor("the first page's render", () -> shownBitmap(page(activity)) != null);

        ActionBar actionBar = activity.getActionBar();
        assertEquals(1, actionBar.getTabCount());
        assertEquals("Generic", actionBar.getTabAt(0).getText());
        Bitmap framed = shownBitmap(page(activity));
        assertEquals(400, framed.getWidth());
        assertEquals(800, framed.getHeight());
        assertEquals(FRAME_COLOR, framed.getPixel(20, 400));
        int screen = framed.getPixel(200, 400);
        boolean sample = false;
        for (int color : SAMPLE_COLORS) {
            sample |= color == screen;
        }
        assertTrue("a sample screenshot fills the screen area", sample);
    }
}
