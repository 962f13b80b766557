package com.soldalor.perfectscreenshotadfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.soldalor.pss_common_library.AsyncDownloadCommunicator;
import com.soldalor.pss_common_library.GetDevicesRequest;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.UpdateActivity;
import com.soldalor.pss_common_library.WebService;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.GsonUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.FramesServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh process state, waiting for the app's threads, the device's media
 * store, and the frames server stand-in on a copy of its folder.
 */
public final class AppTestSupport {
    // The folder the frames server of the running test serves.
    public static File framesFolder;

    private AppTestSupport() {
    }

    /**
     * Each test starts from a fresh process state with the frames server stand-in running, and
     * ends when the app's threads have.
     */
    public static class AppRule extends ExternalResource {
        public FramesServer server;

        @Override
        protected void before() throws IOException {
            resetApp();
            server = startFramesServer();
        }

        @Override
        protected void after() {
            waitForAppThreads();
            server.stop();
        }
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next; a new process would
     * start them afresh.
     */
    public static void resetApp() {
        set(SessionData.class, "ourInstance", null);
        set(SessionData.class, "prefs", null);
        set(SessionData.class, "m_sessionDataLoaded", false);
        set(SessionData.class, "m_mainActivity", null);
        set(MainActivity.class, "deviceList", null);
        set(MainActivity.class, "randomSampleResId", -1);
        set(MainActivity.class, "firstLoad", false);
        set(MainActivity.class, "screenShotBitmap", null);
        set(MainActivity.class, "m_reloadNavDrawer", false);
        set(UpdateActivity.class, "m_Cancel", false);
        set(UpdateActivity.class, "m_ForceReload", false);
        set(LocalBroadcastManager.class, "mInstance", null);
        AsyncDownloadCommunicator.getInstance().setListener(null);
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the UI thread run what the app's threads post to it until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app's own threads end, so that none of them reaches into the next test.
     */
    public static void waitForAppThreads() {
        waitFor("the app's threads", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue()).anyMatch(frame ->
                        frame.getClassName().startsWith("unnamed.") || frame.getClassName().startsWith("com.soldalor."))));
    }

    public static Bitmap shownBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Starts the frames server on a copy of stubs/frames, which a test may change, and points the
     * app's setting at it.
     */
    public static FramesServer startFramesServer() throws IOException {
        File folder = Files.createTempDirectory("frames").toFile();
        for (File file : new File("stubs/frames").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        framesFolder = folder;
        FramesServer server = new FramesServer(folder, 0);
        System.setProperty(GetDevicesRequest.SERVER_URL_PROPERTY, server.getUrl());
        return server;
    }

    /**
     * A PNG of one colour in the test's own folder.
     */
    public static File imageFile(String name, int color) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Subscribes Generic and the devices, each installed as a download from the frames server
     * would have left it: its images in the assets folder and its frame list saved.
     */
    public static void installBeforeStart(String... devices) throws IOException {
        Set<String> subscribed = new HashSet<>(Arrays.asList(devices));
        subscribed.add("Generic");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("SELECTED_DEVICES", subscribed).commit();
        for (FrameList frameList : WebService.GetDevices(new GetDevicesRequest()).FrameList) {
            if (!subscribed.contains(frameList.DeviceName) || frameList.DeviceName.equals("Generic")) {
                continue;
            }
            for (FrameDetails details : frameList.FrameDetailsList) {
                for (String image : new String[]{details.FrameImage, details.GlareImage, details.ShadowImage, details.DropShadowImage}) {
                    if (!image.isEmpty()) {
                        Files.copy(new File(framesFolder, image).toPath(), FileUtil.getAssetsFile(image).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            FileUtil.writeTextFile(frameList.DeviceName + ".json", GsonUtil.fromFrameList(frameList));
        }
    }

    public static MediaStoreProvider registerMediaStore() {
        return registerProvider(MediaStore.AUTHORITY);
    }

    public static MediaStoreProvider registerProvider(String authority) {
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(authority).get();
    }

    /**
     * The device's media store, or another app's images: answers the file path of an image by
     * its id, whether asked by the image's URI or by "_id=?".
     */
    public static class MediaStoreProvider extends ContentProvider {
        private final Map<String, String> paths = new HashMap<>();

        public Uri add(long id, File file) {
            paths.put(String.valueOf(id), file.getAbsolutePath());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (paths.containsKey(id)) {
                cursor.addRow(new Object[]{paths.get(id)});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
