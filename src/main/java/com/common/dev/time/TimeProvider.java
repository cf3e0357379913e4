package com.common.dev.time;

import android.content.Context;

public class TimeProvider {

    public static long getTime(Context context) {
        return Clock.now(context);
    }
}
