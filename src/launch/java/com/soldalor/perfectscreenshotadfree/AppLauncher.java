package com.soldalor.perfectscreenshotadfree;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.FramesServer;

import static com.soldalor.perfectscreenshotadfree.AppTestSupport.shownBitmap;
import static com.soldalor.perfectscreenshotadfree.AppTestSupport.waitFor;

/**
 * Starts the app in Robolectric, its host here, doing the host's part and no more: the frames
 * server stand-in on stubs/frames, the launcher's intent (or, with -Dlaunch.image=FILE, an image
 * shared to the app, which the media store resolves as the device would), the app's threads let
 * run, then a PNG of the window and a list of the tabs and the rendered files. See README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws IOException {
        FramesServer server = new FramesServer(new File("stubs/frames"), 0);
        System.setProperty(com.soldalor.pss_common_library.GetDevicesRequest.SERVER_URL_PROPERTY, server.getUrl());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String image = System.getProperty("launch.image", "");
        if (!image.isEmpty()) {
            File file = new File(image).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, AppTestSupport.registerMediaStore().add(1, file));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("the selected page's render",
                () -> shownBitmap((android.widget.ImageView) activity.findViewById(R.id.ivFramedScreenshot)) != null);
        long settle = System.currentTimeMillis() + 3000;
        waitFor("the app's threads", () -> System.currentTimeMillis() > settle);

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File(System.getProperty("launch.output", "target/main-window.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window: " + out);
        ActionBar actionBar = activity.getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            System.out.println("Tab: " + actionBar.getTabAt(i).getText());
        }
        File renders = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "perfectscreenshot_tmp");
        for (String name : renders.list()) {
            System.out.println("Rendered: " + new File(renders, name));
        }
        server.stop();
    }
}
