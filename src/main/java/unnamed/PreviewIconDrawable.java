/*
 * Draws the session's custom background colour as a filled circle centred in the drawable's
 * bounds, with an intrinsic size of 32 dp square; alpha and colour filter go to the paint passed
 * in.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.soldalor.perfectscreenshotadfree.SettingsActivity;
import com.soldalor.pss_common_library.SessionData;

/**
 * A round swatch of the current background colour.
 */
public class PreviewIconDrawable extends Drawable {
    private final Paint paint;
    private final int size;

    public PreviewIconDrawable(SettingsActivity activity, Paint paint) {
        this.paint = paint;
        // Converts 32 dp to pixels, and the cast drops the fraction: a density of 2.0 gives 64 px,
        // while 1.33 gives 42.56 and so 42.
        this.size = (int) (32 * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        // The colour is read on each draw rather than at construction, so a redraw shows the
        // latest pick.
        paint.setColor(SessionData.getInstance().getCustomBackgroundColor());
        // The radius is half the shorter side, so the circle always fits: bounds 100 by 60 give
        // radius 30.
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(),
                Math.min(getBounds().width(), getBounds().height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because nothing is drawn outside the circle.
        return PixelFormat.TRANSLUCENT;
    }
}
