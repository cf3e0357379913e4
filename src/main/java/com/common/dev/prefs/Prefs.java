/*
 * Wraps the app's default SharedPreferences, fetched anew on each call from AppContext.get(), so
 * callers need no Context of their own. Missing strings read as "" and missing ints as 0.
 */
package com.common.dev.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.common.dev.base.AppContext;

/**
 * 无需上下文的偏好存储（应用默认SharedPreferences）
 */
public class Prefs {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.get());
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // commit writes to disk synchronously and blocks the caller until the write finishes.
        prefs().edit().putString(key, value).commit();
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }
}
