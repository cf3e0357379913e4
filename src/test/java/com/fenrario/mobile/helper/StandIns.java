/*
 * Test harness that starts the two Python processes under stubs/, a TV and a backend, at most once
 * per JVM and waits for their ports. It also supplies the preference values that TestApplication
 * writes so the app talks to them. runUntil advances Robolectric's main looper in 50 ms steps
 * while also sleeping in real time, so replies from background threads and sockets can arrive
 * between checks. The processes' output is echoed and kept in printed, where tests look for lines
 * such as the TV's code. screen dumps the visible texts of an activity for messages and logs.
 */
package com.fenrario.mobile.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-ins of stubs/ (the TV box and the backend) once per JVM as separate processes,
 * and gives the settings that point the app at them. Their output is copied to this process's output.
 */
public class StandIns {
    public static final String TV_IP = "127.0.0.2";
    public static final String BACKEND = "http://127.0.0.1:18080";
    /** The TV stand-in's state argument ("verify": it asks for a code); set before the app starts. */
    static String tvState = "";
    /** Lines the stand-ins printed. */
    static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    /**
     * Synchronized so parallel callers in one loader cannot both launch. The property guard covers
     * the other loaders and makes any later call return at once.
     */
    public static synchronized void start() {
        // A system property, so the guard holds across Robolectric's class loaders.
        if (System.getProperty("standins.started") != null) {
            return;
        }
        System.setProperty("standins.started", "1");
        launch("stubs/tvbox/tvbox.py", TV_IP, tvState);
        launch("stubs/backend/backend.py", "127.0.0.1", "18080");
        // waitForPort gives up silently after its tries, so start returns even if a port never
        // opened, and tests then fail further on.
        waitForPort(TV_IP, 2016);
        waitForPort("127.0.0.1", 18080);
    }

    /** Settings (com.common.dev.prefs.Settings) of a run against the stand-ins. */
    public static Map<String, String> settings(Context context) {
        // LinkedHashMap keeps the put order, so the entries are written in this order.
        Map<String, String> s = new LinkedHashMap<>();
        s.put("multicast_group", TV_IP);
        s.put("ssdp_address", TV_IP + ":1900");
        s.put("backend_url", BACKEND);
        s.put("ip_lookup_url", BACKEND + "/iplookup");
        s.put("stats_url", BACKEND + "/userdata/total.do");
        s.put("adb_key_dir", context.getFilesDir().getPath());
        s.put("ping_host", "127.0.0.1");
        return s;
    }

    /** The phone is on Wi-Fi, as the connect screen needs. */
    public static void wifiOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper in steps of 50 ms until the condition holds (real threads get time too). */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        // Each step checks the condition, idles 50 ms of looper time and sleeps 20 ms of real
        // time. A limit of 5000 allows up to 100 steps, and the condition is checked once more
        // after the last one.
        for (long t = 0; t < maxMillis; t += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false without checking the condition again.
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts the screen shows, one line per visible text view. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        dump(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void launch(String script, String... args) {
        // A missing script is skipped quietly, so start still marks the processes as started.
        if (!new File(script).exists()) {
            return;
        }
        // The command is python3 -u script args..., and -u keeps Python's output unbuffered so
        // lines arrive as they are printed.
        String[] cmd = new String[args.length + 3];
        cmd[0] = "python3";
        cmd[1] = "-u";
        cmd[2] = script;
        System.arraycopy(args, 0, cmd, 3, args.length);
        try {
            // redirectErrorStream merges stderr into stdout, so errors from the script are copied
            // too.
            final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The shutdown hook kills the process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Copied line by line, so the test runner shows what the stand-in prints.
            Thread copy = new Thread(() -> {
                try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println(line);
                        printed.add(line);
                    }
                } catch (Exception e) {
                    // the stand-in ended
                }
            });
            // As a daemon, the reader thread never keeps the JVM alive after the tests finish.
            copy.setDaemon(true);
            copy.start();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + script, e);
        }
    }

    private static void waitForPort(String host, int port) {
        // Up to 100 tries, each with a 200 ms connect timeout and a 100 ms pause after a failure:
        // about 30 s at most.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 200);
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }
}
