/*
 * Gives screens one object for app data. init loads the backend's /plugin config, which the
 * search, key, blacklist, help, version and hook getters read, falling back to defaults when a key
 * is absent. Other getters call backend paths directly and return the raw text. openApp and
 * installApp talk to the TV through UrlBuilder URLs and turn its reply into a status Bundle, and
 * JsBridge lets a web page push a link into the app by local broadcast.
 */
package com.fenrario.mobile.helper.api;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.common.dev.http.HttpFetcher;
import com.common.dev.prefs.Prefs;
import com.common.dev.prefs.Settings;
import com.common.dev.util.VideoSiteMatcher;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App data facade: the TV's own HTTP through UrlBuilder, the rest from the backend.
 */
public class PluginManager {

    /** Set once init is done; SplashActivity waits on it */
    public static volatile boolean initialized = false;

    /**
     * Created lazily by getInstance, with a second check under the class lock.
     */
    private static PluginManager instance = null;

    /**
     * The application context from init; JsBridge also uses it to get the LocalBroadcastManager.
     */
    private Context context;
    /** The backend's /plugin data: help_url, version, black_urls, hook_script, search, keys */
    private volatile JSONObject config = new JSONObject();
    /**
     * Stored only; nothing here reads it.
     */
    private Bundle currentDevice;
    /** The live database is fetched once per init */
    private boolean liveDbFetched;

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
        synchronized (this) {
            // Cleared under the same lock as openLiveDataDb, so the next call fetches live.db
            // afresh.
            liveDbFetched = false;
        }
        try {
            // config is replaced only when the reply parses, and a null body lands in the catch
            // too. On failure the previous config stays; on the first init that is an empty
            // object, so the getters fall back to their defaults.
            config = new JSONObject(backend("/plugin"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when /plugin failed, so waiters go ahead with the default config.
        initialized = true;
    }

    /** GET on the backend (setting backend_url); null on failure */
    private static String backend(String path) {
        // The base URL is read through Settings on every call, so a changed backend_url preference
        // takes effect at once.
        return HttpFetcher.get(Settings.get("backend_url") + path);
    }

    private static String encode(String s) {
        try {
            // Null becomes an empty string, and UTF-8 form encoding turns spaces into '+'.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** {status,msg}: status >= 0 when the TV opened the app */
    public Bundle openApp(Bundle data) {
        // The TV's reply, or null if the request failed, goes straight to tvReply.
        return tvReply(HttpFetcher.get(UrlBuilder.buildStartUrl(data.getString("ip"), data.getString("packageName"))));
    }

    /**
     * {status,msg,needVerifyCode}; the TV fetches the package from its download url when one is known.
     * The code the TV showed, when given, goes with the request.
     */
    public Bundle installApp(Bundle data) {
        String url = data.getString("path"), code = data.getString("verifyCode");
        try {
            // A url in the stored server_apk_json replaces the caller's path. A missing key keeps
            // path, and an empty or unparsable preference throws and also keeps path.
            url = new JSONObject(Prefs.getString("server_apk_json")).optString("url", url);
        } catch (Exception e) {
        }
        // The code, when present, is URL-encoded and appended as a code parameter after the built
        // install URL.
        return tvReply(HttpFetcher.get(UrlBuilder.buildInstallUrl(data.getString("ip"), url, data.getString("packageName"))
                + (code == null ? "" : "&code=" + encode(code))));
    }

    /** The TV answers {msg}, with "成功" in msg on success */
    private static Bundle tvReply(String res) {
        Bundle b = new Bundle();
        // Starts as -1, so a null or non-JSON reply yields status -1 with no msg.
        b.putInt("status", -1);
        try {
            JSONObject json = new JSONObject(res);
            String msg = json.optString("msg");
            boolean verify = json.optBoolean("needVerifyCode");
            b.putString("msg", msg);
            b.putBoolean("needVerifyCode", verify);
            // For example, {"msg":"x","needVerifyCode":true} gives status 0, which asks for the
            // code. A msg containing 成功 gives 1 whatever needVerifyCode says, and anything else
            // gives -1.
            b.putInt("status", msg.contains("成功") ? 1 : verify ? 0 : -1);
        } catch (Exception e) {
        }
        return b;
    }

    public String getSiteName(String url) {
        return VideoSiteMatcher.getSiteName(url);
    }

    // Backend data

    /** {url,md5,size} of the TV app's server.apk */
    public String getTvAppJson() {
        return backend("/tvapp");
    }

    public void setCurrentDevice(Bundle device) {
        currentDevice = device;
    }

    /** 0 = not handled; the backend's keys map may say otherwise */
    public int sendKey(int keyCode) {
        JSONObject keys = config.optJSONObject("keys");
        // Keys are key codes as decimal text; for example, with keys {"24":1}, sendKey(24) returns
        // 1 and sendKey(25) returns 0.
        return keys == null ? 0 : keys.optInt(String.valueOf(keyCode), 0);
    }

    public String getHelpUrl() {
        return config.optString("help_url", null);
    }

    public String getPanList() {
        return backend("/pan_list");
    }

    public String getTopVideoList() {
        return backend("/top_video");
    }

    /** JSON array of words containing keyword */
    public String searchAssociation(String keyword) {
        return backend("/suggest?wd=" + encode(keyword));
    }

    public String getSearchUrl(String keyword) {
        JSONObject search = config.optJSONObject("search");
        // Every "[@wd]" in the url becomes the URL-encoded keyword; a search object without a url
        // gives "" rather than null.
        return search == null ? null : search.optString("url").replace("[@wd]", encode(keyword));
    }

    /** The backend's search url for a site link, null for a site it has none for */
    public String getSearchUrlByKey(String siteLink, String encodedKey) {
        JSONObject search = config.optJSONObject("search");
        JSONObject sites = search == null ? null : search.optJSONObject("sites");
        String url = sites == null ? null : sites.optString(siteLink, null);
        // encodedKey is inserted unchanged, so the caller must supply it already encoded.
        return url == null ? null : url.replace("[@wd]", encodedKey);
    }

    public String getHookScript() {
        return config.optString("hook_script", null);
    }

    /** The page's JS object, see JsBridge */
    public Object getWebViewInterface(WebView webView) {
        // The WebView argument is unused; each call returns a new bridge tied to this manager's
        // context.
        return new JsBridge();
    }

    /** A page's win_tp.play(link, title) lights ThirdPlatformActivity's push button */
    public class JsBridge {
        /**
         * The annotation is what exposes play to page script on newer Android versions.
         */
        @JavascriptInterface
        public void play(String link, String title) {
            try {
                JSONObject data = new JSONObject();
                data.put("link", link);
                data.put("title", title);
                // Receivers registered with LocalBroadcastManager for this action get the JSON in
                // the data extra.
                Intent intent = new Intent("com.fenrario.mobile.helper.PUSH");
                intent.putExtra("data", data.toString());
                // in-app only, so no other app can send it
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** True when the url contains one of the backend's black_urls */
    public boolean isBlackUrl(String url) {
        JSONArray black = config.optJSONArray("black_urls");
        // A null url or a missing black_urls list gives false. Matching is plain substring
        // containment, and the first hit wins.
        for (int i = 0; url != null && black != null && i < black.length(); i++) {
            if (url.contains(black.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getPluginVersion() {
        return config.optString("version", null);
    }

    /** live.db fetched from the backend into the files dir (the last one kept when that fails), opened read-only */
    public synchronized SQLiteDatabase openLiveDataDb() {
        File file = new File(context.getFilesDir(), "live.db");
        // Only a download that fully succeeds and is renamed sets the flag, so a failed fetch is
        // retried on the next call.
        if (!liveDbFetched) {
            // Downloading to a .tmp file first means a failed transfer leaves the last good
            // live.db untouched.
            File tmp = new File(file.getPath() + ".tmp");
            liveDbFetched = HttpFetcher.download(Settings.get("backend_url") + "/live.db", tmp) && tmp.renameTo(file);
        }
        // Null when no fetch has ever succeeded and no earlier file exists.
        return file.exists() ? SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY) : null;
    }

    /** [{startTime,endTime,text}] of the channel's programmes today */
    public String getEpgData(String vid, String epgId) {
        return backend("/epg?vid=" + encode(vid) + "&epg_id=" + encode(epgId));
    }

    /** The backend's clock in ms, 0 when it can't be read */
    public long getServerTime() {
        try {
            // A null body, non-JSON text or a missing time field all land in the catch.
            return new JSONObject(backend("/time")).getLong("time");
        } catch (Exception e) {
            return 0;
        }
    }

    public String getAppList() {
        return backend("/apps");
    }

    /** [{title,poster,score,url}] for the video tab */
    public JSONArray getVideoList() {
        try {
            // Gives an empty array instead of null when the request or the parse fails.
            return new JSONArray(backend("/videos"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
