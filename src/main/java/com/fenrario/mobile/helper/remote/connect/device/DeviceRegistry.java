/*
 * Tracks devices found by the Connect SDK DiscoveryManager together with DeviceBean entries stored
 * by callers, and forwards changes to a single DeviceListener. The private constructor runs once
 * through getInstance and registers a discovery listener. That listener wraps each added or
 * updated device in a DeviceBean, notifies the DeviceListener and records the device's friendly
 * name under its IP. getDevices merges the live discovery map with the stored pool.
 * createDeviceBundle packs device details into a Bundle for callers.
 */
package com.fenrario.mobile.helper.remote.connect.device;

import android.os.Bundle;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.fenrario.mobile.helper.remote.control.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceRegistry {

    private static DeviceRegistry instance = null;

    /**
     * Only one listener is held: setListener replaces any earlier one, and passing null stops
     * notifications.
     */
    private DeviceListener listener = null;

    /**
     * Pool of beans keyed by IP, filled only by storeDevice with addToPool true. getDevices
     * returns these after the discovered devices.
     */
    private Map<String, DeviceBean> devices = new HashMap<String, DeviceBean>();

    /**
     * Friendly names keyed by IP; a later name for the same IP overwrites the earlier one.
     */
    private Map<String, String> deviceNames = new HashMap<String, String>();

    private DeviceRegistry() {
        DiscoveryManager.getInstance().addListener(new DiscoveryManagerListener() {

            @Override
            public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice device) {
                DeviceBean bean = new DeviceBean(device);
                // Going through addDevice means the new device reaches the listener but is not put
                // into the pool.
                addDevice(bean);
                rememberDeviceName(device.getIpAddress(), device.getFriendlyName());
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice device) {
                // Unlike onDeviceAdded, updates notify the listener directly instead of passing
                // through storeDevice and its null and empty-IP check.
                if (listener != null) {
                    listener.onDeviceChanged(new DeviceBean(device));
                }
                rememberDeviceName(device.getIpAddress(), device.getFriendlyName());
            }

            // Removals and discovery failures have empty handlers, so a removed device keeps its
            // remembered name.
            @Override
            public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice device) {

            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError error) {

            }
        });
    }

    public void addDevice(DeviceBean bean) {
        // With addToPool false the bean is only reported to the listener; it is not kept in the
        // pool that getDevices reads.
        storeDevice(bean, false);
    }

    /**
     * 存储设备池
     */
    public void storeDevice(DeviceBean bean, boolean addToPool) {
        // A bean without an IP is dropped, since the IP is the pool key.
        if (bean == null || TextUtils.isEmpty(bean.ip)) {
            return;
        }
        if (addToPool) {
            devices.put(bean.ip, bean);
        }
        if (listener != null) {
            listener.onDeviceChanged(bean);
        }
    }

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            synchronized (DeviceRegistry.class) {
                if (instance == null) {
                    instance = new DeviceRegistry();
                }
            }
        }
        return instance;
    }

    public ArrayList<DeviceBean> getDevices() {
        ArrayList<DeviceBean> result = new ArrayList<DeviceBean>();
        ArrayList<String> ips = new ArrayList<String>();
        // Discovered devices come first, and their IPs are collected so that a pooled bean with
        // the same IP is skipped below. For example, if discovery reports IP A and the pool holds
        // beans for A and B, the result is the discovered A followed by the pooled B.
        Map<String, ConnectableDevice> devicesNative = DiscoveryManager.getInstance().getAllDevices();
        if (devicesNative != null) {
            for (Map.Entry<String, ConnectableDevice> entry : devicesNative.entrySet()) {
                final ConnectableDevice device = entry.getValue();
                result.add(new DeviceBean(device));
                ips.add(device.getIpAddress());
                // Reading the list also refreshes the name map for every discovered device.
                rememberDeviceName(device.getIpAddress(), device.getFriendlyName());
            }
        }
        for (Map.Entry<String, DeviceBean> entry : devices.entrySet()) {
            DeviceBean bean = entry.getValue();
            if (!ips.contains(bean.ip)) {
                result.add(bean);
            }
        }
        return result;
    }

    private void rememberDeviceName(String ip, String name) {
        deviceNames.put(ip, name);
    }

    public String getDeviceName(String ip) {
        // Returns null for an IP that neither discovery nor getDevices has recorded.
        return deviceNames.get(ip);
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * For a key both sources can fill, a non-empty value from bean wins over realDevice. "model"
     * comes only from bean, and "ip" is always written, even when null.
     */
    public static Bundle createDeviceBundle(String ip, DeviceBean bean, ConnectableDevice realDevice) {
        Bundle b = new Bundle();

        if (realDevice != null) {
            // Getter results are stored as returned, so a null value still creates its key unless
            // bean supplies a replacement below.
            b.putString("modelName", realDevice.getModelName());
            b.putString("deviceName", realDevice.getFriendlyName());
            b.putString("manufacturer", realDevice.getManufacturer());
        }

        if (bean != null) {
            putIfNotEmpty(b, "model", bean.originalName);
            putIfNotEmpty(b, "modelName", bean.model);
            putIfNotEmpty(b, "deviceName", bean.deviceName);
            putIfNotEmpty(b, "manufacturer", bean.manufacturer);
        }

        b.putString("ip", ip);
        return b;
    }

    private static void putIfNotEmpty(Bundle b, String key, String value) {
        // Null or empty values are skipped, which keeps any value already set from realDevice.
        if (b == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        b.putString(key, value);
    }

    public interface DeviceListener {
        public void onDeviceChanged(DeviceBean device);
    }

}
