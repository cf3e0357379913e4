// Stand-in for ConnectSDK's DiscoveryManager: SSDP M-SEARCH to the "ssdp_address" setting (host:port) every 10 s;
// each reply's LOCATION description gives a ConnectableDevice; one silent for three searches is removed.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.dev.http.HttpFetcher;
import com.common.dev.prefs.Settings;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.command.ServiceCommandError;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscoveryManager {
    private static final int ADDED = 0, UPDATED = 1, REMOVED = 2;
    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<DiscoveryManagerListener>();
    private final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<String, ConnectableDevice>();
    private final Map<String, String> ids = new HashMap<String, String>();
    private final Map<String, Integer> seen = new HashMap<String, Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread thread;

    /**
     * The context is unused here; ConnectSDK's init builds the instance from it.
     */
    public static void init(Context context) {
        getInstance();
    }

    /**
     * Creates the instance lazily, whereas ConnectSDK's getInstance throws unless init ran first.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                search();
            }
        }, "ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    private void search() {
        DatagramSocket socket = null;
        try {
            String address = Settings.get("ssdp_address");
            int colon = address.lastIndexOf(':');
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n").getBytes("UTF-8");
            socket = new DatagramSocket();
            socket.setSoTimeout(3000);
            DatagramPacket out = new DatagramPacket(request, request.length,
                    InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1)));
            byte[] buf = new byte[4096];
            for (int round = 0; ; round++) {
                socket.send(out);
                // Replies come within MX seconds; the first silence ends the round.
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        socket.receive(in);
                        onReply(in.getAddress().getHostAddress(), new String(in.getData(), 0, in.getLength(), "UTF-8"), round);
                    }
                } catch (SocketTimeoutException e) {
                    // round over
                }
                for (String ip : new ArrayList<String>(seen.keySet())) {
                    if (seen.get(ip) < round - 2) {
                        seen.remove(ip);
                        ids.remove(ip);
                        post(REMOVED, devices.remove(ip), null);
                    }
                }
                Thread.sleep(7000);
            }
        } catch (Exception e) {
            post(REMOVED, null, new ServiceCommandError(String.valueOf(e)));
        } finally {
            if (socket != null) {
                socket.close();
            }
            synchronized (this) {
                thread = null;
            }
        }
    }

    private void onReply(String ip, String reply, int round) {
        if (!reply.startsWith("HTTP/1.1 200")) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : reply.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0) {
                headers.put(line.substring(0, i).trim().toUpperCase(Locale.US), line.substring(i + 1).trim());
            }
        }
        seen.put(ip, round);
        String location = headers.get("LOCATION");
        String id = headers.get("USN") + " " + location;
        if (devices.containsKey(ip) && TextUtils.equals(id, ids.get(ip))) {
            return;
        }
        String xml = location == null ? null : HttpFetcher.get(location);
        xml = xml == null ? "" : xml;
        ConnectableDevice device = new ConnectableDevice(ip, tag(xml, "friendlyName", headers.get("SERVER")),
                tag(xml, "modelName", null), tag(xml, "manufacturer", null));
        ids.put(ip, id);
        post(devices.put(ip, device) == null ? ADDED : UPDATED, device, null);
    }

    private static String tag(String xml, String name, String def) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : def;
    }

    private void post(final int kind, final ConnectableDevice device, final ServiceCommandError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryManagerListener l : listeners) {
                    if (error != null) {
                        l.onDiscoveryFailed(DiscoveryManager.this, error);
                    } else if (kind == ADDED) {
                        l.onDeviceAdded(DiscoveryManager.this, device);
                    } else if (kind == UPDATED) {
                        l.onDeviceUpdated(DiscoveryManager.this, device);
                    } else {
                        l.onDeviceRemoved(DiscoveryManager.this, device);
                    }
                }
            }
        });
    }
}
