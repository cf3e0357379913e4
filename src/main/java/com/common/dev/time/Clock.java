/*
 * Returns wall-clock milliseconds since the epoch; the context argument is ignored.
 */
package com.common.dev.time;

import android.content.Context;

/**
 * 当前时间（毫秒）
 */
public class Clock {

    public static long now(Context context) {
        return System.currentTimeMillis();
    }
}
