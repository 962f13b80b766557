/*
 * Holds app-wide identity values: a paid flag, a log tag prefix, an app name and a key array. init
 * switches TAG_PREFX to the paid prefix when IS_PAID_APP is set, so code that reads it before init
 * sees the default prefix.
 */
package com.soldalor.pss_common_library.objects;

public class AppInfo {
    public static final boolean IS_PAID_APP = true;
    public static String TAG_PREFX = "PSS_";
    public static String APP_NAME = "PSS ULTRA";
    public static final byte[] HMAC_KEY = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    public static void init() {
        if (IS_PAID_APP) {
            TAG_PREFX = "PSSU_";
            APP_NAME = "PSS ULTRA";
        }
    }
}
