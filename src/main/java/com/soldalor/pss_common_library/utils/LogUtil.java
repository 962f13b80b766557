/*
 * Wraps Android's Log with a fixed prefix per level and, when MainActivity.m_debugMode is on, also
 * appends the same line, prefixed with the tag, to a log file through FileUtil. Errors and
 * warnings are always sent to Log. Debug and wtf messages go out only if the tag passes the tag
 * filter. Info and verbose output happens only when the local forceLogging flag in those methods
 * is true. All members are static, so the filter and prefixes are shared by every caller.
 */
package com.soldalor.pss_common_library.utils;

import android.util.Log;

import com.soldalor.perfectscreenshotadfree.MainActivity;

public class LogUtil {
    private static final String ERROR = "ERROR LOG:   ";
    private static final String WARN = "WARN LOG:    ";
    private static final String INFO = "INFO LOG:    ";
    private static final String DEBUG = "DEBUG LOG:   ";
    private static final String VERBOSE = "VERBOSE LOG: ";
    private static final String WTF = "WTF!!!! LOG: ";
    /**
     * An empty filter lets every tag through; any other value keeps only tags that contain it.
     */
    private static String TAG_FILTER = "";

    private static final int LOG_LEVEL = 2;

    /**
     * The match is a case-insensitive substring test: a filter of "pref" accepts the tag
     * "PSSU:PreferencesUtil".
     */
    private static boolean passesTagFilter(String TAG) {
        if ("".equalsIgnoreCase(TAG_FILTER)) return true;
        //noinspection RedundantIfStatement
        if (TAG.toLowerCase().contains(TAG_FILTER.toLowerCase())) return true;
        return false;
    }

    /**
     * Each stack frame becomes one line of text. That text is logged together with the app version
     * and msg, then passed to the two-argument e so it can reach the debug log file. The same text
     * is returned to the caller.
     */
    public final static String e(String TAG, String msg, StackTraceElement[] sta) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement s : sta) {
            sb.append(s.toString()).append("\n");
        }

        Log.e(TAG, ERROR + MainActivity.getAppVersionStatic() + "\n" + msg + "\n" + sb.toString());
        e(TAG, sb.toString());

        return sb.toString();
    }

    public final static void e(String TAG, String msg) {
        Log.e(TAG, ERROR + msg);

        if (MainActivity.m_debugMode) {
            FileUtil.writeToLogFile(TAG + ": " + ERROR + msg);
        }
    }

    /**
     * With forceLogging false, the tag filter alone decides whether anything is written, to Log or
     * to the file.
     */
    public final static void wtf(String TAG, String msg) {
        boolean forceLogging = false;

        if (forceLogging || passesTagFilter(TAG)) {
            Log.wtf(TAG, WTF + msg);
            if (MainActivity.m_debugMode) {
                FileUtil.writeToLogFile(TAG + ": " + WTF + msg);
            }
        }
    }

    public final static void w(String TAG, String msg) {
        Log.w(TAG, WARN + msg);

        if (MainActivity.m_debugMode) {
            FileUtil.writeToLogFile(TAG + ": " + WARN + msg);
        }
    }

    public final static void d(String TAG, String msg) {
        boolean forceLogging = false;

        if (forceLogging || passesTagFilter(TAG)) {
            Log.d(TAG, DEBUG + msg);

            if (MainActivity.m_debugMode) {
                FileUtil.writeToLogFile(TAG + ": " + DEBUG + msg);
            }
        }
    }

    public final static void i(String TAG, String msg) {
        // Do not print unless force logging is turned on.
        boolean forceLogging = false;

        if (forceLogging) {
            Log.i(TAG, INFO + msg);

            if (MainActivity.m_debugMode) {
                FileUtil.writeToLogFile(TAG + ": " + INFO + msg);
            }
        }
    }

    public final static void v(String TAG, String msg) {
        // Do not print unless force logging is turned on.
        boolean forceLogging = false;

        if (forceLogging) {
            Log.v(TAG, VERBOSE + msg);

            if (MainActivity.m_debugMode) {
                FileUtil.writeToLogFile(TAG + ": " + VERBOSE + msg);
            }

        }
    }
}
