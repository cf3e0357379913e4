/*
 * Application for the Robolectric runs. onCreate starts the StandIns processes, marks Wi-Fi
 * connected and writes every StandIns.settings entry into the default SharedPreferences before
 * MyApplication.onCreate reads them.
 */
package com.fenrario.mobile.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrario.mobile.helper.base.MyApplication;

import java.util.Map;

/**
 * The app under Robolectric (robolectric.properties): before MyApplication starts the app's parts,
 * the stand-ins run, the device is on Wi-Fi and the settings point at the stand-ins.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        StandIns.start();
        StandIns.wifiOn(this);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (Map.Entry<String, String> setting : StandIns.settings(this).entrySet()) {
            editor.putString(setting.getKey(), setting.getValue());
        }
        // commit writes synchronously, so the values are stored before super.onCreate starts the
        // app's parts.
        editor.commit();
        super.onCreate();
    }
}
