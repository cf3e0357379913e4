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
    public void onStateChanged(int state) {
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
    public void onPairReceived(String key, String value) {
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onError(int errcode) {
    }
}
