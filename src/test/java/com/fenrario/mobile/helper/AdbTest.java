/*
 * Drives the app's ADB client against the TV's adbd on port 5555. It also supplies helpers the
 * other test classes reuse: a connection, a shell command's output, the TV server's ADB notes,
 * toast texts, and the TV's app list over HTTP on port 2016. One test covers key authentication.
 * The other covers pushing a package through the sync service in chunks and installing it.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.dev.util.FileMd5;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.adb.AdbConnection;
import com.fenrario.mobile.helper.adb.AdbPusher;
import com.fenrario.mobile.helper.adb.AdbStream;
import com.fenrario.mobile.helper.adb.RsaKeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ADB to the TV stand-in's adbd: AUTH and the sync push (the whole install: AdbInstallTest). */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    static final String TV = StandIns.TV_IP;

    /** A new ADB connection to the TV signing with this key. */
    static AdbConnection adb(RsaKeyPair key) throws Exception {
        AdbConnection c = AdbConnection.create(new Socket(TV, 5555), key);
        c.setHost(TV);
        c.connect(10);
        return c;
    }

    /** Output of a shell command run on the TV (as from a computer with a key of its own). */
    static String shell(String command) throws Exception {
        // A freshly generated key every call, so the TV always sees an unknown key, as in the
        // first test.
        AdbStream s = adb(RsaKeyPair.generate(AdbPusher.base64Encoder())).open("shell:" + command);
        StringBuilder out = new StringBuilder();
        try {
            // Reads chunks until take() throws IOException, which is taken as the stream closing
            // when the command ends; everything read so far is the output.
            while (true) {
                out.append(new String(s.take(), "UTF-8"));
            }
        } catch (IOException closed) {
            return out.toString();
        }
    }

    /** The stand-in's notes of the ADB exchange since the last call. */
    static List<String> adbNotes() throws Exception {
        List<String> got = ConnectTest.tvReceived();
        // tvReceived builds a new ArrayList, so removing from it in place changes nothing shared.
        got.removeIf(line -> !line.startsWith("adb "));
        return got;
    }

    /** Every text the app's toast (a dialog, which ShadowDialog holds on to) takes from now on. */
    static List<String> toastTexts() {
        // A throwaway toast makes the app's toast dialog exist, and 100 ms of looper time gets it
        // shown. Watchers then attach to its message view, so later toasts that change its text
        // are recorded; the "-" itself is not, because it was set before any watcher existed.
        ToastHelper.makeText(RuntimeEnvironment.getApplication(), "-").show();
        StandIns.runUntil(() -> false, 100);
        List<String> seen = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matched by class-name suffix; the content view's first child is taken as the message
            // TextView.
            if (d.getClass().getName().endsWith("ToastDialog")) {
                ((TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
                    public void onTextChanged(CharSequence t, int a, int b, int c) {
                        seen.add(t.toString());
                    }
                    public void afterTextChanged(Editable e) { }
                });
            }
        }
        return seen;
    }

    static String tvApps() throws Exception {
        try (InputStream in = new URL("http://" + TV + ":2016/app_list").openStream()) {
            // Stripping spaces lets callers match JSON fragments whatever the spacing, but it also
            // strips spaces inside values, hence "文件管理HD" in AppsTabTest.
            return new String(in.readAllBytes(), "UTF-8").replace(" ", "");
        }
    }

    @Test
    public void unknownKeyIsRefusedSoThePublicKeyGoesAndTheSavedKeyThenSignsAlone() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        RsaKeyPair key = RsaKeyPair.generate(AdbPusher.base64Encoder());
        adbNotes();
        assertTrue(adb(key).isConnected());
        // A new key's signature is refused, then its public key is sent and accepted.
        assertEquals(Arrays.asList("adb AUTH signature refused", "adb AUTH public key accepted"), adbNotes());
        key.save(new File(dir, "priv.key"), new File(dir, "pub.key"));
        assertTrue(adb(RsaKeyPair.load(AdbPusher.base64Encoder(), new File(dir, "priv.key"), new File(dir, "pub.key"))).isConnected());
        // After a save and load, the same key's signature alone is accepted, with no public-key
        // step.
        assertEquals(Arrays.asList("adb AUTH signature accepted"), adbNotes());
    }

    @Test
    public void apkLargerThanOneDataChunkGoesInChunksAndIsInstalled() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.apk");
        // Random bytes barely compress, so the zip lands between two and three 65535-byte chunks,
        // giving the three DATA notes below.
        byte[] filler = new byte[150000];
        new Random(1).nextBytes(filler);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"com.example.big\"/>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("assets/filler"));
            zip.write(filler);
        }
        int size = (int) apk.length();
        assertTrue(AdbPusher.getInstance().connect(TV));
        adbNotes();
        assertTrue(AdbPusher.getInstance().pushApk(apk.getPath()));
        // For example, a 150200-byte file would show 65535, 65535 and 150200 − 131070 = 19130;
        // DONE carries the size and MD5, and the install follows.
        assertEquals(Arrays.asList("adb OPEN sync:", "adb sync SEND /sdcard/server.apk 33188", "adb sync DATA 65535",
                "adb sync DATA 65535", "adb sync DATA " + (size - 2 * 65535),
                "adb sync DONE /sdcard/server.apk " + size + " " + FileMd5.md5(apk),
                "adb OPEN shell:pm install -r /sdcard/server.apk"), adbNotes());
        assertTrue(tvApps().contains("\"packagename\":\"com.example.big\""));
    }
}
