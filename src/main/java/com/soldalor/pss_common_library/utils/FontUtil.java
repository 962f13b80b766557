package com.soldalor.pss_common_library.utils;

import android.graphics.Typeface;

import com.soldalor.pss_common_library.objects.Font;

import java.util.ArrayList;
import java.util.List;

public final class FontUtil {
    private static Typeface defaultTypeface;

    //set the default typeface, returned when no matching font is registered
    public static void setDefaultTypeface(Typeface tf) {
        defaultTypeface = tf;
    }
    //get typeface by Roboto font type, falling back to the default typeface
    public static Typeface getRobotoTypeface(enRobotFont en) {
        Typeface ret = defaultTypeface;
        for (Font o : Roboto) {
            if (o.fontType == en)
                ret = o.typeface;
        }
        return ret;
    }

    ////////////////////////
    //Predefined Fonts and tags
    ////////////////////////

    public static List<Font> Roboto = new ArrayList<Font>();

    public static enum enRobotFont {
        black,
        blackItalic,
        bold,
        boldCondensed,
        boldCondensedItalic,
        boldItalic,
        condensed,
        condensedItalic,
        italic,
        light,
        lightItalic,
        medium,
        mediumItalic,
        regular,
        thin,
        thinItalic;
    }
}
