/*
 * Callback interface that delivers connection changes, discovered devices, raw bytes, sent keys,
 * extras and the parsed position, record and info models.
 */
package com.common.dev.callback;

import android.os.Bundle;

import com.common.dev.data.model.PlayInfo;
import com.common.dev.data.model.PlayPosition;
import com.common.dev.data.model.VideoRecord;

//添加接收数据监听
public interface PlayerListener {

    void onConnected(int type);

    void onExtrasChanged(Bundle extras);

    void onPositionChanged(PlayPosition playPosition);

    void onRecordChanged(VideoRecord videoRecord);

    void onInfoChanged(PlayInfo playInfo);

    void onDeviceFound(String ip, String name);

    /**
     * The byte count comes as its own argument next to the array.
     */
    void onDataReceived(byte[] data, int length);

    /**
     * 连接断开
     */
    void onDisconnected(int type);

    /**
     * 按键已发出
     */
    void onKeyPressed(int keyCode);
}
