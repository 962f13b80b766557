/*
 * Builds the picker's layout in onCreate: a vertical stack of rows of up to four square swatches,
 * sixteen in all, the colour passed in followed by the fifteen fixed colours.
 */
package com.soldalor.perfectscreenshotadfree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lets the user pick a colour from a grid of swatches; the current colour comes first. A tap
 * hands the swatch's colour to the listener and closes the dialog. Each swatch carries its colour
 * as its tag.
 */
public class ColorPickerDialog extends Dialog {
    private static final int[] COLORS = {
            Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF009688, 0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548};
    private static final int COLUMNS = 4;
    private final OnColorChangedListener listener;
    private final int initialColor;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_pick_color);
        // 56 dp turned into pixels; at density 2 each swatch is 112 px square.
        int size = (int) (56 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        // Runs COLORS.length + 1 times, because index 0 is the initial colour and every later
        // index i maps to COLORS[i - 1].
        for (int i = 0; i <= COLORS.length; i++) {
            // A new row starts at indexes 0, 4, 8 and 12, so the sixteen swatches fill four full
            // rows; index 0 creates the first row, so row is set before any addView.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            // Final so the click listener below can capture this swatch's own colour.
            final int color = i == 0 ? initialColor : COLORS[i - 1];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // The margins are raw pixels, not scaled by density as size is.
            params.setMargins(4, 4, 4, 4);
            row.addView(swatch, params);
        }
        setContentView(grid);
    }
}
