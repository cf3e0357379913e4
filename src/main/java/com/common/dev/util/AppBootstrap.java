/*
 * Keeps the Application's Resources in a static field so code without a Context can read strings.
 * init must run first, since resources is null until then.
 */
package com.common.dev.util;

import android.app.Application;
import android.content.res.Resources;

/**
 * 启动时保存应用资源，供无上下文处读取字符串
 */
public class AppBootstrap {

    private static Resources resources;

    public static void init(Application app) {
        resources = app.getResources();
    }

    public static String getString(int resId) {
        return resources.getString(resId);
    }
}
