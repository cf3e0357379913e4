/*
 * Reads a file from the app's assets as a String. readAsset opens the file with openAsset and
 * drains it with readStream, which always closes the stream. Any failure gives null instead of an
 * exception.
 */
package com.fenrario.mobile.helper.api;

import android.content.Context;

import com.common.dev.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetReader {

    public static String readAsset(Context context, String fileName) {
        InputStream cfgInput = openAsset(context, fileName);
        return null == cfgInput ? null : readStream(cfgInput);
    }

    /**
     * Returns null when the asset cannot be opened, for example when it is missing. The caller
     * owns any stream returned and must close it.
     */
    public static InputStream openAsset(Context context, String fileName) {
        InputStream cfgInput = null;
        try {
            cfgInput = context.getApplicationContext().getResources().getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cfgInput;
    }

    /**
     * Copies the stream in 1024-byte chunks, then decodes it with the platform default charset.
     * The finally block closes the stream even when a read fails, and a failure leaves the result
     * null.
     */
    private static String readStream(InputStream stream) {
        String result = null;

        if (null != stream) {
            try {
                byte[] buffer = new byte[1024];
                int len = 0;
                ByteArrayOutputStream sb = new ByteArrayOutputStream();

                while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
                    sb.write(buffer, 0, len);
                }
                // decoded once, so a character split across two reads stays whole
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(stream);
            }
        }

        return result;
    }

}
