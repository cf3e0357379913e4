/*
 * Gathers device identifiers for statistics: the telephony device id, the Android id, the build
 * serial and the wlan0 and eth0 MAC addresses. Every getter except the serial turns absence or
 * failure into "".
 */
package com.common.dev.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备标识（统计头信息用），取不到时为""
 */
public class DeviceInfo {

    public static String getDeviceId(Context context) {
        try {
            // Throws without the phone-state permission and returns null on devices without
            // telephony; both cases end as "".
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            // no permission or no telephony
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getSerialNumber() {
        // Returned exactly as the platform reports it, with no null or empty check.
        return Build.SERIAL;
    }

    public static String getWlanMac() {
        return readMac("wlan0");
    }

    public static String getEthMac() {
        return readMac("eth0");
    }

    private static String readMac(String iface) {
        BufferedReader reader = null;
        try {
            // The kernel exposes each interface's MAC as one text line in sysfs. A missing
            // interface makes the open fail, which gives "".
            reader = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/address"));
            String mac = reader.readLine();
            return mac == null ? "" : mac.trim();
        } catch (Exception e) {
            return "";
        } finally {
            AppUtils.closeQuietly(reader);
        }
    }
}
