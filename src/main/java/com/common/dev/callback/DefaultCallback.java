/*
 * Implements every PlayerListener callback as an empty method, so a listener can extend it and
 * override only the events it cares about. Connection, extras, position, record, info, device,
 * data, disconnect and key events that are not overridden are silently dropped.
 */
package com.common.dev.callback;

import android.os.Bundle;

import com.common.dev.data.model.PlayInfo;
import com.common.dev.data.model.PlayPosition;
import com.common.dev.data.model.VideoRecord;

/**
 * PlayerListener的空实现，只需覆写关心的回调
 */
public class DefaultCallback implements PlayerListener {

    @Override
    public void onConnected(int type) {
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
    }

    @Override
    public void onPositionChanged(PlayPosition playPosition) {
    }

    @Override
    public void onRecordChanged(VideoRecord videoRecord) {
    }

    @Override
    public void onInfoChanged(PlayInfo playInfo) {
    }

    @Override
    public void onDeviceFound(String ip, String name) {
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
    }

    @Override
    public void onDisconnected(int type) {
    }

    @Override
    public void onKeyPressed(int keyCode) {
    }
}
