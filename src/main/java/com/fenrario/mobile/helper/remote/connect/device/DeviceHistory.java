/*
 * Keeps up to ten recently used device IP addresses, oldest first, in a static list that is loaded
 * from and written back to the preference key "device_record" as one underscore-joined string. The
 * constructor runs once through getInstance and restores the list, while addRecent moves or
 * appends an address and then calls save to rewrite the stored string.
 */
package com.fenrario.mobile.helper.remote.connect.device;

import android.text.TextUtils;

import com.common.dev.prefs.Prefs;
import com.common.dev.http.IpValidator;

import java.util.ArrayList;

/**
 * 用于存放历史设备记录
 */
public class DeviceHistory {

    private static DeviceHistory instance = null;

    private final static ArrayList<String> recentDevices = new ArrayList<String>();

    private DeviceHistory() {
        String record = Prefs.getString("device_record");
        if (!TextUtils.isEmpty(record)) {
            String[] ips = record.split("_");
            if (ips != null && ips.length > 0) {
                // 最多取10个，剩余的抛弃
                int start = 0;
                // Keeps only the newest ten: with 12 stored entries start becomes 2, so indices 2
                // to 11 are read and the first two are dropped.
                if (ips.length > 10) {
                    start = ips.length - 10;
                }
                for (int i = start; i < ips.length; i++) {
                    if (IpValidator.isValid(ips[i])) {
                        recentDevices.add(ips[i]);
                    }
                }
                // Writes the trimmed, validated list back so the stored string matches what is in
                // memory.
                save();
            }
        }
    }

    /**
     * 获取
     */
    public static DeviceHistory getInstance() {
        if (instance == null) {
            synchronized (DeviceHistory.class) {
                if (instance == null) {
                    instance = new DeviceHistory();
                }
            }
        }
        return instance;
    }

    /**
     * 检查是否已经存在于最近使用的设备
     */
    public boolean isRecent(String ip) {
        recentDevices.contains(ip);
        return recentDevices.contains(ip);
    }

    /**
     * 添加设备ip地址到最近使用
     */
    public void addRecent(String ip) {
        if (IpValidator.isValid(ip)) {
            // Removing first moves a repeated address to the end instead of storing it twice.
            if (recentDevices.contains(ip)) {
                recentDevices.remove(ip);
            }
            recentDevices.add(ip);
            // Index 0 holds the oldest entry, so it is evicted once an eleventh address is added.
            if (recentDevices.size() > 10) {
                recentDevices.remove(0);
            }
            save();
        }
    }

    /**
     * 保存记录
     */
    private void save() {
        String record = "";
        for (int i = 0; i < recentDevices.size(); i++) {
            String r = recentDevices.get(i);
            if (IpValidator.isValid(r)) {
                if (i > 0) {
                    record += "_";
                }
                record += r;
            }
        }
        // An empty list writes nothing, so the stored string keeps its previous value.
        if (!TextUtils.isEmpty(record)) {
            Prefs.putString("device_record", record);
        }
    }

}
