/*
 * Plain holder for one controllable device, filled either from a discovered ConnectableDevice or
 * from a name and IP typed by hand; isCurrentDevice matches it against the target IP held by the
 * RemoteControl singleton.
 */
package com.fenrario.mobile.helper.remote.control.bean;

import android.text.TextUtils;

import com.common.dev.callback.RemoteControl;
import com.connectsdk.device.ConnectableDevice;

public class DeviceBean {
    public String deviceName;//设备名称
    public String originalName;
    public String model;
    public String manufacturer;
    public String ip;
    /**
     * True only when the bean is built from a non-null ConnectableDevice; the other constructors
     * leave it false.
     */
    public boolean fromDevice = false;

    public DeviceBean() {
    }

    /**
     * A null device leaves every field at its default, so the bean has no name or IP and
     * fromDevice stays false.
     */
    public DeviceBean(ConnectableDevice connectableDevice) {
        if (connectableDevice != null) {
            this.deviceName = connectableDevice.getFriendlyName();
            this.model = connectableDevice.getModelName();
            this.manufacturer = connectableDevice.getManufacturer();
            this.ip = connectableDevice.getIpAddress();
            this.fromDevice = true;
        }
    }

    public DeviceBean(String name, String ip) {
        this.deviceName = name;
        this.ip = ip;
        // originalName is set only by this constructor, to the same value as deviceName.
        this.originalName = name;
    }

    /**
     * A null or empty ip never counts as current, even when the target IP is empty too.
     */
    public boolean isCurrentDevice() {
        return !TextUtils.isEmpty(ip) && TextUtils.equals(ip, RemoteControl.getInstance().getTargetIp());
    }

    @Override
    public String toString() {
        return "DeviceBean{" +
                "deviceName='" + deviceName + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
