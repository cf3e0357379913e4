/*
 * Performs blocking HTTP GETs with HttpURLConnection and either returns the body as text or writes
 * it to a file. Both entry points share fetch, which copies the response stream into a given
 * OutputStream. Failures come back as null or false rather than as exceptions.
 */
package com.common.dev.http;

import com.common.dev.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步GET请求，须在后台线程调用
 */
public class HttpFetcher {

    /**
     * Returns the body as UTF-8 text, or null on a network error or a non-2xx answer.
     */
    public static String get(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The buffer is decoded only after fetch reports success, so a partial body is never
            // returned.
            return fetch(url, out) ? out.toString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the body to the file; false on a network error or a non-2xx answer.
     */
    public static boolean download(String url, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // FileOutputStream creates or truncates the file before the request, so after a false
            // result the file can hold nothing or part of the body.
            return fetch(url, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppUtils.closeQuietly(out);
        }
    }

    private static boolean fetch(String url, OutputStream out) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connection times out after 5 seconds and a read after 10 seconds; either timeout
            // throws, which is caught below and gives false.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 returns false before the body is read.
            if (code < 200 || code >= 300) {
                return false;
            }
            in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed and the connection released on every path, including the early
            // return for a bad status.
            AppUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
