/*
 * Holds one process-wide DeviceManager, created lazily under the class lock by getInstance; init
 * gives RemoteControl's shared instance an EmptyNameProvider.
 */
package com.common.dev.manager;

import android.content.Context;

import com.common.dev.callback.EmptyNameProvider;
import com.common.dev.callback.RemoteControl;

/**
 * 设备管理：init把遥控通道（RemoteControl）准备好，本机不向电视提供设备名
 */
public class DeviceManager {

    private static DeviceManager instance;

    /**
     * The context argument is not kept, so every caller gets the same instance whatever context it
     * passes.
     */
    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void init() {
        RemoteControl.getInstance().setNameProvider(new EmptyNameProvider());
    }
}
