package com.fenrario.mobile.helper.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import com.common.dev.http.HttpFetcher;
import com.common.dev.prefs.Prefs;
import com.common.dev.util.VideoSiteMatcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App data facade: the TV's own HTTP through UrlBuilder, the rest from the backend (issue 5).
 */
public class PluginManager {

    /** Set once init is done; SplashActivity waits on it */
    public static volatile boolean initialized = false;

    private static PluginManager instance = null;

    private Context context;

    public static PluginManager getInstance() {
        if (null == instance) {
            synchronized (PluginManager.class) {
                if (null == instance) {
                    instance = new PluginManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        initialized = true;
    }

    /** {status,msg}: status >= 0 when the TV opened the app */
    public Bundle openApp(Bundle data) {
        return tvReply(HttpFetcher.get(UrlBuilder.buildStartUrl(data.getString("ip"), data.getString("packageName"))));
    }

    /** {status,msg,needVerifyCode}; the TV fetches the package from its download url when one is known */
    public Bundle installApp(Bundle data) {
        String url = data.getString("path");
        try {
            url = new JSONObject(Prefs.getString("server_apk_json")).optString("url", url);
        } catch (Exception e) {
        }
        return tvReply(HttpFetcher.get(UrlBuilder.buildInstallUrl(data.getString("ip"), url, data.getString("packageName"))));
    }

    /** The TV answers {msg}, with "成功" in msg on success */
    private static Bundle tvReply(String res) {
        Bundle b = new Bundle();
        b.putInt("status", -1);
        try {
            JSONObject json = new JSONObject(res);
            String msg = json.optString("msg");
            boolean verify = json.optBoolean("needVerifyCode");
            b.putString("msg", msg);
            b.putBoolean("needVerifyCode", verify);
            b.putInt("status", msg.contains("成功") ? 1 : verify ? 0 : -1);
        } catch (Exception e) {
        }
        return b;
    }

    public String getSiteName(String url) {
        return VideoSiteMatcher.getSiteName(url);
    }

    // Backend data (issue 5)

    public String getTvAppJson() {
        return null;
    }

    public void setCurrentDevice(Bundle device) {
    }

    /** 0 = not handled */
    public int sendKey(int keyCode) {
        return 0;
    }

    public String getHelpUrl() {
        return null;
    }

    public String getPanList() {
        return null;
    }

    public String getTopVideoList() {
        return null;
    }

    public String searchAssociation(String keyword) {
        return null;
    }

    public String getSearchUrl(String keyword) {
        return null;
    }

    public String getSearchUrlByKey(String siteLink, String encodedKey) {
        return null;
    }

    public String getHookScript() {
        return null;
    }

    public Object getWebViewInterface(WebView webView) {
        return null;
    }

    public boolean isBlackUrl(String url) {
        return false;
    }

    public String getPluginVersion() {
        return null;
    }

    public SQLiteDatabase openLiveDataDb() {
        return null;
    }

    public String getEpgData(String vid, String epgId) {
        return null;
    }

    public long getServerTime() {
        return 0;
    }

    public String getAppList() {
        return null;
    }

    /** [{title,poster,score,url}] for the video tab */
    public JSONArray getVideoList() {
        return new JSONArray();
    }
}
