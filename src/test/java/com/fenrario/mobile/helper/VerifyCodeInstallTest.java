/*
 * Runs with TvAsksForCode, which puts the TV process in its "verify" state before it starts. The
 * test waits for ApkUpdater's download, finds the TV's row on the connect screen and taps it. It
 * then reads the code from the last matching line in StandIns.printed. A wrong code is refused and
 * leaves the dialog open; the right one installs the TV app, and a second tap connects the remote.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.common.dev.callback.RemoteControl;
import com.fenrario.mobile.helper.api.ApkUpdater;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;
import com.fenrario.mobile.helper.remote.control.view.VerifyCodeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A tapped TV with its ADB port closed and no TV app asks for the code it shows: the TV stand-in
 * starts in its "verify" state (this class runs in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp", application = VerifyCodeInstallTest.TvAsksForCode.class)
public class VerifyCodeInstallTest {

    /**
     * tvState is set before super.onCreate, because TestApplication.onCreate calls StandIns.start,
     * which passes tvState to the TV process at launch.
     */
    public static class TvAsksForCode extends TestApplication {
        @Override
        public void onCreate() {
            StandIns.tvState = "verify";
            super.onCreate();
        }
    }

    /**
     * getShownDialogs also holds dialogs already dismissed, so only a VerifyCodeDialog still
     * showing is returned, or null if there is none.
     */
    private static Dialog codeDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof VerifyCodeDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Expects a code dialog to be showing; with none, codeDialog returns null and this throws a
     * NullPointerException.
     */
    private static void enter(String code) {
        Dialog d = codeDialog();
        ((EditText) d.findViewById(R.id.edit_ip)).setText(code);
        d.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void codeTheTvShowsInstallsItsAppAndATapThenConnects() throws Exception {
        MainActivity main = AppStartTest.startHome();
        // the TV is given the download url of its app that ApkUpdater fetched
        assertTrue(StandIns.runUntil(() -> ApkUpdater.getInstance().apkDownloaded, 10000));
        ConnectActivity connect = ConnectTest.openConnect(main);
        View[] tv = new View[1];
        assertTrue(StandIns.runUntil(() -> (tv[0] = ConnectTest.row(connect, StandIns.TV_IP)) != null, 20000));
        List<String> toasts = AdbTest.toastTexts();
        tv[0].performClick();
        assertTrue(StandIns.runUntil(() -> codeDialog() != null && toasts.contains("请输入电视上显示的验证码"), 15000));
        String code = null;
        // Keeps the last matching line, so a newer code replaces an earlier one. The prefix
        // "[tvbox] verify code " is 20 characters long, so substring(20) is the code.
        for (String line : StandIns.printed) {
            code = line.startsWith("[tvbox] verify code ") ? line.substring(20) : code;
        }

        // The leading "x" makes the code wrong, so the TV refuses it and the dialog stays open.
        enter("x" + code);
        assertTrue(StandIns.runUntil(() -> toasts.contains("验证码错误") && codeDialog() != null, 5000));
        // Before the right code, the TV's app list must not include the package.
        assertFalse(AdbTest.tvApps().contains("com.love.tuidan"));
        enter(code);
        assertTrue(StandIns.runUntil(() -> toasts.contains("安装成功"), 10000));
        assertTrue(AdbTest.tvApps().contains("\"packagename\":\"com.love.tuidan\""));

        // the TV app is opened and the phone pairs
        tv[0].performClick();
        // After the install, the second tap on the row has to end with RemoteControl connected,
        // allowing up to 30 s.
        assertTrue(StandIns.runUntil(RemoteControl.getInstance()::isConnected, 30000));
        System.out.println(toasts);
    }
}
