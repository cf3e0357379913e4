/*
 * Tracks the last connection state and network type, seeded in the constructor, and on each
 * broadcast notifies the listener only when a fresh reading differs. The type check runs first, so
 * when both change, onNetTypeChanged arrives before onNetStateChanged, each carrying the new
 * values.
 */
package com.common.dev.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

/**
 * 网络变化监听（注册到CONNECTIVITY_ACTION）：只在连接状态或网络类型真正变化时回调
 */
public class NetListnerReceiver extends BroadcastReceiver {

    public interface NetworkListener {
        void onNetTypeChanged(boolean netConnected, int netType);

        void onNetStateChanged(boolean netConnected);
    }

    private final Context context;
    private final NetworkListener listener;
    private boolean connected;
    private int type;

    public NetListnerReceiver(Context context, NetworkListener listener) {
        this.context = context;
        this.listener = listener;
        connected = IpValidator.isNetworkConnected(context);
        type = netType();
    }

    /** -1 without an active network */
    private int netType() {
        NetworkInfo info = IpValidator.activeNetwork(context);
        return info == null ? -1 : info.getType();
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // The context stored at construction is queried, not the c passed with the broadcast.
        boolean nowConnected = IpValidator.isNetworkConnected(context);
        int nowType = netType();
        // With no active network the type becomes -1, so losing the network usually reports a type
        // change with netConnected false as well as a state change.
        if (nowType != type) {
            type = nowType;
            listener.onNetTypeChanged(nowConnected, nowType);
        }
        if (nowConnected != connected) {
            connected = nowConnected;
            listener.onNetStateChanged(nowConnected);
        }
    }
}
