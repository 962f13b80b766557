/*
 * Checks the bitmap helpers of ImageUtil under Robolectric by building solid-colour bitmaps and
 * sampling the sizes and pixels of the results. Each test covers one kind of step: placing an
 * overlay, squaring, resizing, alpha with tint and background, rotation, and blur.
 */
package com.soldalor.pss_common_library.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.soldalor.perfectscreenshotadfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The steps EditActivity composes its preview from.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    /**
     * An ARGB_8888 bitmap of a single colour, so any pixel of another colour shows exactly where a
     * helper drew.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void combinePlacesTheOverlayByPercents() {
        Bitmap base = solid(200, 100, Color.WHITE);
        Bitmap overlay = solid(20, 10, Color.RED);
        // The overlay's top-left corner lands at (50, 50), which is 25% of the 200 width and 50%
        // of the 100 height; the neighbours to the left and above stay white.
        Bitmap topLeft = ImageUtil.combineImages(base, overlay, ImageUtil.SizeMatch.NONE, ImageUtil.OffsetType.TOPLEFT, 50, 25, 0);
        assertEquals(Color.RED, topLeft.getPixel(50, 50));
        assertEquals(Color.WHITE, topLeft.getPixel(49, 50));
        assertEquals(Color.WHITE, topLeft.getPixel(50, 49));

        // Without placement arguments the 20x10 overlay is centred: (200 - 20) / 2 = 90 and (100 -
        // 10) / 2 = 45.
        Bitmap centred = ImageUtil.combineImages(base, overlay, ImageUtil.SizeMatch.NONE);
        assertEquals(Color.RED, centred.getPixel(90, 45));
        assertEquals(Color.WHITE, centred.getPixel(89, 45));
        // CENTER at 100% and 100% centres the overlay on the base's bottom-right corner, and the
        // last argument of 5 shifts every base pixel by 5, so base pixel (199, 99) is read at
        // (204, 104).
        Bitmap rightBottom = ImageUtil.combineImages(base, overlay, ImageUtil.SizeMatch.NONE, ImageUtil.OffsetType.CENTER, 100, 100, 5);
        assertEquals(210, rightBottom.getWidth());
        assertEquals(Color.RED, rightBottom.getPixel(5 + 199, 5 + 99));
        assertEquals(Color.WHITE, rightBottom.getPixel(5 + 179, 5 + 89));
    }

    @Test
    public void squareCentresTheImageOnItsLongestSide() {
        // The 40x100 image is padded with transparent columns to 100x100; (100 - 40) / 2 = 30, so
        // columns 30 to 69 are blue.
        Bitmap square = ImageUtil.getSquare(solid(40, 100, Color.BLUE));
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.TRANSPARENT, square.getPixel(29, 50));
        assertEquals(Color.BLUE, square.getPixel(30, 50));
        assertEquals(Color.BLUE, square.getPixel(69, 50));
        assertEquals(Color.TRANSPARENT, square.getPixel(70, 50));
    }

    @Test
    public void resizeByPercentBySideAndBySize() {
        Bitmap image = solid(200, 100, Color.GREEN);
        // A percentage of 50 halves both sides of 200x100. PORTRAIT with 300 sets the height and
        // keeps the 2:1 ratio, giving 600x300; LANDSCAPE with 50 sets the width, giving 50x25. The
        // two-int form takes the height first.
        Bitmap half = ImageUtil.getResizedBitmap(image, 50);
        assertEquals(100, half.getWidth());
        assertEquals(50, half.getHeight());
        Bitmap tall = ImageUtil.getResizedBitmap(image, MainActivity.Orientation.PORTRAIT, 300.0);
        assertEquals(600, tall.getWidth());
        assertEquals(300, tall.getHeight());
        Bitmap wide = ImageUtil.getResizedBitmap(image, MainActivity.Orientation.LANDSCAPE, 50.0);
        assertEquals(50, wide.getWidth());
        assertEquals(25, wide.getHeight());
        Bitmap stretched = ImageUtil.getResizedBitmap(image, 30, 40);
        assertEquals(40, stretched.getWidth());
        assertEquals(30, stretched.getHeight());
    }

    @Test
    public void alphaTintAndBackgroundColour() {
        Bitmap image = solid(10, 10, Color.WHITE);
        image.setPixel(0, 0, Color.TRANSPARENT);
        // The alpha of an opaque pixel becomes the given 128.
        assertEquals(128, Color.alpha(ImageUtil.setAlpha(image, 128).getPixel(5, 5)));

        // The tint recolours opaque pixels, while drawBackgroundColor fills only the transparent
        // pixel and leaves the white ones as they are.
        Bitmap tinted = ImageUtil.colorBitmap(image, Color.RED, 255);
        assertEquals(Color.RED, tinted.getPixel(5, 5));
        assertEquals("the shape stays", Color.TRANSPARENT, tinted.getPixel(0, 0));

        Bitmap backed = ImageUtil.drawBackgroundColor(image, Color.BLUE);
        assertEquals(Color.BLUE, backed.getPixel(0, 0));
        assertEquals(Color.WHITE, backed.getPixel(5, 5));
    }

    @Test
    public void rotationTurnsAndForeshortens() {
        Bitmap image = solid(100, 40, Color.BLACK);
        // All angles zero keep the size; 90 in the third angle swaps the sides within one pixel;
        // 60 in the second angle with a last argument of 3 narrows the width and makes the height
        // exceed 46.
        Bitmap flat = ImageUtil.rotateBitmap(image, 0, 0, 0, 25, 0);
        assertEquals(100, flat.getWidth());
        assertEquals(40, flat.getHeight());
        Bitmap turned = ImageUtil.rotateBitmap(image, 0, 0, 90, 25, 0);
        assertEquals(40, turned.getWidth(), 1);
        assertEquals(100, turned.getHeight(), 1);
        Bitmap leaning = ImageUtil.rotateBitmap(image, 0, 60, 0, 25, 3);
        assertTrue(leaning.getWidth() < 100);
        assertTrue("the near side looks taller", leaning.getHeight() > 40 + 6);
    }

    @Test
    public void blurMixesNeighboursOnly() {
        Bitmap halves = solid(20, 4, Color.RED);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 4; y++) {
                halves.setPixel(x, y, Color.BLUE);
            }
        }
        // The colour edge lies between x 9 and 10; with radius 2, x 7 and 12 keep their colour
        // while x 8 and 11 are mixed, and radius 0 gives back a bitmap equal to the input.
        Bitmap blurred = ImageUtil.fastblur(halves, 2);
        assertEquals(Color.RED, blurred.getPixel(7, 2));
        assertNotEquals(Color.RED, blurred.getPixel(8, 2));
        assertNotEquals(Color.BLUE, blurred.getPixel(11, 2));
        assertEquals(Color.BLUE, blurred.getPixel(12, 2));
        assertEquals(halves, ImageUtil.fastblur(halves, 0));
    }
}
