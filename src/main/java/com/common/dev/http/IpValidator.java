/*
 * Checks whether a string is a dotted-decimal IPv4 address and queries the system connectivity and
 * Wi-Fi services about the current network. activeNetwork is package-visible and shared with
 * NetListnerReceiver, which compares its results over time.
 */
package com.common.dev.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.regex.Pattern;

/**
 * IP校验与网络状态
 */
public class IpValidator {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** 点分十进制IPv4地址 */
    public static boolean isValid(String ip) {
        // matches() requires the whole string to fit the pattern, so surrounding text or a fifth
        // octet fails.
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static boolean isValidIp(String ip) {
        return isValid(ip);
    }

    static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** 当前WIFI名称，去掉SSID两侧的引号 */
    public static String getWifiName(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo().getSSID();
        // Double quotes around the SSID are removed, so a quoted Home becomes Home, and a null
        // SSID becomes the empty string.
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}
