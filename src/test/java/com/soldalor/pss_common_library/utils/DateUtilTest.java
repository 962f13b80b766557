/*
 * Checks that DateUtil.getToday matches the current date formatted as yyyyMMdd in the US locale.
 */
package com.soldalor.pss_common_library.utils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class DateUtilTest {
    @Test
    public void todayIsTheYearMonthAndDayInEightDigits() {
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), DateUtil.getToday());
    }
}
