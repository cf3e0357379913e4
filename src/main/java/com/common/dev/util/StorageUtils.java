/*
 * Gives the private files/download directory, creating it when needed.
 */
package com.common.dev.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** 下载与升级包共用的目录（应用私有目录下的download） */
    public static File getStorageDir(Context context) {
        File dir = new File(context.getFilesDir(), "download");
        // mkdirs does nothing when the directory already exists. Its result is ignored, so a
        // creation failure is not reported here.
        dir.mkdirs();
        return dir;
    }
}
