/*
 * Gets the TV-side app installed and launched from the phone. pushAndInstall first tries an ADB
 * connection on port 5555, using keys from loadOrCreateKeyPair. Over that connection the app is
 * started with an am start shell command; otherwise the downloaded APK is streamed through a sync:
 * stream, installed with pm install and woken again. When ADB cannot be used, it falls back to
 * PluginManager calls to open or install the app over HTTP. The singleton holds one shared
 * connection plus the ip and path of the last HTTP install, which verify reuses.
 */
package com.fenrario.mobile.helper.adb;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.common.dev.base.AppContext;
import com.common.dev.http.HttpExecutor;
import com.common.dev.prefs.Settings;
import com.common.dev.util.AppUtils;
import com.common.dev.util.Logger;
import com.common.dev.util.StorageUtils;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.api.ApkUpdater;
import com.fenrario.mobile.helper.api.PluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class AdbPusher {

    private AdbConnection connection = null;
    private static AdbPusher instance = null;

    /**
     * Lazily creates the single shared instance, checking again inside the lock so two first
     * callers cannot both construct one.
     */
    public static AdbPusher getInstance() {
        if (null == instance) {
            synchronized (AdbPusher.class) {
                if (null == instance) {
                    instance = new AdbPusher();
                }
            }
        }
        return instance;
    }

    public static ByteEncoder base64Encoder() {
        return new ByteEncoder () {
            @Override
            public String encode(byte[] buf) {
                return new String(Base64.encodeBase64(buf));
            }
        };
    }

    /**
     * Both key files must exist for a load to be tried; if either is missing or loading throws one
     * of the caught exceptions, a fresh pair is generated and saved over both paths, so an
     * unreadable file is replaced rather than reported.
     */
    private static RsaKeyPair loadOrCreateKeyPair(String pubFile, String privFile) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        RsaKeyPair keyPair = null;
        // Check if file exists first
        File pubKeyFile = new File(pubFile);
        File privKeyFile = new File(privFile);

        if (pubKeyFile.exists() && privKeyFile.exists()) {
            try {
                keyPair = RsaKeyPair.load(base64Encoder(), privKeyFile, pubKeyFile);
            } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) { /* nothing to do */ }
        }
        if (keyPair == null) {
            keyPair = RsaKeyPair.generate(base64Encoder());
            keyPair.save(privKeyFile, pubKeyFile);
            Log.d("alex", "Generated new keypair");
        } else {
            Log.d("alex", "Loaded existing keypair");
        }
        return keyPair;
    }

    private boolean openTvAppOverHttp(String ip) {
        Bundle data = new Bundle();
        putIfNotEmpty(data, "ip", ip);
        putIfNotEmpty(data, "packageName", "com.love.tuidan");
        data = PluginManager.getInstance().openApp(data);
        // A missing status defaults to -1, so only a response with a non-negative status counts as
        // opened.
        if (data != null && data.getInt("status", -1) >= 0) {
            showToast(data.getString("msg"));
            return true;
        }
        return false;
    }

    /**
     * Skips null bundles and empty keys or values, so optional fields such as a null verifyCode
     * are left out of the request.
     */
    private static void putIfNotEmpty(Bundle data, String key, String value) {
        if (data != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            data.putString(key, value);
        }
    }

    private String serverIp;
    private String remotePath;

    /**
     * Repeats the last installTvAppOverHttp request with a code, reusing the ip and path it
     * stored; before any install call both are null and so are omitted.
     */
    public boolean verify(String verifyCode, VerifyCallback callback) {
        return installTvAppOverHttp(serverIp, remotePath, verifyCode, callback);
    }

    public boolean installTvAppOverHttp(String ip, String path, String verifyCode, VerifyCallback callback) {
        // Remembered so verify can resend the same request.
        serverIp = ip;
        remotePath = path;
        Bundle data = new Bundle();
        putIfNotEmpty(data, "ip", serverIp);
        putIfNotEmpty(data, "path", path);
        putIfNotEmpty(data, "packageName", "com.love.tuidan");
        putIfNotEmpty(data, "verifyCode", verifyCode);
        data = PluginManager.getInstance().installApp(data);
        if (data != null) {
            int ret = data.getInt("status", -1);
            // Any non-negative status returns true; status 0 with needVerifyCode asks the callback
            // for a code, and statuses other than 0 and 1 return true without a toast.
            if (ret >= 0) {
                String msg = data.getString("msg");
                if (ret == 1) {
                    showToast(msg);
                    return true;
                } else if (ret == 0) {
                    if (data.getBoolean("needVerifyCode")) {
                        if (callback != null) {
                            callback.onVerifyRequired();
                        }
                    }
                    showToast(msg);
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the whole sequence as a TaskExecutor task. With ADB up, nothing more happens if the app
     * wakes; otherwise a remote request needs the APK already downloaded, pushes it and retries
     * waking, while a local one only tries waking once more. Without ADB it tries opening over
     * HTTP, and for remote requests installs over HTTP and then opens.
     */
    public void pushAndInstall(final String ip, final boolean remote, final VerifyCallback callback) {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                String apkDownloadPath = StorageUtils.getStorageDir(AppContext.getContext()) + "/server.apk";
                connect(ip);
                // connect's boolean is ignored; this test on the connection itself chooses between
                // the ADB route and the HTTP fallback.
                if (connection != null && connection.isConnected()) {
                    Logger.debug("alex", "apkPath = " + apkDownloadPath);
                    if (!wakeApp()) {
                        if (remote) {
                            if (ApkUpdater.getInstance().apkDownloaded) {
                                if (pushApk(apkDownloadPath)) {
                                    if (!waitForWake(3, 7000)) {
                                        showToast("唤醒失败");
                                    }
                                } else {
                                    showToast("自动安装失败，请手动安装tv端 error=2");
                                }
                            } else {
                                showToast("自动安装失败，请手动安装tv端 error=1");
                            }
                        } else if (!wakeApp()){
                            showToast("唤醒失败");
                        }
                    }
                } else if (!openTvAppOverHttp(ip)) {
                    if (remote && installTvAppOverHttp(ip, apkDownloadPath, null, callback)) {
                        openTvAppOverHttp(ip);
                    } else {
                        showToast("设备连接失败, 请手动安装并打开tv端");
                    }
                }
            }
        });
    }

    /**
     * Tries up to tryCount times, sleeping interval ms after every failure including the last;
     * e.g. 3 and 7000 can spend about 21 seconds in sleeps alone. An interrupt only cuts one sleep
     * short and the loop goes on.
     */
    private boolean waitForWake(int tryCount, int interval) {
        boolean ret = false;
        for (int i=0;i<tryCount;++i) {
            if (wakeApp()) {
                ret = true;
                break;
            } else {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    private boolean wakeApp() {
        showToast("尝试打开应用");
        // Success means the am start output is non-empty and has no "Error", as judged by
        // openActivity.
        boolean wake = openActivity("com.love.tuidan", ".home.MainActivity");
        if (wake) {
            showToast("服务端唤醒成功");
        }
        return wake;
    }

    public boolean connect(String ip) {
        Logger.debug("alex", "ip = " + ip);
        // An open connection to the same host is reused; any other state discards it and rebuilds
        // the whole chain.
        if (connection == null || !connection.isConnected() || !TextUtils.equals(connection.getHost(), ip)) {
            // Cleared first so an early return on key, socket or create failure leaves it null.
            connection = null;
            RsaKeyPair keyPair = null;
            try {
                // Both key files live in the directory stored under the adb_key_dir setting.
                keyPair = loadOrCreateKeyPair(Settings.get("adb_key_dir") + "/pub.key", Settings.get("adb_key_dir") + "/priv.key");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            Socket socket = null;
            Log.d("alex", "Socket connecting...");
            try {
                socket = new Socket(ip, 5555);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            Log.d("alex", "Socket connected");

            try {
                connection = AdbConnection.create(socket, keyPair);
                connection.setHost(ip);
            } catch (Exception e) {
                e.printStackTrace();
                // The socket is closed here because the method returns false without handing it to
                // any connection.
                AppUtils.closeQuietly(socket);
                return false;
            }
            Log.d("alex", "ADB connecting...");
            try {
                connection.connect(10);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.closeQuietly(socket);
                return false;
            }
            showToast("adb连接成功");
            Log.d("alex","ADB connected...");
        }

        return true;
    }

    /**
     * Needs a connection from connect. Streams the file to /sdcard/server.apk over a sync: stream,
     * then installs it with pm install -r; only output containing "Success" counts, and any
     * exception returns false.
     */
    public boolean pushApk(String apkPath) {
        try {
            Log.d("alex", "send sync start");
            showToast("开始推送应用，请耐心等待");
            AdbStream stream = connection.open("sync:");
            Log.d("alex", "sync finish");
            final String target = "/sdcard/server.apk";
            // "SEND" request header
            stream.writeData(SyncHeader.buildSyncHeader(1145980243, target.length() + ",33188".length()), true);

            Log.d("alex","write finish111");
            // sendFile writes the path and mode string at the start of its first packet, which is
            // why the header above declares target's length plus that of ",33188".
            sendFile(stream, apkPath, target, "0644");

            Log.d("alex", "mode = " + Arrays.toString("0644".getBytes()));
            Log.d("alex", "fileloop end");
            // The install toast is posted 3 seconds later; the pm install shell call below runs
            // without waiting for it.
            HttpExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast("开始安装应用");
                }
            }, 3000L);
            String result = shell("shell:pm install -r " + target, 2);
            Logger.debug("alex", "result = " + result);
            if (result == null || !result.contains("Success")) {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public interface VerifyCallback {
        void onVerifyRequired();
    }

    /**
     * An empty activityName starts the package by name alone; otherwise the component is
     * packageName/activityName, e.g. com.love.tuidan/.home.MainActivity.
     */
    public boolean openActivity(String packageName, String activityName) {
        Log.d("alex", "excuteOpen");
        String command = null;
        if (TextUtils.isEmpty(activityName)) {
            command = "shell:am start " + packageName;
        } else {
            command = "shell:am start -n " + packageName + "/" + activityName;
        }
        String result = shell(command, 2);
        if (!TextUtils.isEmpty(result) && !result.contains("Error")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns all output gathered before the stream ends, or null if opening fails or nothing
     * arrived.
     */
    private String shell (String command, int waitSeconds) {
        String ret = null;

        try {
            AdbStream stream = connection.open(command);
            Log.d("alex", "excuteShell param = [" + command + "]");

            // The output may come in any number of chunks; all are read until the TV closes the
            // stream, which ends the loop with take's "Stream closed".
            while (true) {
                String chunk = new String(stream.take());
                ret = ret == null ? chunk : ret + chunk;
                Log.d("alex", "read ret = " + chunk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the sync payload after the SEND header: first the path and mode string, then DATA
     * blocks of at most 65535 bytes, split across WRTE packets of at most 4000 bytes, and finally
     * DONE with the file's modification time in seconds.
     */
    private void sendFile(AdbStream stream, String filePath, String destName, String permission) throws IOException, InterruptedException {
        // File to send.
        File file = new File(filePath);
        int fileSize = (int) file.length();
        boolean done = false;

        int maxData = 65535; // Default max data size = 64k.
        // packetSize counts the bytes still owed to the current DATA block.
        int packetSize = fileSize > maxData ? maxData : fileSize;
        ByteBuffer buffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer pathBuffer = ByteBuffer.allocate(destName.length() + ",33188".length());

        pathBuffer.put((destName + "," + "33188").getBytes());
        Log.d("alex","path = [" + new String(pathBuffer.array()) + "]");
        long starttime=System.currentTimeMillis();
        boolean dataSent = false;

        buffer = concat(buffer, pathBuffer);

        int read = 0;
        InputStream is = new FileInputStream(filePath);

        int lastPercent = 0;
        // For a 10000-byte file and the 24-byte path string, the first packet carries path, DATA
        // header and 3968 bytes (4000 total), the second 4000 bytes, and the third the last 2032
        // bytes plus the 8-byte DONE. A zero-length file skips the loop, so no DATA or DONE is
        // sent.
        while (read < fileSize && !done) {
            if (!dataSent) {
                dataSent = true;
                ByteBuffer dataId = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                dataId.put("DATA".getBytes());
                buffer = concat(buffer, dataId);
                ByteBuffer dataLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                dataLength.putInt(packetSize);
                buffer = concat(buffer, dataLength);
            }
            int sendLen = 0;
            // An empty buffer means no header bytes share this packet, so up to 4000 payload bytes
            // fit; otherwise the header bytes already queued are subtracted so the packet still
            // totals 4000.
            if((buffer.capacity()) == 0){
                if(packetSize > 4000)
                    sendLen = 4000;
                else
                    sendLen = packetSize;
            }else{
                if((fileSize - read) > 4000){
                    sendLen = 4000 - buffer.capacity();
                } else {
                    sendLen = fileSize - read;
                }
            }
            ByteBuffer buffer2 = ByteBuffer.allocate(sendLen).order(ByteOrder.LITTLE_ENDIAN);
            byte[] bytes = new byte[sendLen];
            read += sendLen;
            packetSize -= sendLen;
            is.read(bytes);
            buffer2.put(bytes);
            buffer = concat(buffer, buffer2);
            if (read == fileSize) {
                done = true;
                ByteBuffer lastPacket = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                lastPacket.put("DONE".getBytes());
                lastPacket.putInt((int) (file.lastModified() / 1000));
                buffer = concat(buffer, lastPacket);
            }
            stream.write(buffer.array());
            if (!done) {
                // When the current DATA block is used up and bytes remain, the next pass starts a
                // new block sized to the smaller of the remainder and 65535.
                if (read != fileSize && packetSize == 0) {
                    dataSent = false;
                    packetSize = (fileSize - read) > maxData ? maxData : (fileSize - read);
                }
                // A toast fires only when the percentage reaches a new multiple of 10; the float
                // cast keeps the ratio from truncating to 0 before the multiply.
                int percent = (int) (((float)read / fileSize) * 100);
                if (lastPercent != percent && percent % 10 == 0) {
                    lastPercent = percent;
                    String msg = "正在推送应用，已完成" + percent + "%";
                    Logger.debug("alex", msg);
                    showToast(msg);
                }
            }
            // Reset so the next packet starts with no header bytes, which the capacity test above
            // relies on.
            buffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
        }
        String msg = "推送完成，耗时:" + (System.currentTimeMillis()-starttime)/1000 + "秒，大小 = " + file.length() / 1024 / 1024 + " MB";
        Logger.debug("alex", msg);
        showToast(msg);

        is.close();
    }

    /**
     * Copies both backing arrays in full, going by capacity rather than position, so every buffer
     * passed in must be completely filled.
     */
    private ByteBuffer concat(ByteBuffer buffer1, ByteBuffer buffer2) {
        ByteBuffer out = ByteBuffer.allocate(buffer1.capacity() + buffer2.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(buffer1.array());
        out.put(buffer2.array());
        return out;
    }

    private void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastHelper.makeText(AppContext.getContext(), msg).show();
        }
    }

}
