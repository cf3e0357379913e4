/*
 * Reads and writes the city keys in the default preferences through Prefs. The context arguments
 * go unused, and an absent key reads as "".
 */
package com.common.dev.prefs;

import android.content.Context;

/**
 * 城市信息
 */
public class CityPrefs {

    public static String getCityName(Context context) {
        return Prefs.getString("city_name");
    }

    public static String getCityId(Context context) {
        return Prefs.getString("city_id");
    }

    public static void saveCityId(Context context, String cityId) {
        Prefs.putString("city_id", cityId);
    }
}
