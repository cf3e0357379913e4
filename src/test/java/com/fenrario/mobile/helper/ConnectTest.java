/*
 * Tests finding and pairing the TV against the TV server, and provides pairing helpers other
 * classes use. connect and loseTv put RemoteControl's shared instance into or out of the paired
 * state, so each test sets up what it needs regardless of order. tvReceived, dialogs and toasts
 * read what the TV server and the dialog-based toasts show. The tests cover the connect screen,
 * dropped packets, heartbeat timeout, typed IPs and the order of the device history.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.common.dev.callback.RemoteControl;
import com.common.dev.prefs.Prefs;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;
import com.fenrario.mobile.helper.remote.connect.device.DeviceHistory;
import com.fenrario.mobile.helper.remote.connect.device.DeviceRegistry;
import com.fenrario.mobile.helper.remote.control.bean.DeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finding the TV box and connecting to it, against the TV stand-in (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ConnectTest {
    static final String TV = StandIns.TV_IP;

    /**
     * Uses the current uptime as both down time and event time, and no meta state.
     */
    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** The connect screen the home top bar's left icon opens. */
    static ConnectActivity openConnect(MainActivity main) {
        // A single down at (1, 1), in the bar's top-left corner, is all it takes to open the
        // screen; no click follows.
        main.findViewById(R.id.unit_top_bar).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not start activities by itself, so the captured intent builds the
        // screen here.
        return Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
    }

    /** The device row showing this IP, or null. */
    static View row(Activity a, String ip) {
        RecyclerView list = a.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_ip);
            if (t != null && ip.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * (Re)pairs with the TV stand-in, so the heartbeat runs. After a disconnect the phone's heartbeat
     * goes on and cancels the connect retries until its 10 s timeout restarts them: wait past that.
     */
    static void connect() {
        RemoteControl.getInstance().startConnect(TV);
        assertTrue("TV never paired", StandIns.runUntil(RemoteControl.getInstance()::isConnected, 15000));
    }

    /** A second phone takes the TV, whose disconnect (carrying the pairing code) the phone takes. */
    static void loseTv() throws Exception {
        connect();
        try (DatagramSocket other = new DatagramSocket()) {
            other.send(new DatagramPacket("connect:10.9.9.9".getBytes(), 16, InetAddress.getByName(TV), 42221));
            assertTrue(StandIns.runUntil(() -> !RemoteControl.getInstance().isConnected(), 5000));
        }
    }

    /** A UDP packet to the phone's control port, as a stray sender or a second phone would send it. */
    static void sendToPhone(String text) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(text.getBytes("UTF-8"), text.length(), InetAddress.getByName("127.0.0.1"), 42221));
        }
    }

    /** What the TV stand-in took from the phone since the last call (its GET /received test hook). */
    static List<String> tvReceived() throws Exception {
        try (InputStream in = new URL("http://" + TV + ":2016/received").openStream()) {
            String s = new String(in.readAllBytes(), "UTF-8");
            // An empty body gives an empty list. Otherwise the lines are copied into an ArrayList,
            // which callers such as adbNotes may shrink.
            return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
        }
    }

    /** Texts of the dialogs showing (the app's toasts are dialogs). */
    static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs shown once stay in ShadowDialog's list after closing, so only those showing
            // now count.
            if (d.isShowing()) {
                texts(d.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    /**
     * Whether the action's toast (a dialog) shows the text, then waits it out. A toast left showing
     * by an earlier test only takes the new text, so the action is done once more after it closes.
     */
    static boolean toasts(Runnable action, String text) {
        // At most two tries. The text must show within 1 s and then close within 4 s. On a miss,
        // 3.5 s pass so an older toast can close before the retry. Returns false if the text never
        // shows or never goes.
        for (int i = 0; i < 2; i++) {
            action.run();
            if (StandIns.runUntil(() -> dialogs().contains(text), 1000)) {
                return StandIns.runUntil(() -> !dialogs().contains(text), 4000);
            }
            StandIns.runUntil(() -> false, 3500);
        }
        return false;
    }

    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        // Depth-first, one line per TextView, including subclasses such as buttons and edit
        // fields.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Stops (SIGSTOP) or resumes (SIGCONT) the TV stand-in this run started. */
    static void signalTv(String sig) throws Exception {
        // children() lists only direct children of this JVM, matched by the TV script's path, so
        // other processes running that script are left alone.
        for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.current().children()::iterator) {
            if (p.info().commandLine().orElse("").contains("stubs/tvbox/tvbox.py")) {
                // waitFor returns once kill exits, so the TV is stopped or resumed before the next
                // step.
                new ProcessBuilder("kill", "-" + sig, String.valueOf(p.pid())).start().waitFor();
            }
        }
    }

    @Test
    public void homeIconOpensConnectScreenWhichFindsAndPairsTheTv() throws Exception {
        loseTv(); // no TV, as at a fresh start (earlier tests in this JVM may have paired)
        MainActivity main = AppStartTest.startHome();
        View home = main.findViewById(R.id.home_base_frag);
        View icon = home.findViewById(R.id.imgbtn_left);
        // Checked by the resource the left icon's background was created from: the disconnected
        // image before pairing, the connected one after.
        assertEquals(R.mipmap.ic_h_duankai, shadowOf(icon.getBackground()).getCreatedFromResId());
        ConnectActivity connect = openConnect(main);
        View[] tv = new View[1];
        // Discovery can take a while; the array carries the found row out of the lambda.
        assertTrue("TV not listed", StandIns.runUntil(() -> (tv[0] = row(connect, TV)) != null, 20000));
        System.out.println(StandIns.screen(connect));
        tv[0].performClick();
        assertTrue(StandIns.runUntil(RemoteControl.getInstance()::isConnected, 5000));
        assertEquals(TV, RemoteControl.getInstance().getTargetIp());
        // the listener's onConnected retitles the screen; its connect check closes it
        assertTrue(StandIns.runUntil(() -> StandIns.screen(connect).contains(main.getString(R.string.device_connected)), 1000));
        assertTrue(StandIns.runUntil(connect::isFinishing, 2000));
        assertEquals(R.mipmap.ic_h_lianjie, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.bottom_tip).getVisibility());
    }

    @Test
    public void packetsWithoutThePairingCodeAreDropped() throws Exception {
        AppStartTest.startHome();
        connect();
        // Neither packet carries the pairing code, so both must be ignored and the phone must
        // still be paired a second later.
        sendToPhone("disconnect:");
        sendToPhone("zzzzdisconnect:");
        StandIns.runUntil(() -> false, 1000);
        assertTrue(RemoteControl.getInstance().isConnected());
        loseTv();
        // A real disconnect clears the target IP; the connect() after it leaves the phone paired
        // for later tests.
        assertEquals("", RemoteControl.getInstance().getTargetIp());
        connect();
    }

    @Test
    public void heartbeatTimeoutDisconnectsAndTheTvIsPairedAgainWhenItAnswers() throws Exception {
        MainActivity main = AppStartTest.startHome();
        connect();
        // SIGSTOP freezes the TV so it misses heartbeats; the finally resumes it even when an
        // assertion fails, or later tests would find it frozen.
        signalTv("STOP");
        try {
            // Still paired at 9.5 s but unpaired within 4 s more, so the timeout lands between
            // about 9.5 s and 13.5 s after the stop.
            assertFalse(StandIns.runUntil(() -> !RemoteControl.getInstance().isConnected(), 9500));
            assertTrue(StandIns.runUntil(() -> !RemoteControl.getInstance().isConnected(), 4000));
            assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_tip).getVisibility());
        } finally {
            signalTv("CONT");
        }
        // Once resumed, the TV answers and the phone pairs again with no action from the test.
        assertTrue(StandIns.runUntil(RemoteControl.getInstance()::isConnected, 10000));
    }

    @Test
    public void typedIpIsCheckedBeforeConnecting() throws Exception {
        MainActivity main = AppStartTest.startHome();
        loseTv();
        ConnectActivity connect = openConnect(main);
        assertTrue(StandIns.runUntil(() -> connect.findViewById(R.id.btn_input_ip) != null, 2000));
        connect.findViewById(R.id.btn_input_ip).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_ip)).setText("127.0.5"); // 127.0.0.5 to InetAddress
        assertTrue(toasts(() -> input.findViewById(R.id.btn_ok).performClick(), "请输入有效ip"));
        // A bad address keeps the dialog open and sets no target, so no connection was attempted.
        assertTrue(input.isShowing());
        assertEquals("", RemoteControl.getInstance().getTargetIp());
        ((EditText) input.findViewById(R.id.edit_ip)).setText(TV);
        input.findViewById(R.id.btn_ok).performClick();
        assertFalse(input.isShowing());
        assertTrue(StandIns.runUntil(RemoteControl.getInstance()::isConnected, 5000));
        assertEquals(TV, RemoteControl.getInstance().getTargetIp());
    }

    @Test
    public void historyKeepsTheLastTenAndTheListPutsTheLastConnectedFirst() {
        MainActivity main = AppStartTest.startHome();
        DeviceHistory history = DeviceHistory.getInstance();
        for (int i = 1; i <= 12; i++) {
            history.addRecent("10.0.0." + i);
        }
        history.addRecent("10.0.0.3");
        assertFalse(history.isRecent("10.0.0.1") || history.isRecent("10.0.0.2"));
        // Stored as one preference string joined by underscores, oldest first.
        assertEquals("10.0.0.4_10.0.0.5_10.0.0.6_10.0.0.7_10.0.0.8_10.0.0.9_10.0.0.10_10.0.0.11_10.0.0.12_10.0.0.3",
                Prefs.getString("device_record"));
        // 10.0.0.1, last connected, dropped out of the ten; 10.0.0.3 recent; the TV neither
        for (String ip : new String[]{"10.0.0.1", "10.0.0.3"}) {
            DeviceRegistry.getInstance().storeDevice(new DeviceBean("智能电视", ip), true);
        }
        // Set before the screen opens, so its first listing already sorts by it.
        Prefs.putString(ConnectActivity.LAST_CONNECT_IP, "10.0.0.1");
        ConnectActivity connect = openConnect(main);
        RecyclerView list = connect.findViewById(R.id.recyclerview);
        assertTrue(StandIns.runUntil(() -> row(connect, TV) != null && row(connect, "10.0.0.1") != null, 5000));
        assertEquals(row(connect, "10.0.0.1"), list.getChildAt(0));
        assertEquals(row(connect, "10.0.0.3"), list.getChildAt(1));
        assertEquals(row(connect, TV), list.getChildAt(2));
    }
}
