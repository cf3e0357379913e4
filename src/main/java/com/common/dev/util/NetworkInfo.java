/*
 * Serves each location field from one cached JSON reply.
 */
package com.common.dev.util;

import android.content.Context;

import com.common.dev.http.HttpFetcher;
import com.common.dev.prefs.Settings;

import org.json.JSONObject;

/**
 * 本机公网IP的归属信息，来自IP查询接口（设置项ip_lookup_url）的JSON：
 * country, area, region, city, isp, ip。每个进程只查询一次，失败时各项为""。须在后台线程调用。
 */
public class NetworkInfo {

    private static JSONObject info;

    /**
     * Holding the class lock makes concurrent first callers wait for one request instead of each
     * fetching. A null or non-JSON body throws into the catch, and optString yields "" for any key
     * the reply lacks.
     */
    private static synchronized String get(String key) {
        if (info == null) {
            try {
                info = new JSONObject(HttpFetcher.get(Settings.get("ip_lookup_url")));
            } catch (Exception e) {
                info = new JSONObject();
            }
        }
        return info.optString(key);
    }

    /**
     * The context argument is unused by all six getters.
     */
    public static String getCountry(Context context) {
        return get("country");
    }

    public static String getArea(Context context) {
        return get("area");
    }

    public static String getRegion(Context context) {
        return get("region");
    }

    public static String getCity(Context context) {
        return get("city");
    }

    public static String getIsp(Context context) {
        return get("isp");
    }

    public static String getIp(Context context) {
        return get("ip");
    }
}
