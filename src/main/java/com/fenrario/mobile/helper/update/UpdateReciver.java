/*
 * Handles the upgrade broadcast. When the offered "vercode" exceeds the installed version code, it
 * either opens the update dialog at once (if a verified apk is already on disk) or downloads the
 * apk from the "url" array. Download callbacks post to the handler: -2 opens the dialog, and -1
 * retries with the next URL. A completed download that fails the same MD5-plus-signature check
 * counts as an error. The fields carry this state between callbacks of one receiver instance.
 */
package com.fenrario.mobile.helper.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.dev.base.AppContext;
import com.common.dev.http.IpValidator;
import com.common.dev.util.AppUtils;
import com.common.dev.util.DownloadHelper;
import com.common.dev.util.FileMd5;

import java.io.File;
import java.util.Arrays;

/***
 * 更新升级广播接收类
 */
public class UpdateReciver extends BroadcastReceiver {

    private Context appContext;
    /**
     * Candidate download URLs, tried in array order.
     */
    private String[] urls;
    /**
     * Copied from the "md5" extra before the first download. While it is null, onComplete treats
     * every download as failed.
     */
    private String expectedMd5 = null;
    /**
     * Index of the next URL to try. It is reset to 0 for each broadcast that starts a download.
     */
    private int retryIndex = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        if (intent.getAction().equals("com.love.tuidan.action.Upgrade_Brocast")) {
            Bundle bundle = intent.getExtras();
            if (bundle == null || bundle.isEmpty()) {
                return;
            }
            // A missing "vercode" reads as 0 and is then ignored. Example: offered 12 against
            // installed 11 proceeds, while 11 against 11 does nothing.
            int code = bundle.getInt("vercode");
            urls = bundle.getStringArray("url");
            int verCode = AppUtils.getVersionCode(context);

            if (code > verCode) {
                File destFile = new File(AppUtils.getApkDir(context), "dev.apk");
                String md5 = bundle.getString("md5");
                Log.d("zip", "code=" + code + ",verCode=" + verCode);
                // An apk already on disk that passes both checks skips the download and goes
                // straight to the dialog.
                if (destFile.exists() && FileMd5.md5(destFile).equalsIgnoreCase(md5) && isSignedBySameKey(appContext, destFile)) {

                    openUpdateDialog(appContext, bundle);
                } else {

                    // Without URLs, nothing is downloaded.
                    if (urls != null && urls.length > 0) {
                        retryIndex = 0;
                        expectedMd5 = md5;
                        downloadApk(urls[0], bundle);
                    }
                }
            }
        }
    }


    /*****
     * 下载更新文件
     *
     * @param url
     */
    private void downloadApk(String url, final Bundle bundle) {

        DownloadHelper.download(appContext, url, "dev.apk", new DownloadHelper.Listener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long progress, long max) {

            }

            @Override
            public void onError(String error) {
                // Every error advances the index, but a retry is posted only while the network is
                // connected. Otherwise the chain stops. Example: with three URLs, the third
                // failure sets the index to 3, and the handler's bounds check then ends retrying.
                retryIndex = retryIndex + 1;
                if (IpValidator.isNetworkConnected(appContext)) {
                    handler.sendMessage(handler.obtainMessage(-1, bundle));
                }
            }

            @Override
            public void onComplete() {
                Log.d("zip", "onComplete url=");
                // Drops any queued handler messages before the result is verified.
                handler.removeCallbacksAndMessages(null);
                File destFile = getApkFile();
                if (expectedMd5 != null && destFile.exists() && FileMd5.md5(destFile).equalsIgnoreCase(expectedMd5)
                        && isSignedBySameKey(appContext, destFile)) {
                    handler.sendMessage(handler.obtainMessage(-2, bundle));
                } else {
                    // A failed verification is routed into onError, so it moves on to the next URL
                    // like a network failure.
                    onError("check fail");
                }
            }
        });

    }

    private File getApkFile() {
        return new File(AppUtils.getApkDir(AppContext.get()), "dev.apk");
    }

    /**
     * Returns true only when the archive declares this app's package name and its signature array
     * exactly equals the installed one. A NameNotFoundException yields false.
     */
    private static boolean isSignedBySameKey(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /******
     * 开启升级提示页面
     *
     * @param context
     * @param bundle
     */
    private void openUpdateDialog(Context context, Bundle bundle) {
        if (bundle == null || context == null) return;
        try {
            Intent intent = new Intent();
            // Starts the dialog by implicit action with the original bundle. The dialog can then
            // show "desc" and "vername" and repeat the "md5" check.
            intent.setAction("action.com.love.tuidan.UpdateDialog");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the receiver.
     * Download callbacks therefore continue on that thread.
     */
    public Handler handler = new Handler() {// 创建消息处理器对象
        @Override
        public void handleMessage(Message msg) {// 处理消息
            Bundle bundle = null;
            if (msg.obj instanceof Bundle) {
                bundle = (Bundle) msg.obj;
            }

            switch (msg.what) {
                case -2:

                    openUpdateDialog(appContext, bundle);

                    break;
                case -1:
                    // Stops once every URL has been tried.
                    if (urls != null && urls.length > retryIndex) {
                        downloadApk(urls[retryIndex], bundle);
                    }
                    break;

            }
        }
    };
}
