package com.soldalor.pss_common_library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.soldalor.perfectscreenshotadfree.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: reading, checking and saving image files, and the steps EditActivity composes
 * its preview from (alpha, tint, placement, squaring, resizing, rotation, blur).
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";
    // Longest side above which getBitmapFromPath samples an image down, unless full size is asked.
    private static final int maxBitmapDimension = 3600;

    /**
     * How the overlay is sized against the base before it is drawn.
     */
    public enum SizeMatch {NONE}

    /**
     * CENTER: the offsets are percents of the free room, so 50/50 centres the overlay. TOPLEFT:
     * the offsets are percents of the base, where the overlay's top-left corner goes.
     */
    public enum OffsetType {CENTER, TOPLEFT}

    /**
     * A name without a folder is looked up in the assets folder.
     */
    public static boolean isBitmapValid(String fileName) {
        return isBitmapValid(FileUtil.getAssetsFile(fileName));
    }

    /**
     * Reads only the header: valid when the file exists and has a width and a height.
     */
    public static boolean isBitmapValid(File file) {
        if (!file.exists()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Decodes the whole image: valid when its pixels can be read.
     */
    public static boolean isBitmapDecodable(File file) {
        return file.exists() && BitmapFactory.decodeFile(file.getAbsolutePath()) != null;
    }

    /**
     * Throws IOException for a missing file. Without fullSize, an image whose longest side is
     * above 3600 px is sampled down by a power of two.
     */
    public static Bitmap getBitmapFromPath(String path, boolean fullSize) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int scale = 1;
        while (!fullSize && Math.max(bounds.outHeight, bounds.outWidth) / scale > maxBitmapDimension) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns null instead of throwing.
     */
    public static Bitmap getBitmapFromPathSafe(String path) {
        try {
            return getBitmapFromPath(path, true);
        } catch (IOException e) {
            LogUtil.w(TAG, "getBitmapFromPathSafe: " + e.getMessage());
            return null;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
            return false;
        }
    }

    /**
     * Saves under the name MainActivity gives its renders (token, device, click, orientation) in
     * the given folder. Returns the absolute path, or "" when saving fails.
     */
    public static String saveCurrentScreenshot(MainActivity.DeviceType device, int numClick, MainActivity.Orientation orientation,
                                               Bitmap bitmap, String sessionId, String folder) {
        File file = new File(folder, sessionId + "_" + device.toString() + "_" + numClick + "_" + orientation.toString() + ".png");
        return saveBitmap(bitmap, file) ? file.getAbsolutePath() : "";
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return MainActivity.createBitmap(width, height, config);
    }

    /**
     * Scales width and height independently; the argument order is height, then width.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(newWidth, 1), Math.max(newHeight, 1), true);
    }

    /**
     * Scales both sides by percent: 50 halves the image.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int percent) {
        return getResizedBitmap(bitmap, bitmap.getHeight() * percent / 100, bitmap.getWidth() * percent / 100);
    }

    /**
     * Keeps the aspect ratio: the height becomes target in PORTRAIT, the width in LANDSCAPE.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, MainActivity.Orientation orientation, double target) {
        double ratio = orientation == MainActivity.Orientation.LANDSCAPE
                ? target / bitmap.getWidth() : target / bitmap.getHeight();
        return getResizedBitmap(bitmap, (int) Math.round(bitmap.getHeight() * ratio), (int) Math.round(bitmap.getWidth() * ratio));
    }

    /**
     * A copy drawn at the given opacity, 0 to 255.
     */
    public static Bitmap setAlpha(Bitmap bitmap, int alpha) {
        Bitmap result = createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Paints the colour over the image's own shape, at the given opacity.
     */
    public static Bitmap colorBitmap(Bitmap bitmap, int color, int alpha) {
        Bitmap result = createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        paint.setAlpha(alpha);
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static ImageView tintImageView(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return imageView;
    }

    /**
     * The image over a canvas filled with the colour.
     */
    public static Bitmap drawBackgroundColor(Bitmap bitmap, int color) {
        Bitmap result = createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * The overlay centred on the base.
     */
    public static Bitmap combineImages(Bitmap base, Bitmap overlay, SizeMatch sizeMatch) {
        return combineImages(base, overlay, sizeMatch, OffsetType.CENTER, 50, 50, 0);
    }

    /**
     * Draws the overlay on a copy of the base, placed by offsetType (see OffsetType), on a canvas
     * that has padding pixels of room on every side.
     */
    public static Bitmap combineImages(Bitmap base, Bitmap overlay, SizeMatch sizeMatch, OffsetType offsetType,
                                       double downOffset, double leftOffset, int padding) {
        Bitmap result = createBitmap(base.getWidth() + 2 * padding, base.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, padding, padding, null);
        double left;
        double top;
        if (offsetType == OffsetType.TOPLEFT) {
            left = base.getWidth() * leftOffset / 100;
            top = base.getHeight() * downOffset / 100;
        } else {
            left = (base.getWidth() - overlay.getWidth()) * leftOffset / 100;
            top = (base.getHeight() - overlay.getHeight()) * downOffset / 100;
        }
        canvas.drawBitmap(overlay, (float) left + padding, (float) top + padding, null);
        return result;
    }

    /**
     * Centres the image on a transparent square as wide as its longest side.
     */
    public static Bitmap getSquare(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = createBitmap(side, side, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, null);
        return result;
    }

    /**
     * Turns the image in space by the three angles in degrees and projects it back flat, as a
     * camera at distance/10 times the image's longest side sees it: a smaller distance gives a
     * stronger perspective. The result is as large as the projection, plus padding on each side.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotX, int rotY, int rotZ, int distance, int padding) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float[] from = {0, 0, w, 0, w, h, 0, h};
        float[] to = new float[8];
        double ax = Math.toRadians(rotX);
        double ay = Math.toRadians(rotY);
        double az = Math.toRadians(rotZ);
        double depth = Math.max(w, h) * Math.max(distance, 1) / 10.0;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double x = from[2 * i] - w / 2;
            double y = from[2 * i + 1] - h / 2;
            double y1 = y * Math.cos(ax);
            double z1 = y * Math.sin(ax);
            double x2 = x * Math.cos(ay) + z1 * Math.sin(ay);
            double z2 = -x * Math.sin(ay) + z1 * Math.cos(ay);
            double x3 = x2 * Math.cos(az) - y1 * Math.sin(az);
            double y3 = x2 * Math.sin(az) + y1 * Math.cos(az);
            double scale = depth / (depth + z2);
            to[2 * i] = (float) (x3 * scale);
            to[2 * i + 1] = (float) (y3 * scale);
            minX = Math.min(minX, to[2 * i]);
            maxX = Math.max(maxX, to[2 * i]);
            minY = Math.min(minY, to[2 * i + 1]);
            maxY = Math.max(maxY, to[2 * i + 1]);
        }
        for (int i = 0; i < 4; i++) {
            to[2 * i] += padding - minX;
            to[2 * i + 1] += padding - minY;
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(from, 0, to, 0, 4);
        Bitmap result = createBitmap((int) Math.ceil(maxX - minX) + 2 * padding,
                (int) Math.ceil(maxY - minY) + 2 * padding, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /**
     * A box blur of the given radius in pixels, run across and then down; a radius below 1
     * returns the image as it is.
     */
    public static Bitmap fastblur(Bitmap bitmap, int radius) {
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pass = new int[w * h];
        boxBlur(pixels, pass, w, h, radius, 1, w);
        boxBlur(pass, pixels, h, w, radius, w, 1);
        Bitmap result = createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with its neighbours along one axis: lines of length pixels, step apart,
     * the lines themselves lineStep apart; the window is clamped at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
