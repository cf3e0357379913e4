/*
 * Static wrappers over one private SharedPreferences file named "peacock_helper". Writes use
 * commit(), which blocks until the value is stored. Getters return the given default when the key
 * is absent, and the OrEmpty and OrFalse forms fix that default to "" or false.
 */
package com.fenrario.mobile.helper.api;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    /**
     * Goes through the application context, so every caller reaches the same file whichever
     * Context it passes.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("peacock_helper", Context.MODE_PRIVATE);
    }

    public static void putInt(Context ctx, String key, int value) {
        getPrefs(ctx).edit().putInt(key, value).commit();
    }

    public static void putString(Context ctx, String key, String value) {
        getPrefs(ctx).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        getPrefs(ctx).edit().putBoolean(key, value).commit();
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type; the
     * default only covers a missing key.
     */
    public static int getInt(Context ctx, String key, int defVal) {
        return getPrefs(ctx).getInt(key, defVal);
    }

    public static String getString(Context ctx, String key, String defVal) {
        return getPrefs(ctx).getString(key, defVal);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defVal) {
        return getPrefs(ctx).getBoolean(key, defVal);
    }

    public static String getStringOrEmpty(Context ctx, String key) {
        return getString(ctx, key, "");
    }

    public static boolean getBooleanOrFalse(Context ctx, String key) {
        return getBoolean(ctx, key, false);
    }

}
