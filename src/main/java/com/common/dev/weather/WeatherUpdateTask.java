/*
 * Resolves and stores the city code for weather updates as a periodic background task. run takes
 * the code from the collected parameters, falling back to the saved preference. When both are
 * empty, it looks up the city name through an IP lookup service and maps it to a code with
 * CityCodeDatabase, using a fixed code as the last fallback. It then saves the result. Parameters
 * arrive through collectData before run.
 */
package com.common.dev.weather;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.dev.http.HttpFetcher;
import com.common.dev.prefs.CityPrefs;
import com.common.dev.prefs.Settings;
import com.common.dev.service.BackgroundTask;
import com.common.dev.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUpdateTask implements BackgroundTask {

    private Context context;
    /**
     * Accumulates extras across collectData calls; a later bundle overwrites keys with the same
     * name.
     */
    private Bundle params = new Bundle();
    private CityCodeDatabase cityDb;

    public WeatherUpdateTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        if (AppUtils.isUpdateBlocked(context)) {
            return;
        }

        try {
            String cityCode = params.getString("cityid", CityPrefs.getCityId(context));

            if (TextUtils.isEmpty(cityCode)) {
                // Opened only on this path; the finally block closes it.
                cityDb = new CityCodeDatabase(context);
                String cityName = fetchCityByIp();
                cityCode = cityDb.queryCityCode(cityName);
            }
            if (TextUtils.isEmpty(cityCode)) {
                cityCode = "101010100";
            }

            CityPrefs.saveCityId(context, cityCode);

            try {
                params.getString("get_pm_msg");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cityDb != null) {
                cityDb.close();
            }
        }
    }

    @Override
    public int getIntervalMillis() {
        // 3 × 60 × 60 × 1000 = 10,800,000 ms.
        return 3 * 60 * 60 * 1000; // 3小时
    }

    @Override
    public void collectData(Bundle b) {
        if (b != null && b.size() > 0) {
            params.putAll(b);
        }
    }


    /**
     * Returns the JSON "city" field, or the fixed default name when the response is empty or
     * invalid JSON. An absent field gives an empty string, which leads run to the fallback code.
     */
    private String fetchCityByIp() {
        String json = HttpFetcher.get(Settings.get("ip_lookup_url"));
        String defaultName = "北京";
        String city = defaultName;

        if (TextUtils.isEmpty(json)) {
            return city;
        }
        try {
            city = new JSONObject(json).optString("city");
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultName;
        }

        return city;
    }
}
