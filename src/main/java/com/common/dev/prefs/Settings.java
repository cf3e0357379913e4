/*
 * Resolves a named setting in three steps: a non-empty preference of that name wins, then the
 * app's string resource of the same name, and otherwise the result is null.
 */
package com.common.dev.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.common.dev.base.AppContext;

/**
 * 配置项：Prefs中同名项优先，否则取应用同名字符串资源，都没有则为null
 */
public class Settings {

    public static String get(String name) {
        String value = Prefs.getString(name, null);
        // An empty stored string counts as unset, so saving "" falls back to the resource rather
        // than blanking the setting.
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        Context context = AppContext.get();
        // getIdentifier returns 0 when no string resource has this name. For example,
        // get("backend_url") with neither a preference nor R.string.backend_url gives null.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
