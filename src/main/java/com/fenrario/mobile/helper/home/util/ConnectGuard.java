/*
 * Gates actions on a TV connection and chooses what to show when an activity is entered.
 * checkConnected opens ConnectActivity with a hint toast when RemoteControl is not connected and
 * returns the state so callers can stop. onActivityEnter opens ControlActivity on the first call
 * in the process and otherwise calls showControlHint, which shows the guide only while the stored
 * "showControl" flag is false.
 */
package com.fenrario.mobile.helper.home.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.common.dev.base.AppContext;
import com.common.dev.callback.RemoteControl;
import com.common.dev.util.AppBootstrap;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;
import com.fenrario.mobile.helper.remote.control.ControlActivity;

public class ConnectGuard {

    /**
     * 标记是否第一次运行
     * */
    private static boolean firstLaunch = true;

    /**
     * Returns the current connection state; when false and context is not null, it opens the
     * connect screen with a hint chosen by whether a target is known.
     */
    public static boolean checkConnected(final Context context) {


        boolean connected = RemoteControl.getInstance().isConnected();
        //未连接，启动连接界面
        if (!connected && context != null) {
            final Intent i = new Intent(context, ConnectActivity.class);
            final String hint = RemoteControl.getInstance().hasTarget() ?
                    AppBootstrap.getString(R.string.server_app_not_install_hint) :
                    AppBootstrap.getString(R.string.device_not_connect_hint);
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (!(context instanceof Activity)) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
            ToastHelper.makeText(context, hint).show();
        }
        return connected;
    }


    /**
     * firstLaunch is static, so it resets with each new process; only BaseActivity instances are
     * handled.
     */
    public static void onActivityEnter(Activity activity) {
        if (activity != null && activity instanceof BaseActivity) {
            if (firstLaunch) {//app第一次启动，打开遥控界面
                firstLaunch = false;
                activity.startActivity(new Intent(activity, ControlActivity.class));
                PrefsHelper.putBoolean(AppContext.getContext(), "firstPush", false);
            } else {
                showControlHint(activity);
            }
        }
    }

    /**
     * 首页进入其他页面会出现的指导页
     *
     * @param activity
     */
    public static void showControlHint(Activity activity) {
        //引导页
        if (activity != null)
            if (!PrefsHelper.getBoolean(activity, "showControl", false)) {
                ((BaseActivity) activity).showControl(activity);
                // Stored after showing, so the guide is not shown again on later entries.
                PrefsHelper.putBoolean(activity, "showControl", true);
            }
    }
}
