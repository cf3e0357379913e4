/*
 * Runs the whole ADB fallback. With the TV app removed and the phone unpaired, tapping the TV's
 * row makes the app push and install its package over ADB and start it, and the TV app then pairs
 * back. The ADB traffic is checked through the TV server's notes, which AdbTest.adbNotes reads.
 */
package com.fenrario.mobile.helper;

import static com.fenrario.mobile.helper.AdbTest.adbNotes;
import static com.fenrario.mobile.helper.AdbTest.shell;
import static com.fenrario.mobile.helper.AdbTest.toastTexts;
import static com.fenrario.mobile.helper.AdbTest.tvApps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.common.dev.callback.RemoteControl;
import com.fenrario.mobile.helper.api.ApkUpdater;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * A tapped TV that doesn't answer gets its app over ADB. Alone in its class (its own JVM):
 * ApkUpdater's downloaded mark outlives a test, the files folder it stands for does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class AdbInstallTest {
    static final String TV = StandIns.TV_IP;

    @Test
    public void tappedTvWithoutItsAppGetsItPushedInstalledAndStarted() throws Exception {
        MainActivity main = AppStartTest.startHome();
        ConnectTest.loseTv();
        // Removes the TV app through a separate ADB shell with its own key, so nothing on the TV
        // can answer the tap.
        assertTrue(shell("pm uninstall com.love.tuidan").startsWith("Success"));
        // Waits until ApkUpdater has the package on the phone; until then there would be nothing
        // to push.
        assertTrue(StandIns.runUntil(() -> ApkUpdater.getInstance().apkDownloaded, 10000));
        ConnectActivity connect = ConnectTest.openConnect(main);
        View[] tv = new View[1];
        assertTrue(StandIns.runUntil(() -> (tv[0] = ConnectTest.row(connect, TV)) != null, 20000));
        // Drains older notes so the later read holds only this exchange.
        adbNotes();
        List<String> toasts = toastTexts();
        tv[0].performClick();
        assertTrue(StandIns.runUntil(() -> toasts.contains(main.getString(R.string.device_connect_try)), 3000));
        // installed and started over ADB, the TV app answers the phone, which pairs
        assertTrue(StandIns.runUntil(RemoteControl.getInstance()::isConnected, 30000));
        List<String> notes = adbNotes();
        System.out.println(notes);
        assertTrue(notes.containsAll(Arrays.asList("adb OPEN shell:am start -n com.love.tuidan/.home.MainActivity",
                "adb OPEN shell:pm install -r /sdcard/server.apk")));
        // Starting the app must be the last ADB step, after the install.
        assertEquals("adb OPEN shell:am start -n com.love.tuidan/.home.MainActivity", notes.get(notes.size() - 1));
        assertTrue(tvApps().contains("\"packagename\":\"com.love.tuidan\",\"flag\":false,\"isrun\":true"));
        System.out.println(toasts);
    }
}
