package com.fenrario.mobile.helper.api;

import android.content.Context;

import java.io.InputStream;

public class AssetReader {

    public static String readAsset(Context context, String fileName) {
        InputStream cfgInput = openAsset(context, fileName);
        return null == cfgInput ? null : readStream(cfgInput);
    }

    public static InputStream openAsset(Context context, String fileName) {
        InputStream cfgInput = null;
        try {
            cfgInput = context.getApplicationContext().getResources().getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cfgInput;
    }

    private static String readStream(InputStream stream) {
        String result = null;

        if (null != stream) {
            try {
                byte[] buffer = new byte[1024];
                int len = 0;
                StringBuffer sb = new StringBuffer();

                while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
                    sb.append(new String(buffer, 0, len));
                }
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
