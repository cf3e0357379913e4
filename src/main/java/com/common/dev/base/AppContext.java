/*
 * Keeps the Application given to init in a static field for code that has no Context; before init
 * runs, get returns null and getPackageName throws NullPointerException.
 */
package com.common.dev.base;

import android.app.Application;
import android.content.Context;

/**
 * 全局Application上下文
 */
public class AppContext {

    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Context get() {
        return app;
    }

    public static Context getContext() {
        return get();
    }

    public static String getPackageName() {
        return app.getPackageName();
    }
}
