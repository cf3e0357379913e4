/*
 * Routes every variant to Log.d, using the tag "Logger" when none is given. String.valueOf makes a
 * null message print as "null" instead of failing.
 */
package com.common.dev.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void print(String msg) {
        log(TAG, msg);
    }
}
