/*
 * Keeps one process-wide static weak reference to an activity, so holding it here does not stop
 * that activity from being garbage collected.
 */
package com.common.dev.cache;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    public static WeakReference<Activity> currentActivity;
}
