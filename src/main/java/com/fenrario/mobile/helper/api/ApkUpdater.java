/*
 * Keeps a server-published APK downloaded to local storage and checked against its MD5.
 * checkServerApk works on a background task. It reads the current JSON descriptor from
 * PluginManager, or the last stored copy, and parses url, md5 and size from it. It keeps an
 * existing server.apk only when its length and MD5 both match; otherwise it deletes that file and
 * downloads it again. The public apkDownloaded flag is set to true only after an MD5 check passes,
 * either on the existing file or when a download completes.
 */
package com.fenrario.mobile.helper.api;

import android.text.TextUtils;

import com.common.dev.base.AppContext;
import com.common.dev.prefs.Prefs;
import com.common.dev.util.DownloadHelper;
import com.common.dev.util.Logger;
import com.common.dev.util.FileMd5;
import com.common.dev.util.TaskExecutor;

import java.io.File;

import org.json.JSONObject;

public class ApkUpdater {

    private static final String logTag = ApkUpdater.class.getSimpleName();

    private static ApkUpdater instance = null;

    private ApkUpdater() {
    }

    /**
     * Uses double-checked locking: the unsynchronized test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each creating one.
     */
    public static ApkUpdater getInstance() {
        if (null == instance) {
            synchronized (ApkUpdater.class) {
                if (null == instance) {
                    instance = new ApkUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * Starts false, so the first check downloads unless an existing file verifies; it is set false
     * again whenever an MD5 check fails.
     */
    public boolean apkDownloaded = false;

    public void checkServerApk() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                Logger.d(logTag, "checkServerApk");

                String json = PluginManager.getInstance().getTvAppJson();
                // Records whether the json is fresh, so that only fresh json is written back to
                // prefs below and a stored copy is never rewritten with itself.
                final boolean jsonRefresh;

                // Fall back to the last stored json when none is available now
                if (TextUtils.isEmpty(json)) {
                    jsonRefresh = false;
                    json = Prefs.getString("server_apk_json");
                } else {
                    jsonRefresh = true;
                }
                Logger.d(logTag, "json = " + json);

                // The anonymous listener captures url, md5 and size, so each must be final and
                // assigned once; the try block fills the t* temporaries instead.
                final String url;
                final String md5;
                final long size;
                boolean success = true;
                String tUrl = null;
                String tMd5 = null;
                long tSize = 0;

                try {
                    // Json that does not parse as an object, including an empty stored value,
                    // throws here and clears success, which leads to the "server request fail"
                    // branch.
                    JSONObject jsonObject = new JSONObject(json);
                    tUrl = jsonObject.optString("url");
                    tMd5 = jsonObject.optString("md5");
                    tSize = jsonObject.optLong("size");
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
                url = tUrl;
                md5 = tMd5;
                size = tSize;

                if (success
                        && !TextUtils.isEmpty(url)
                        && size > 0
                        && !TextUtils.isEmpty(md5)) {
                    if (jsonRefresh) {
                        Prefs.putString("server_apk_json", json);
                    }

                    final File apkFile = new File(DownloadHelper.getDownloadDir(AppContext.getContext()), "server.apk");
                    if (apkFile.exists()) {
                        // The length is compared before hashing, which is cheaper: for example,
                        // with size 1000 a 900-byte file is deleted as stale without computing its
                        // MD5.
                        if (apkFile.length() == size) {
                            Logger.d(logTag, "isApkDownLoad = " + apkDownloaded);
                            apkDownloaded = true;
                            if (!verifyMd5(md5, apkFile)) {
                                apkDownloaded = false;
                                apkFile.delete();
                            }
                        } else {
                            apkFile.delete();
                            Logger.d(logTag, "not newest apk");
                        }
                    }
                    // Reached when there is no file, its length was wrong, or its MD5 failed; in
                    // each case any bad file has already been deleted.
                    if (!apkDownloaded) {
                        DownloadHelper.download(AppContext.getContext(), url, "server.apk", new DownloadHelper.Listener() {
                            @Override
                            public void onStart() {
                                Logger.d(logTag, "onStart");
                            }

                            @Override
                            public void onComplete() {
                                Logger.d(logTag, "onComplete");
                                if (verifyMd5(md5, apkFile)) {
                                    apkDownloaded = true;
                                } else {
                                    // Deleting the bad file means the next check starts with no
                                    // file and downloads it again.
                                    apkDownloaded = false;
                                    apkFile.delete();
                                }
                            }

                            @Override
                            public void onProgress(long current, long max) {

                            }

                            @Override
                            public void onError(String message) {
                                Logger.d(logTag, "onError");
                            }
                        });
                    }
                } else {
                    Logger.d(logTag, "server request fail");
                }
            }
        });
    }

    /**
     * Returns true only when md5 is non-empty and equals FileMd5.md5(file) exactly, with case
     * counted; a null file or an empty expected hash returns false.
     */
    private boolean verifyMd5(String md5, File file) {
        Logger.d(logTag, "----md5校验开始----");
        if (file != null) {
            if (!TextUtils.isEmpty(md5) && TextUtils.equals(md5, FileMd5.md5(file))) {
                Logger.d(logTag, "----md5校验通过----");
                return true;
            }
            Logger.d(logTag, "----md5校验失败----");
        } else {
            Logger.d(logTag, "----server apk不存在----");
        }
        return false;
    }
}
