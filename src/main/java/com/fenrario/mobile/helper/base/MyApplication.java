/*
 * Application start-up wiring. In the background it initialises the plugin manager and checks for
 * the server apk. It starts device discovery and gives the upgrade task a provider that fetches
 * release data from the backend. It stores every record the remote control reports as play
 * history. startBackupOnce launches the background services at most once per process.
 */
package com.fenrario.mobile.helper.base;

import android.content.Intent;
import android.os.Bundle;

import com.common.dev.base.AppContext;
import com.common.dev.base.BaseApplication;
import com.common.dev.callback.DefaultCallback;
import com.common.dev.callback.RemoteControl;
import com.common.dev.data.model.VideoRecord;
import com.common.dev.http.HttpFetcher;
import com.common.dev.prefs.Settings;
import com.common.dev.screensaver.ScreenService;
import com.common.dev.service.BackupService;
import com.common.dev.service.SoketSpeedService;
import com.common.dev.service.UpgradeTask;
import com.common.dev.util.TaskExecutor;
import com.connectsdk.discovery.DiscoveryManager;
import com.fenrario.mobile.helper.api.ApkUpdater;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.greendao.GreenDaoUtils;
import com.fenrario.mobile.helper.greendao.VodRecord;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends BaseApplication {

    /**
     * Guarded by the synchronized startBackupOnce; it is never reset, so the services start only
     * on the first call.
     */
    private boolean backupStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs off the main thread so that plugin initialisation and the apk check do not block
        // onCreate.
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                PluginManager.getInstance().init(MyApplication.this);
                // ADB push to the TV needs server.apk at hand
                ApkUpdater.getInstance().checkServerApk();
            }
        });
        DiscoveryManager.init(this);
        // init must come before getInstance().start(), which begins scanning for devices.
        DiscoveryManager.getInstance().start();
        UpgradeTask.setDataProvider(new UpgradeTask.Provider() {
            @Override
            public Bundle provide() {
                // 服务器包信息: the backend's {vercode,vername,desc,url[],md5}
                try {
                    // A request to the "backend_url" setting plus "/upgrade". vercode and url are
                    // required: if either is missing, getInt or getJSONArray throws and the
                    // provider returns null. The other fields fall back to optString's empty
                    // string.
                    JSONObject json = new JSONObject(HttpFetcher.get(Settings.get("backend_url") + "/upgrade"));
                    JSONArray urls = json.getJSONArray("url");
                    Bundle b = new Bundle();
                    b.putInt("vercode", json.getInt("vercode"));
                    b.putString("vername", json.optString("vername"));
                    b.putString("desc", json.optString("desc"));
                    b.putString("md5", json.optString("md5"));
                    // Copies the JSON array into a String[] so that it fits in the Bundle; an
                    // empty array gives an empty url list.
                    String[] url = new String[urls.length()];
                    for (int i = 0; i < url.length; i++) {
                        url[i] = urls.getString(i);
                    }
                    b.putStringArray("url", url);
                    return b;
                } catch (Exception e) {
                    // Any network or parse failure yields null instead of a Bundle.
                    return null;
                }
            }
        });
        // what the TV plays is kept as a play record (type 2), RecordActivity reloads
        RemoteControl.getInstance().addListener(new DefaultCallback() {
            @Override
            public void onRecordChanged(VideoRecord r) {
                // The id is null so that the database assigns one. pid is stored as uuid,
                // curSetNum as index, totalSet as total and position as progress. upTime is always
                // 0.
                GreenDaoUtils.insertVodRecord(new VodRecord(null, r.pid, r.title, r.url, 2, r.curSetNum, r.totalSet, r.duration, r.position, 0));
                // Tells the open screens that the record table changed.
                AppContext.getContext().sendBroadcast(new Intent("com.fenrario.mobile.helper.REFRESH_RECORD"));
            }
        });
    }

    /**
     * 后台任务服务，每个进程只启动一次
     */
    public synchronized void startBackupOnce() {
        if (!backupStarted) {
            // The flag is set before any startService call, so a second caller waiting on the lock
            // sees true and returns.
            backupStarted = true;
            // weather (7) and sync (8) start through the service's "task" extra
            startService(new Intent(this, BackupService.class).putExtra("task", 7));
            startService(new Intent(this, BackupService.class).putExtra("task", 8));
            startService(new Intent(this, SoketSpeedService.class));
            startService(new Intent(this, ScreenService.class));
        }
    }
}
