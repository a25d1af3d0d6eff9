/*
 * Static wrapper over android.util.Log that passes verbose, debug, info, warning and error
 * messages on only while one shared static flag is set, and prefixes every tag through uplayTag.
 * The flag starts false, so nothing is logged until enableLog or setLoggableFlag(true) runs. Null
 * messages are always dropped.
 */
package com.seldato.tools;

import android.util.Log;

/**
 * Logging wrapper that only forwards messages while logging is enabled.
 */
public class LogUplay {
    public static void setLoggableFlag(final boolean loggable) {
        mIsLoggable = loggable;
    }

    public static boolean isLoggable() {
        return mIsLoggable;
    }

    public static void v(final String tag, final String msg) {
        if (mIsLoggable && msg != null) Log.v(uplayTag(tag), msg);
    }

    public static void d(final String tag, final String msg) {
        if (mIsLoggable && msg != null) Log.d(uplayTag(tag), msg);
    }

    public static void i(final String tag, final String msg) {
        if (mIsLoggable && msg != null) Log.i(uplayTag(tag), msg);
    }

    public static void w(final String tag, final String msg) {
        if (mIsLoggable && msg != null) Log.w(uplayTag(tag), msg);
    }

    public static void e(final String tag, final String msg) {
        if (mIsLoggable && msg != null) Log.e(uplayTag(tag), msg);
    }

    public static void disableLog() {
        setLoggableFlag(false);
    }

    public static void enableLog() {
        setLoggableFlag(true);
    }

    /**
     * Prefixes the caller's tag, e.g. "Net" becomes "Uplay || Net"; a null tag becomes "Uplay ||
     * null" through string concatenation.
     */
    public static String uplayTag(final String tag) {
        return  "Uplay || " + tag;
    }


    /**
     * Read by every logging method; the false default keeps output off until it is enabled.
     */
    private static boolean mIsLoggable = false;
}
