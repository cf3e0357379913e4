/*
 * Downloads a URL into a file in StorageUtils' directory, doing the transfer inside a Runnable
 * handed to TaskExecutor.executeCached. The listener hears onStart, then onProgress after every
 * chunk written, then one of onComplete or onError. All of these run on the download thread, so UI
 * callers must switch threads themselves.
 */
package com.common.dev.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：在后台线程把url下载到下载目录中的fileName，过程回调给listener（回调在下载线程上）
 */
public class DownloadHelper {

    public interface Listener {
        void onStart();

        void onProgress(long current, long max);

        void onError(String message);

        void onComplete();
    }

    public static File getDownloadDir(Context context) {
        return StorageUtils.getStorageDir(context);
    }

    public static void download(Context context, final String url, String fileName, final Listener listener) {
        // The target path is fixed before the task runs, and an existing file of that name is
        // overwritten.
        final File file = new File(getDownloadDir(context), fileName);
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                String error = null;
                HttpURLConnection conn = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // The request fails if connecting takes over ten seconds or if no data arrives
                    // for thirty seconds.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    // Any non-2xx status becomes a failure; for example, a 404 reaches onError as
                    // "http 404".
                    if (code < 200 || code >= 300) {
                        throw new Exception("http " + code);
                    }
                    // getContentLength is -1 when the server sends no length, so listeners must
                    // accept max = -1.
                    long max = conn.getContentLength();
                    long current = 0;
                    in = conn.getInputStream();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        // Reported after each read of at most 8192 bytes; current is the running
                        // byte total.
                        listener.onProgress(current, max);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // String.valueOf turns a null message into the text "null", so an exception
                    // without a message still counts as an error.
                    error = String.valueOf(e.getMessage());
                } finally {
                    AppUtils.closeQuietly(in);
                    AppUtils.closeQuietly(out);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // The streams are already closed at this point, so the file is complete on disk
                // when onComplete runs.
                if (error == null) {
                    listener.onComplete();
                } else {
                    // A partial file is not kept.
                    file.delete();
                    listener.onError(error);
                }
            }
        });
    }
}
