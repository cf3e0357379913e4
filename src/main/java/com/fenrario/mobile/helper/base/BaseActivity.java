/*
 * Base activity for the app's screens. After initBase, it forwards connection-change broadcasts to
 * the onCommonBroadcast hook. It also shows one-time guide pages and a shared floating remote
 * button. isResume follows onResume and onPause. onDestroy unregisters the receiver and hides the
 * button.
 */
package com.fenrario.mobile.helper.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.home.widget.FloatingRemoteButton;
import com.fenrario.mobile.helper.home.widget.GuidePage;

public class BaseActivity extends com.common.dev.base.BaseActivity {

    /**
     * Public so that other code can ask whether this activity is currently between onResume and
     * onPause.
     */
    public boolean isResume = false;
    /**
     * Stays null until registerConnectReceiver runs, and is set back to null on destroy.
     */
    private BroadcastReceiver connectReceiver;
    private FloatingRemoteButton remoteButton;

    @Override
    public boolean isStartScreenSaver() {
        // Every activity of this app answers false, whatever the base class would return.
        return false;
    }

    /**
     * Nothing calls this automatically, so a subclass that wants connection broadcasts must call
     * it itself.
     */
    public void initBase() {
        registerConnectReceiver();
    }

    /**
     * 连接状态变化广播，交给 onCommonBroadcast
     */
    public void registerConnectReceiver() {
        // The null check means a repeated call does not register a second receiver.
        if (connectReceiver == null) {
            connectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onCommonBroadcast(intent);
                }
            };
            registerReceiver(connectReceiver, new IntentFilter("com.fenrario.mobile.helper.CONNECT_CHANGE"));
        }
    }

    /**
     * Empty hook that subclasses override to react to the connection-change intent.
     */
    public void onCommonBroadcast(Intent intent) {
    }

    /**
     * 引导页，每个tag只显示一次
     */
    public void showGuidePage(String tag, int layout) {
        // The guide is shown only while the preference under tag is false; this method never sets
        // that preference itself.
        if (!PrefsHelper.getBoolean(this, tag, false)) {
            new GuidePage.Builder().setActivity(this).setLayout(layout).setPageTag(tag)
                    .setTouchDismiss(true).build().show();
        }
    }

    /**
     * 悬浮遥控按钮
     */
    public void showControl(Activity activity) {
        // The button is created lazily and reused for later calls, even if they pass a different
        // activity.
        if (remoteButton == null) {
            remoteButton = new FloatingRemoteButton();
        }
        remoteButton.show(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onDestroy() {
        if (connectReceiver != null) {
            unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
        if (remoteButton != null) {
            remoteButton.hide();
        }
        super.onDestroy();
    }
}
