/*
 * Pairs a FontUtil.enRobotFont value with its Typeface; the constructor sets both public fields.
 */
package com.soldalor.pss_common_library.objects;

import android.graphics.Typeface;

import com.soldalor.pss_common_library.utils.FontUtil;

public class Font {
    public FontUtil.enRobotFont fontType;
    public Typeface typeface;

    public Font(FontUtil.enRobotFont fontType, Typeface typeface) {
        this.fontType = fontType;
        this.typeface = typeface;
    }
}
