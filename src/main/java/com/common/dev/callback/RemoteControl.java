/*
 * Runs a UDP remote-control link between a master device and client devices over two sockets: a
 * multicast socket for discovery ("scan:"/"scanReply:") and name lookup ("info:"/"infoReply:"),
 * and a unicast socket for pairing, heartbeats, key commands and playback messages. Static
 * HandlerThreads do the blocking work: one loop reads each socket, one thread queues writes for
 * each socket, and one thread injects key events. timerHandler drives scans, connect retries,
 * heartbeats and timeouts on the looper of the creating thread. Received text is parsed by prefix
 * and fanned out to PlayerListener instances. The isMaster flag picks which side of every exchange
 * this process plays, and pairingCode, targetAddress and connected are shared by all these
 * threads.
 */
package com.common.dev.callback;

import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.common.dev.base.AppContext;
import com.common.dev.data.model.PlayInfo;
import com.common.dev.data.model.PlayPosition;
import com.common.dev.data.model.VideoRecord;
import com.common.dev.prefs.Settings;
import com.common.dev.prefs.Prefs;
import com.common.dev.time.Clock;
import com.common.dev.http.HttpExecutor;
import com.common.dev.http.IpValidator;
import com.common.dev.util.AppUtils;
import com.common.dev.util.Logger;
import com.common.dev.util.NumberParser;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class RemoteControl {
    static {

        HandlerThread scanReadThread = new HandlerThread("voice_scan_read");
        HandlerThread scanWriteThread = new HandlerThread("voice_scan_write");
        HandlerThread readThread = new HandlerThread("voice_read");
        HandlerThread writeThread = new HandlerThread("voice_write");
        HandlerThread controlThread = new HandlerThread("voice_control");


        scanReadThread.start();
        scanWriteThread.start();
        readThread.start();
        writeThread.start();
        controlThread.start();

        scanReadHandler = new Handler(scanReadThread.getLooper());
        scanWriteHandler = new Handler(scanWriteThread.getLooper());
        readHandler = new Handler(readThread.getLooper());
        writeHandler = new Handler(writeThread.getLooper());
        controlHandler = new Handler(controlThread.getLooper());
    }

    /**
     * These are declared below the static block but have no initializers, so the handlers the
     * block assigned are kept; giving them an initializer here would overwrite those values during
     * class initialization.
     */
    private static Handler scanReadHandler;
    private static Handler scanWriteHandler;
    private static Handler readHandler;
    private static Handler writeHandler;
    private static Handler controlHandler;

    /**
     * Multicast port for discovery; controlPort is the unicast port that both sides bind and send
     * to.
     */
    private static int scanPort = 42220;
    private static int controlPort = 42221;
    /**
     * Gates logDebug only; direct Logger.log calls elsewhere are always written.
     */
    public static boolean logEnabled = false;
    public static String lastCommand = "";
    public static String pendingKeyName = "";
    /**
     * Gates showToast only; the master's connect toast is posted directly and ignores this flag.
     */
    public static boolean toastEnabled = false;

    /**
     * Both ports must be positive or nothing changes. Call this before the first getInstance(),
     * because the constructor binds the sockets with the values current then. Sends read
     * controlPort and scanPort again each time they run.
     */
    public static void setPorts(int scanPort_, int controlPort_) {
        if (scanPort_ > 0 && controlPort_ > 0) {
            scanPort = scanPort_;
            controlPort = controlPort_;
        }
    }

    // Notified from the socket and timer threads while screens add and remove themselves
    private List<PlayerListener> listeners = new CopyOnWriteArrayList<PlayerListener>();

    /**
     * Created once in initSockets and used by keyTask to inject key events.
     */
    private Instrumentation instrumentation;
    // Multicast and Socket
    private MulticastSocket multicastSocket;
    /**
     * Read from Settings in initSockets; every scan datagram is sent here on scanPort.
     */
    private InetAddress multicastGroup = null;
    private DatagramSocket unicastSocket;
    /**
     * Peer for all unicast sends. When it is null, sendBytesTo drops the data and hasTarget()
     * returns false.
     */
    private InetAddress targetAddress = null;

    /**
     * Set once a matching infoReply is accepted; from then on, further infoReply packets are
     * ignored.
     */
    private boolean infoReceived = false;

    /**
     * On the master, holds the IP of the last client that sent connect:, so a reconnect can be
     * told apart from a new client.
     */
    private String lastIp = "";
    /**
     * Four-character code handed out by the master on connect. Every unicast message except
     * connect: must start with it, both on send (sendPrefixed) and on receive (stripPairingCode).
     * While it is empty, sendPrefixed sends nothing.
     */
    private String pairingCode = "";

    /**
     * Consulted on the client to answer info: queries; a null provider or an empty name means no
     * reply is sent.
     */
    private NameProvider nameProvider = null;

    /**
     * Written by the unicast read loop and by timer messages. It is true from a completed connect
     * exchange until a timeout or a disconnect:.
     */
    private boolean connected = false;

    /**
     * True once the unicast socket is bound; set back to false if initSockets throws.
     */
    public boolean socketReady = false;

    // Some const
    private final int msgHeartbeat = 1;
    /**
     * Message codes for timerHandler. They must stay distinct, because removeMessages and
     * hasMessages match on them.
     */
    private final int msgTimeout = 2;
    private final int msgConnect = 3;
    private final int msgScanSlow = 4;
    private final int msgScanFast = 5;
    private final int msgStopConnect = 6;
    private final int msgControl = 7;
    private final int msgInfo = 8;

    /**
     * Ends both read loops once true; each loop notices it within the 3-second receive timeout.
     */
    private boolean stopped;
    private static int scanReceiveCount = 0;
    private static int scanSendCount = 0;
    private static int singleReceiveCount = 0;
    private static int writeCount = 0;
    /**
     * Returns the four packet counters as scan-received/scan-sent/unicast-received/unicast-sent,
     * for example "12/40/1000/7". Each counter stops at 1000 because every increment is clamped
     * with Math.min.
     */
    public static String getStats() {
        return scanReceiveCount + "/" + scanSendCount + "/" + singleReceiveCount + "/" + writeCount;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the instance, normally
     * the thread that first calls getInstance(). That thread must have a looper or construction
     * throws. All scheduled protocol steps run here, one at a time on that thread.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Client heartbeat: sends the prefixed "[" every 2 s and stops connect retries. A
                // timeout is armed only when none is pending, and each "]" reply cancels it, so
                // while replies arrive it keeps being re-armed. With no replies, for example a
                // first unanswered beat at t=0, the link drops at t=10 s.
                case msgHeartbeat:
                    sendPrefixed("[");
                    removeMessages(msgHeartbeat);
                    removeMessages(msgConnect);
                    sendEmptyMessageDelayed(msgHeartbeat, 2000);
                    if(!hasMessages(msgTimeout)) {
                        sendEmptyMessageDelayed(msgTimeout, 10000);
                    }
                    break;
                // Link lost. The client goes back to scanning and resumes connect: retries to the
                // same target. The master instead forgets its target, so later sends are dropped.
                case msgTimeout:
                    connected = false;
                    notifyDisconnected(0);
                    removeMessages(msgHeartbeat);
                    if(!isMaster) {
                        startSlowScan();
                        sendEmptyMessage(msgConnect);
                    } else {
                        targetAddress = null;
                    }
                    broadcastConnectChange();
                    break;
                // Client connect retry: sends the unprefixed connect:<local IP> to the target once
                // a second, until a heartbeat, msgStopConnect or the master's reply removes it.
                case msgConnect:
                    removeMessages(msgConnect);
                    sendBytes(("connect:" + getLocalIp()).getBytes());
                    sendEmptyMessageDelayed(msgConnect, 1000);
                    break;
                // The slow scan repeats every 5 s.
                case msgScanSlow:
                     sendScan(("scan:" + getLocalIp()).getBytes());
                    sendEmptyMessageDelayed(msgScanSlow, 5000);
                    break;
                // The fast scan sends one probe now and hands over to the slow scan one second
                // later.
                case msgScanFast:
                     sendScan(("scan:" + getLocalIp()).getBytes());
                    sendEmptyMessageDelayed(msgScanSlow, 1000);
                    break;
                case msgStopConnect:
                    removeMessages(msgConnect);
                    break;
                // Repeats info:{"ip":...} on the multicast group every 3 minutes until
                // stopInfoReport() removes it, for example after an infoReply has been accepted.
                case msgInfo:
                    try {
                        JSONObject keyValue = new JSONObject();
                        keyValue.put("ip", getLocalIp());
                        sendScan(("info:" + keyValue.toString()).getBytes());
                        sendEmptyMessageDelayed(msgInfo, 3 * 60 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Datagrams longer than 2048 bytes are cut to the buffer size when received.
     */
    private static int bufferSize = 2048;
    /**
     * Each buffer and packet belongs to a single read loop and is overwritten by its next receive.
     * Data must therefore be copied out first; notifyData hands listeners the live buffer itself.
     */
    byte[] scanBuffer = new byte[bufferSize];
    byte[] singleBuffer = new byte[bufferSize];
    DatagramPacket scanPacket = new DatagramPacket(scanBuffer, scanBuffer.length);
    DatagramPacket singlePacket = new DatagramPacket(singleBuffer, singleBuffer.length);

    /**
     * Binds the multicast socket on port and the unicast socket on controlPort, then starts both
     * read loops and the device sweep.
     */
    private RemoteControl(int port) {
        initSockets(port);
        startDeviceWatch();
    }

    private static RemoteControl instance = null;

    /**
     * Creates the singleton on the first call, using the scanPort current at that moment; later
     * setPorts calls do not rebind it.
     */
    public static RemoteControl getInstance() {
        if (instance == null)
            synchronized (RemoteControl.class) {
                if (instance == null) {
                    instance = new RemoteControl(scanPort);
                }
            }
        return instance;
    }

    /**
     * Chooses the role. When true, this side answers scans, hands out pairing codes and handles
     * play:. When false, it scans, connects and sends heartbeats. The field is static, so the
     * whole process has one role.
     */
    private static boolean isMaster;

    /**
     * Multicast read loop on the scan read thread. Each datagram is decoded with the platform
     * charset and routed by its prefix. Receive timeouts and parsing exceptions fall to the outer
     * catch, and the loop continues.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            while (!stopped) {
                try {
                    byte[] bytes = receiveScan();
                    String text = new String(bytes, 0, scanPacket.getLength());
                    logDebug("scan read-->" + text);
                    if (text == null) {
                        continue;
                    }
                    scanReceiveCount = Math.min(++scanReceiveCount, 1000);
                    
                    // Only the master answers a scan, replying with its IP and its brand/product
                    // model joined by "|".
                    if (text.startsWith("scan:")) {
                        if (isMaster) {
                            sendScan(("scanReply:" + getLocalIp() + "|" + getDeviceModel()).getBytes());
                        }
                    } else if (text.startsWith("scanReply:")) {
                        // The client splits "ip|model". A reply without "|" throws on replys[1]
                        // and is dropped by the outer catch. Each valid reply puts a fresh Device,
                        // which also resets its lastSeen for the sweep.
                        if (!isMaster) {
                            String scanReply = text.substring("scanReply:".length());
                            String[] replys = scanReply.split("\\|");
                            notifyDeviceName(replys[0], replys[1]);
                            updateDevice(replys[0], replys[1]);
                        }
                    } else if (text.startsWith("info:")) {
                        // A client answers only when its NameProvider knows a name for the asked
                        // IP. It echoes that IP so the asking master can recognise the reply as
                        // its own.
                        if (!isMaster) {
                            String json = text.substring("info:".length());
                            if (json != null) {
                                try {
                                    JSONObject jso = new JSONObject(json);
                                    String ip = jso.optString("ip");
                                    if (IpValidator.isValid(ip)) {
                                        String name = nameProvider != null ? nameProvider.getDeviceName(ip) : null;
                                        if (!TextUtils.isEmpty(name)) {
                                            // the asker reads {ip, name} and keeps the name when ip is its own
                                            JSONObject reply = new JSONObject();
                                            reply.put("ip", ip);
                                            reply.put("name", name);
                                            String msg = "infoReply:" + reply;
                                            sendScan(msg.getBytes());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (text.startsWith("infoReply:")) {
                        // Only a master that has not yet received its name accepts an infoReply,
                        // and only one naming its own address. The name is saved to Prefs, the
                        // 3-minute info report stops, and listeners get the name under the key
                        // "name".
                        Logger.log("ControlOperate", "mIsInfoInit = " + infoReceived);
                        if (infoReceived || !isMaster) {
                            continue;
                        }
                        String json = text.substring("infoReply:".length());
                        try {
                            JSONObject jso = new JSONObject(json);
                            String ip = jso.optString("ip");
                            if (TextUtils.equals(AppUtils.getIpAddress(), ip) && jso != null) {
                                String name = jso.optString("name");
                                Logger.log("ControlOperate", "name = " + name);
                                if (!TextUtils.isEmpty(name)) {
                                    infoReceived = true;
                                    Prefs.putString("device_name", name);
                                    stopInfoReport();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", name);
                                    notifyBundle(bundle);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.log("ControlOperate", "json = " + json);
                    }
                } catch (Exception e) {
                    // Receive timeouts end up here; keep polling.
                }
            }
        }
    };

    /**
     * Unicast read loop: decodes each datagram as UTF-8, strips and checks the pairing code, then
     * dispatches by prefix. Empty results (wrong or missing code) and "exit" are skipped before
     * they are counted.
     */
    private Runnable singleRunnable = new Runnable() {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void run() {
            while (!stopped) {
                try {

                    byte[] bytes = receiveSingle();
                    String text =
                            new String(bytes, 0, singlePacket.getLength(), Charset.forName("UTF-8"));

                    text = stripPairingCode(text);
                    if (TextUtils.isEmpty(text) || "exit".equals(text)) {
                        continue;
                    }
                    singleReceiveCount = Math.min(++singleReceiveCount, 1000);
                    logDebug("single read-->" + text);
                    // Master side of the heartbeat, answered only while connected. Each beat
                    // pushes the master's own 10 s timeout forward, so a client that stops beating
                    // is dropped 10 s after its last "[".
                    if (isMaster && text.startsWith("[")) {
                        if(connected) {
                            logDebug("heartbeat from address-->" + singlePacket.getAddress());
                            sendPrefixed("]");
                            timerHandler.removeMessages(msgConnect);
                            timerHandler.removeMessages(msgTimeout);
                            timerHandler.sendEmptyMessageDelayed(msgTimeout, 10000);
                        }
                    } else if (text.startsWith("]")) {
                        timerHandler.removeMessages(msgTimeout);
                        timerHandler.removeMessages(msgConnect);
                        updateDevice(getTargetIp(), "");

                    } else if (text.startsWith("connect:")) {
                        if (isMaster) {
                            String ip = text.substring("connect:".length());
                            if (!IpValidator.isValid(ip)) {
                                Logger.log("ControlOperate", "client connect ip = " + ip + " not valid");
                                continue;
                            }
                            boolean isSameDevice = TextUtils.equals(ip, lastIp);
                            // The previous client is sent disconnect: before targetAddress
                            // changes. This works because sendBytes captures the target at the
                            // moment of the call.
                            if(connected && !isSameDevice) {
                                sendPrefixed("disconnect:");
                            }
                            setTargetAddress(ip);
                            // Arms the timeout so a client that never starts heartbeats is dropped
                            // after 10 s.
                            timerHandler.sendEmptyMessageDelayed(msgTimeout, 10000);
                            // A reconnect from the same IP keeps its code, so packets it already
                            // prefixes stay valid. A new client, or a master with no code yet,
                            // gets a fresh 4-character code.
                            if(!isSameDevice || TextUtils.isEmpty(pairingCode)){
                                pairingCode = randomCode(4);
                                logDebug("isSameDevice = " + isSameDevice + " mLastIp= " + lastIp+ " ip = " + ip);
                            }
                            // The reply carries the code unprefixed, which is why stripPairingCode
                            // lets connect: through.
                            sendBytes(("connect:" + pairingCode).getBytes());
                            // The toast appears only when there was a previous client and this one
                            // differs. It goes through HttpExecutor.post rather than being shown
                            // from this read thread.
                            if(!TextUtils.isEmpty(lastIp) && !TextUtils.equals(lastIp, getTargetIp())) {
                                HttpExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.
                                                makeText(AppContext.getContext(), "投屏助手已连接您的电视", 3000).show();
                                    }
                                });
                            }
                            lastIp = ip;
                        } else {
                            // Client side: the master's reply is stored as the pairing code. Only
                            // a code of exactly 4 characters completes the connect; anything else
                            // is skipped.
                            pairingCode = text.substring("connect:".length());
                            if (!TextUtils.isEmpty(pairingCode) && 4 == pairingCode.length()) {
                                updateDevice(getTargetIp(), "");
                                showToast("设备已连接");
                                timerHandler.removeMessages(msgConnect);
                                timerHandler.removeMessages(msgHeartbeat);
                                // Starts heartbeats at once; msgHeartbeat then reschedules itself
                                // every 2 s.
                                timerHandler.sendEmptyMessage(msgHeartbeat);
                            } else {
                                continue;
                            }
                        }
                        // Both roles end here: scanning stops, the link is marked connected, and
                        // both listeners and the app-wide broadcast are told.
                        stopScan();
                        connected = true;

                        notifyConnected(0);
                        broadcastConnectChange();
                    } else if (text.startsWith("control:")) {
                        // Debounce: each control: cancels any queued key task and reposts it 50 ms
                        // later. keyTask is one shared instance whose command is overwritten, so
                        // of several commands arriving within 50 ms only the last is injected.
                        String cmd = text.substring("control:".length());
                        timerHandler.removeMessages(msgControl);
                        controlHandler.removeCallbacks(keyTask);
                        keyTask.setCommand(cmd);
                        controlHandler.postDelayed(keyTask, 50);
                    } else if (text.startsWith("play_status:")) {
                        text = text.substring("play_status:".length());
                        
                         // Play status is passed on only while connected.
                         if(connected) {
                             PlayInfo info = new PlayInfo(text);
                             notifyPlayStatus(info);
                         }
                    } else if (text.startsWith("play:")) {
                        text = text.substring("play:".length());

                        // Only the master acts on play:, turning the JSON into extras on an
                        // activity intent limited to this app's package. Missing keys read as
                        // defaults (0, "", false) through the opt getters. isLive selects the
                        // cid/vid extras; otherwise link, set number, seek position, uuid and
                        // fromRecord are used.
                        if (isMaster) {
                            try {
                                Intent i = new Intent("action.com.love.tuidan.push");
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setPackage(AppContext.getPackageName());
                                JSONObject jso = new JSONObject(text);
                                String title = jso.optString("title");
                                i.putExtra("source_title", title);
                                boolean isLive = jso.optBoolean("isLive");
                                i.putExtra("is_live", isLive);
                                if (isLive) {
                                    int cid = jso.optInt("cid");
                                    int vid = jso.optInt("vid");
                                    i.putExtra("live_cid", cid);
                                    i.putExtra("live_vid", vid);
                                } else {
                                    String link = jso.optString("link");
                                    int setNum = jso.optInt("setNum");
                                    String uuid = jso.optString("uuid");
                                    long seekPosition = jso.optLong("seekPosition");
                                    boolean isFromRecord = jso.optBoolean("fromRecord");
                                    i.putExtra("source_set_num", setNum);
                                    i.putExtra("source_link", link);
                                    i.putExtra("seek_position", seekPosition);
                                    if (!TextUtils.isEmpty(uuid)) {
                                        i.putExtra("uuid", uuid);
                                    }
                                    i.putExtra("from_record", isFromRecord);
                                    Logger.log("ControlOperate", "push url = " + link);
                                }
                                AppContext.getContext().startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (text.startsWith("play_control:")) {
                        text = text.substring("play_control:".length());
                        PlayPosition playPosition = new PlayPosition(text);
                        notifyPlayControl(playPosition);
                    } else if(text.startsWith("play_record:")) {
                        text = text.substring("play_record:".length());
                        VideoRecord videoRecord = new VideoRecord(text);
                        notifyPlayRecord(videoRecord);
                    } else if (text.startsWith("broadcast:")) {
                        text = text.substring("broadcast:".length());
                        // On the client, the payload names a broadcast action with ".fromtv"
                        // appended; for example, broadcast:sync becomes the action "sync.fromtv".
                        if (!isMaster) {
                            if (!TextUtils.isEmpty(text)) {
                                text += ".fromtv";
                                AppContext.getContext().sendBroadcast(new Intent(text));
                                Logger.log("ControlOperate", "broadcast = " + text);
                            }
                        }
                    } else if (text.startsWith("disconnect:")) {
                        disconnect();
                        if(!isMaster) {
                            showToast("设备已经连接其他客户端");
                        }
                    } else {
                        // Unknown messages reach listeners as the raw buffer and datagram length,
                        // so the pairing-code prefix is still in front of the data.
                        notifyData(bytes, singlePacket.getLength());
                    }
                } catch (Exception e) {
                    // Receive timeouts end up here; keep polling.
                }

            }
        }
    };

    /**
     * Discovered devices keyed by IP. Entries are written by both read loops, pruned by the sweep
     * and copied out by getDeviceList.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<>();

    private boolean deviceWatchStarted = false;

    /**
     * Sweeps about every 3 s on TaskExecutor. Each pass removes devices last seen more than 10 s
     * ago, except the current target, then sleeps and resubmits itself. For example, a device last
     * refreshed at 20.0 s is removed on the first pass after 30.0 s. Iterating a ConcurrentHashMap
     * tolerates concurrent puts and removes. The flag stops a second call from starting another
     * sweep.
     */
    private void startDeviceWatch() {
        if (!deviceWatchStarted) {
            deviceWatchStarted = true;
            TaskExecutor.executeCached(new Runnable() {
                @Override
                public void run() {
                    Iterator<String> iterator = devices.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Device device = devices.get(key);
                        if (device != null && !TextUtils.equals(getTargetIp(), device.ip)) {
                            if (Clock.now(AppContext.getContext()) - device.lastSeen > 10000) {
                                Logger.log("ControlOperate", "设备 " + device.name + " ip = " + device.ip + " 已下线");
                                devices.remove(key);
                            }
                        }
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TaskExecutor.executeCached(this);
                }
            });
        }
    }

    /**
     * Maps an IP to a display name on the client; null or empty means the name is unknown.
     */
    public interface NameProvider {
        String getDeviceName(String ip);
    }

    /**
     * lastSeen is set from Clock.now on creation and refreshed by updateDevice; the sweep compares
     * it against a 10 s limit.
     */
    public class Device {
        public Device(String ip, String name) {
            this.ip = ip;
            this.name = name;
            lastSeen = Clock.now(AppContext.getContext());
        }

        public String ip;
        public String name;
        long lastSeen;
    }

    /**
     * Returns a snapshot list that later map changes do not alter, though the Device objects in it
     * are shared with the map.
     */
    public ArrayList<Device> getDeviceList() {
        ArrayList<Device> list = new ArrayList<Device>();
        Iterator<String> iterator = devices.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Device device = devices.get(key);
            if (device != null) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Ignores invalid IPs. With an empty name, an existing entry only gets a new lastSeen, and an
     * unknown IP is added under a default name. A non-empty name always replaces the entry with a
     * fresh Device. For example, a heartbeat reply for a target first found through scanReply
     * keeps its model name and only refreshes the time.
     */
    private void updateDevice(String ip, String name) {
        if (IpValidator.isValid(ip)) {
            if (devices.get(ip) == null) {
                Logger.log("ControlOperate", "设备 " + name + " ip = " + ip + " 已上线");
            }
            Device device = null;
            if (TextUtils.isEmpty(name)) {
                device = devices.get(ip);
                if (device != null) {
                    device.lastSeen = Clock.now(AppContext.getContext());
                } else {
                    name = "智能电视";
                }
            }
            if (device == null) {
                device = new Device(ip, name);
            }
            devices.put(ip, device);
        }
    }

    public void setNameProvider(NameProvider nameProvider) {
        this.nameProvider = nameProvider;
    }

    /**
     * These fan-outs run on whichever read or timer thread received the event, so listeners must
     * move any UI work to the main thread themselves. The copy-on-write list lets a listener
     * remove itself during a callback.
     */
    private void notifyDeviceName(String ip, String name) {
        for (PlayerListener listener : listeners) {
            listener.onDeviceFound(ip, name);
        }
    }

    private void notifyConnected(int type) {
        for (PlayerListener listener : listeners) {
            listener.onConnected(type);
        }
    }

    private void notifyData(byte[] data, int length) {
        for (PlayerListener listener : listeners) {
            listener.onDataReceived(data, length);
        }
    }

    private void notifyDisconnected(int type) {
        for (PlayerListener listener : listeners) {
            listener.onDisconnected(type);
        }
    }


    private void notifyKeyPressed(int key) {
        for (PlayerListener listener : listeners) {
            listener.onKeyPressed(key);
        }
    }

    private void notifyPlayControl(PlayPosition playPosition) {
        for (PlayerListener listener : listeners) {
            listener.onPositionChanged(playPosition);
        }
    }
    
    private void notifyPlayRecord(VideoRecord videoRecord) {
        for (PlayerListener listener : listeners) {
            listener.onRecordChanged(videoRecord);
        }
    }


    private void notifyPlayStatus(PlayInfo info) {
        for (PlayerListener listener : listeners) {
            listener.onInfoChanged(info);
        }
    }

    private void notifyBundle(Bundle bundle){
        for (PlayerListener listener : listeners) {
            listener.onExtrasChanged(bundle);
        }
    }

    /**
     * Creates each socket only while it is still null, so a later call after a failure fills in
     * only what is missing. Both sockets use a 3 s receive timeout so the loops can check stopped.
     * Any exception leaves socketReady false and is only printed.
     */
    private void initSockets(int port) {
        try {
            // Multicast
            if (multicastSocket == null) {
                multicastSocket = new MulticastSocket(null);
                // Address reuse must be enabled before binding, which is why the socket is built
                // unbound and bound afterwards.
                multicastSocket.setReuseAddress(true);
                multicastSocket.bind(new InetSocketAddress(port));
                multicastSocket.setSoTimeout(3000);
                multicastGroup = InetAddress.getByName(Settings.get("multicast_group"));
                // A unicast address (a TV on a known host) is sent to directly, with no group to join.
                if (multicastGroup.isMulticastAddress()) {
                    multicastSocket.joinGroup(multicastGroup);
                }
                // Passing true asks to disable loopback, so this device normally does not read
                // back its own scans.
                multicastSocket.setLoopbackMode(true);
            }

            // Single
            if (unicastSocket == null) {
                unicastSocket = new DatagramSocket(null);
                unicastSocket.setReuseAddress(true);
                unicastSocket.bind(new InetSocketAddress(controlPort));
                unicastSocket.setSoTimeout(3000);
                socketReady = true;
            }

            // removeCallbacks drops only a copy that is still queued. A loop that is already
            // running keeps its thread, and the new post waits behind it.
            scanReadHandler.removeCallbacks(scanRunnable);
            scanReadHandler.post(scanRunnable);

            readHandler.removeCallbacks(singleRunnable);
            readHandler.post(singleRunnable);
            if (instrumentation == null) {
                instrumentation = new Instrumentation();
            }
        } catch (Exception e) {
            socketReady = false;
            e.printStackTrace();
        }
    }

    public boolean hasTarget() {
        return targetAddress != null;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Restarts the 5 s scan cycle with an immediate probe.
     */
    public void startSlowScan() {
        timerHandler.removeMessages(msgScanSlow);
        timerHandler.sendEmptyMessage(msgScanSlow);
    }

    /**
     * Cancels both scan cycles first so that exactly one chain remains.
     */
    public void startFastScan() {
        timerHandler.removeMessages(msgScanSlow);
        timerHandler.removeMessages(msgScanFast);
        timerHandler.sendEmptyMessage(msgScanFast);
    }

    public void stopScan() {
        timerHandler.removeMessages(msgScanSlow);
        timerHandler.removeMessages(msgScanFast);
    }

    public void stopInfoReport() {
        timerHandler.removeMessages(msgInfo);
    }

    /**
     * Client entry point: clears connected, sets the target and starts the 1 s connect: retries.
     * An address that fails to resolve leaves the previous target in place.
     */
    public void startConnect(String ip) {
        connected = false;
        setTargetAddress(ip);

        timerHandler.removeMessages(msgConnect);
        timerHandler.sendEmptyMessage(msgConnect);
    }

    /**
     * Does not cancel timer messages; heartbeats still scheduled go nowhere, because sendBytesTo
     * drops sends with no target.
     */
    private void disconnect() {
        targetAddress = null;
        connected = false;
        if (!isMaster) {
            startSlowScan();
        }
        notifyDisconnected(0);
    }

    /**
     * Sent only while connected. sendControl and sendPlayControl are not gated and rely on
     * sendPrefixed's pairing-code check instead.
     */
    public void sendPlay(String str) {
        if (isConnected()) {
            sendPrefixed("play:" + str);
        }
    }

    public void sendControl(int keyCode) {
        sendPrefixed("control:" + keyCode);
    }

    public void sendPlayControl(PlayPosition playPosition) {
        if(playPosition != null) {
            String playControl = playPosition.toJson();
            sendPrefixed("play_control:" + playControl);
        }
    }

    public void addListener(PlayerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }


    /**
     * Resolves an IP string or host name; on failure the exception is printed and the old target
     * stays.
     */
    public void setTargetAddress(String address) {
        try {
            targetAddress = InetAddress.getByName(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when there is no target.
     */
    public String getTargetIp() {
        return targetAddress == null ? "" : targetAddress.getHostAddress();
    }

    /**
     * Blocks for up to the 3 s timeout and then throws SocketTimeoutException, which the read loop
     * catches.
     */
    private byte[] receiveScan() throws IOException {
        multicastSocket.receive(scanPacket);
        return scanPacket.getData();
    }

    /**
     * Queues the send on the scan write thread, so callers, including the main thread, never do
     * network I/O. If the unicast socket is missing, the sockets are initialised again first.
     */
    private void sendScan(final byte[] data) {
        if (unicastSocket == null) {
            initSockets(scanPort);
        }

        scanWriteHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    logDebug("scan write-->" + new String(data));
                    DatagramPacket packet =
                            new DatagramPacket(data, data.length, multicastGroup, scanPort);
                    multicastSocket.send(packet);
                    scanSendCount = Math.min(++scanSendCount, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets the packet to the full buffer before each receive, because a receive shrinks its
     * length to the size of the datagram.
     */
    public byte[] receiveSingle() throws IOException {
        singlePacket.setData(singleBuffer, 0, singleBuffer.length);
        unicastSocket.receive(singlePacket);
        return singlePacket.getData();
    }

    /**
     * Prepends the pairing code, so code "k3x9" and text "[" send "k3x9[". Empty text, or no code
     * yet, sends nothing.
     */
    public void sendPrefixed(String text) {
        if(!TextUtils.isEmpty(text)) {
            if(!TextUtils.isEmpty(pairingCode)) {
                sendBytes((pairingCode + text).getBytes());
            }
        }
    }

    /**
     * Sends the data unprefixed to the target as it stands at the moment of the call.
     */
    public void sendBytes(final byte[] data) {
        sendBytesTo(data, targetAddress);
    }

    /**
     * Drops the data when server is null. Otherwise it queues the data on the write thread, which
     * sends it from the unicast socket to server at controlPort.
     */
    @SuppressWarnings("static-access")
    public void sendBytesTo(final byte[] data, final InetAddress server) {
        if (unicastSocket == null) {
            initSockets(scanPort);
        }
        if(server != null){
        this.writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    logDebug("write-->" + new String(data) +
                            "--inetAddress-->" + server.toString());

                    DatagramPacket datagramPacket =
                            new DatagramPacket(data, data.length, server, controlPort);
                    unicastSocket.send(datagramPacket);
                    writeCount = Math.min(++writeCount, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        }
    }

    public String getDeviceModel() {
        return Build.BRAND + " " + Build.PRODUCT;
    }

    // Drops packets that do not carry the current pairing code as prefix.
    private String stripPairingCode(final String text) {
        // Reads pairingCode once, so a code change in the middle of the check cannot mix two
        // codes. connect: passes unchanged; anything else must start with the code. For example,
        // with code "k3x9", "k3x9play:{}" gives "play:{}" and "zzzzplay:{}" gives null. With no
        // code yet, only connect: gets through.
        String message;
        String code = pairingCode;
        if (!TextUtils.isEmpty(text) && !text.startsWith("connect:")) {
            if(TextUtils.isEmpty(code) || !text.startsWith(code)) {
                Logger.log("ControlOperate", "skip wrong package from " + singlePacket.getAddress());
                return null;
            }
            message = text.substring(code.length());
        } else {
            message = text;
        }
        logDebug("verify pkg " + text);
        return message;
    }

    private void logDebug(String msg) {
        if (logEnabled) {
            Logger.log("ControlOperate", msg);
        }
    }

    private void showToast(String msg){
        if(toastEnabled) {
            ToastHelper.makeText(AppContext.getContext(), msg, 3000).show();
        }
    }

    private void broadcastConnectChange() {
        AppContext.getContext().sendBroadcast(new Intent("com.fenrario.mobile.helper.CONNECT_CHANGE"));
    }

    /**
     * Only a client on a connected Wi-Fi network reads the Wi-Fi address. The master, other
     * network types, and any address that IpValidator rejects all fall back to
     * AppUtils.getIpAddress().
     */
    private String getLocalIp() {
        String ip = "";
        try {
            ConnectivityManager connectivityManager  = (ConnectivityManager) AppContext.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager .getActiveNetworkInfo();
            if (activeNetInfo != null && !isMaster) {
                if (activeNetInfo.isConnected()) {
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) AppContext.getContext().
                                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        ip = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!IpValidator.isValid(ip)) {
            ip = AppUtils.getIpAddress();
        }
        return ip;
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + ((i >> 24) & 0xFF);
    }

    /**
     * Draws each character from 36 letters and digits using SecureRandom; a length of 4 gives 36^4
     * = 1,679,616 possible codes.
     */
    public static String randomCode(int length) {
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new SecureRandom();
        StringBuffer buf = new StringBuffer();
        for (int i = 0;i < length; i++) {
            int num = random.nextInt(str.length());
            buf.append(str.charAt(num));
        }
        return buf.toString();
    }

    /**
     * A Runnable with a mutable command, so one instance can be reposted with a new command.
     */
    private abstract static class KeyTask implements Runnable {
        public String command = "";

        public void setCommand(String text) {
            this.command = text;
        }
    }

    /**
     * Runs on the control thread, because sendKeyDownUpSync waits for the event to be handled and
     * cannot be called from the main thread. If parsing or injection throws, the exception is
     * printed and listeners are not notified.
     */
    private KeyTask keyTask = new KeyTask() {
        @Override
        public void run() {
            try {
                int keyCode = NumberParser.parseInt(command);
                instrumentation.sendKeyDownUpSync(keyCode);
                notifyKeyPressed(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


}
