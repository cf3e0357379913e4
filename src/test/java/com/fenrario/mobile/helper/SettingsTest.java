/*
 * Opens DetailSetActivity the way a user does: the home screen, the user tab's setting row, then a
 * row of SettingActivity. Each step builds the next activity from the intent the previous one
 * queued. The "flag" extra chooses which page DetailSetActivity shows. One test runs the
 * connection check against the TV process at TV_IP and reads each row's result. The other turns
 * the vibration preference off and on and checks that ControlActivity's volume key follows it
 * through the shadow Vibrator.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.DetailSetActivity;
import com.fenrario.mobile.helper.home.activity.SettingActivity;
import com.fenrario.mobile.helper.home.frag.UserFrag;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;
import com.fenrario.mobile.helper.remote.control.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings: the connection check and the vibration preference, from the mine tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** DetailSetActivity as the settings screen's row opens it. */
    static DetailSetActivity openDetail(int row, int flag) {
        MainActivity main = AppStartTest.startHome();
        HomeTabsTest.tab(main, BottomNavigation.Tab.USER.value, UserFrag.class).getView().findViewById(R.id.row_setting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        setting.findViewById(row).performClick();
        Intent next = shadowOf(setting).getNextStartedActivity();
        // Missing "flag" extras read as -1, which no expected flag equals, so a missing extra
        // fails the test here.
        assertEquals(flag, next.getIntExtra("flag", -1));
        return Robolectric.buildActivity(DetailSetActivity.class, next).setup().get();
    }

    /**
     * getChildAt indexes views that are laid out, not adapter positions, so the requested row must
     * be on screen.
     */
    static String result(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.txt_res)).getText().toString();
    }

    /**
     * The h800dp qualifier makes the screen tall enough for rows 0 to 7 all to be laid out as
     * children, which result needs.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void connectionCheckOfTheTvEndsWithEachRowsResult() {
        DetailSetActivity check = openDetail(R.id.rl_connect_test, DetailSetActivity.FLAG_CHECK);
        // The latest dialog is the IP entry dialog that the check page shows when it opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_ip)).setText(StandIns.TV_IP);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        RecyclerView rows = check.findViewById(R.id.recycler_detail_set);
        // Row 7 is the last to receive a result, so a non-empty row 7 is taken as the end of the
        // check, allowing up to 40 s.
        assertTrue(StandIns.runUntil(() -> !result(rows, 7).isEmpty(), 40000));
        System.out.println(StandIns.screen(check));
        assertFalse(check.isFinishing());
        assertEquals(StandIns.TV_IP, result(rows, 0));
        assertEquals("连接正常", result(rows, 4));
        assertEquals("连接正常", result(rows, 5));
        // Row 6 holds four slash-separated numbers and the last must be non-zero: "3/0/12/5"
        // passes, "3/0/12/0" fails.
        assertTrue(result(rows, 6).matches("\\d+/\\d+/\\d+/[1-9]\\d*"));
        assertEquals("正常", result(rows, 7));
    }

    @Test
    public void vibrationSwitchReachesTheRemoteKeys() {
        DetailSetActivity prefs = openDetail(R.id.rl_preference, DetailSetActivity.FLAG_SETTING);
        RecyclerView rows = prefs.findViewById(R.id.recycler_detail_set);
        assertEquals("遥控震动反馈", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
        // The preference starts on, so this first click turns it off and the volume key then
        // causes no vibration; the second click turns it back on.
        rows.getChildAt(0).findViewById(R.id.toggle).performClick();
        ControlActivity control = ControlTest.openControl();
        Vibrator vibrator = (Vibrator) control.getSystemService(Context.VIBRATOR_SERVICE);
        control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // getMilliseconds reports the duration of the last vibrate call, so 0 means the key did
        // not vibrate.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        rows.getChildAt(0).findViewById(R.id.toggle).performClick();
        control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }
}
