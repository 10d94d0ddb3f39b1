/*
 * Passes tag and message straight to android.util.Log at debug or error level.
 */
package com.cyratra.android.utils;

import android.util.Log;

/**
 * Logging over {@link Log}.
 */
public class TBLLogger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
