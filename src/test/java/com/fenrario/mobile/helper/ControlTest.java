/*
 * Drives the remote control screen end to end. openControl reaches it from the home screen's
 * floating button. Each test then connects and acts on the dpad, the touchpad, the buttons or the
 * seek bar, and checks what the TV receives. tvGets wraps the actions: it drains what the TV got
 * before them and collects what arrives after. assertCommands then matches that list, in order,
 * against the expected endings. RecordsTest also calls tvGets, so its timing and return shape
 * matter outside this class.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.dev.callback.RemoteControl;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.widget.ControlView;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;
import com.fenrario.mobile.helper.remote.control.ControlActivity;
import com.fenrario.mobile.helper.remote.control.view.DpadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The remote control screen against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /** The remote, opened from the floating remote button on the home screen. */
    static ControlActivity openControl() {
        MainActivity main = AppStartTest.startHome();
        main.showControl();
        View button = null;
        // Every view the window manager holds is scanned, and the last ControlView met is kept;
        // with none, button stays null and the click below throws.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            button = v instanceof ControlView ? v : button;
        }
        button.performClick();
        // The click only records the start request, so the remote is built from that recorded
        // Intent and gets the same extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ControlActivity.class, next).setup().get();
    }

    /** The commands the TV stand-in takes from now on, once n have come (or 5 s passed). */
    static List<String> tvGets(Runnable actions, int n) throws Exception {
        // This first read discards commands left from earlier steps, so only those the actions
        // cause are counted.
        ConnectTest.tvReceived();
        actions.run();
        List<String> got = new ArrayList<>();
        StandIns.runUntil(() -> {
            try {
                got.addAll(ConnectTest.tvReceived());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Waiting ends as soon as n commands have come; after 5000 ms it ends anyway and
            // whatever came is returned.
            return got.size() >= n;
        }, 5000);
        // A never-true condition just lets 300 ms pass, so any command beyond the expected n still
        // arrives and fails the length check in assertCommands.
        StandIns.runUntil(() -> false, 300);
        got.addAll(ConnectTest.tvReceived());
        return got;
    }

    static void assertCommands(List<String> got, String... commands) {
        assertEquals(commands.length, got.size());
        for (int i = 0; i < commands.length; i++) {
            // Each command must be four lowercase letters or digits followed by the expected text,
            // which is itself a regex, so callers escape braces as the play_control check does.
            assertTrue(got.get(i), got.get(i).matches("[a-z0-9]{4}" + commands[i]));
        }
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(ConnectTest.touch(action, x, y));
    }

    @Test
    public void keysReachTheTvAsControlCommandsAndVibrate() throws Exception {
        ControlActivity control = openControl();
        ConnectTest.connect();
        DpadView dpad = control.findViewById(R.id.dpad_view);
        // The pad's main rectangle is set only once it is drawn, so it is drawn once onto a bitmap
        // the size of the view when no frame has done so.
        if (dpad.getMainRect() == null) {
            // the frame the screen draws sets the pad's geometry
            dpad.draw(new Canvas(Bitmap.createBitmap(dpad.getWidth(), dpad.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // c is half the width, so on a 400 px pad (c, 0.1c) is (200, 20), near the top edge, and
        // (c, 1.1c) is (200, 220), just below the middle.
        float c = dpad.getWidth() / 2f;
        List<String> got = tvGets(() -> {
            touch(dpad, MotionEvent.ACTION_DOWN, c, c * 0.1f);
            touch(dpad, MotionEvent.ACTION_DOWN, c, c * 1.1f);
            control.findViewById(R.id.btn_back).performClick();
            control.findViewById(R.id.btn_voice_down).performClick();
            control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }, 5);
        // These match Android's key codes: 19 up, 23 centre, 4 back, 25 volume down and 24 volume
        // up, the last coming from the hardware key sent to the activity.
        assertCommands(got, "control:19", "control:23", "control:4", "control:25", "control:24");
        // The vibrator shadow reports the length of the last vibration, which must be 100 ms.
        assertEquals(100, shadowOf((Vibrator) control.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void touchPadSwipesSendDirectionsAndATapSendsOk() throws Exception {
        ControlActivity control = openControl();
        ConnectTest.connect();
        control.findViewById(R.id.btn_touch).performClick();
        View pad = control.findViewById(R.id.layout_touchpad);
        List<String> got = tvGets(() -> {
            // left 150 px; straight down 40 px (no key); a 3 px tap; down 150 px
            float[][] gestures = {{300, 300, 250, 300, 150, 300}, {300, 300, 300, 320, 300, 340},
                    {300, 300, 303, 302, 303, 302}, {300, 100, 300, 200, 300, 250}};
            for (float[] g : gestures) {
                touch(pad, MotionEvent.ACTION_DOWN, g[0], g[1]);
                touch(pad, MotionEvent.ACTION_MOVE, g[2], g[3]);
                touch(pad, MotionEvent.ACTION_MOVE, g[4], g[5]);
                touch(pad, MotionEvent.ACTION_UP, g[4], g[5]);
            }
        }, 3);
        // Only three commands arrive: the 40 px vertical move sends none, the 3 px tap sends 23,
        // and the two 150 px swipes send 21 and 20.
        assertCommands(got, "control:21", "control:23", "control:20");
    }

    @Test
    public void playStatusIsShownAndSeekingSendsPlayControl() throws Exception {
        ControlActivity control = openControl();
        ConnectTest.connect();
        TextView title = control.findViewById(R.id.txt_video_title);
        TextView progress = control.findViewById(R.id.txt_progress);
        SeekBar seek = control.findViewById(R.id.seekbar);
        // A play request makes the TV report play status; the title line and the seek bar appear
        // only once that status is handled.
        RemoteControl.getInstance().sendPlay("{\"link\":\"http://127.0.0.1:18080/v/1.mp4\",\"title\":\"遥控测试\"}");
        assertTrue(StandIns.runUntil(() -> "正在播放:遥控测试".equals(title.getText().toString())
                && seek.getVisibility() == View.VISIBLE, 10000));
        // The reported length is 45 minutes and play has just begun, so the shown time is under
        // ten seconds.
        assertTrue(progress.getText().toString(), progress.getText().toString().matches("00:00:0\\d/00:45:00"));
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        List<String> got = tvGets(() -> {
            drag.onStartTrackingTouch(seek);
            // The expected position 1,350,000 is half of 45 minutes (2,700,000 ms), which matches
            // progress 50 on a bar running to 100.
            seek.setProgress(50);
            drag.onStopTrackingTouch(seek);
        }, 1);
        assertCommands(got, "play_control:\\{\"type\":3,\"position\":1350000\\}");
        // After the seek, the shown time moves to about 22 minutes 30 seconds, half of 45.
        assertTrue(StandIns.runUntil(() -> progress.getText().toString().startsWith("00:22:"), 10000));
        // a thumb held past 3 s while play info keeps coming still sends its own place
        got = tvGets(() -> {
            drag.onStartTrackingTouch(seek);
            seek.setProgress(20);
            // The thumb is held for 3500 ms, past the 3 s the comment above speaks of.
            StandIns.runUntil(() -> false, 3500);
            try {
                Thread.sleep(1500); // the TV's next play status (once a second, real time) then comes in
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // This lets the status that came in during the sleep be handled before the thumb is
            // released.
            StandIns.runUntil(() -> false, 200);
            drag.onStopTrackingTouch(seek);
        }, 1);
        // Progress 20 of 100 gives 540,000 ms, a fifth of 2,700,000, so the held thumb's place is
        // sent, not the position the TV kept reporting.
        assertCommands(got, "play_control:\\{\"type\":3,\"position\":540000\\}");
    }

    @Test
    public void withoutATvAKeyOpensTheConnectScreenWithItsHint() throws Exception {
        ControlActivity control = openControl();
        ConnectTest.loseTv();
        String hint = control.getString(R.string.device_not_connect_hint);
        // With the TV gone, pressing menu must show the not-connected hint as a toast and then
        // start the connect screen.
        assertTrue(ConnectTest.toasts(() -> control.findViewById(R.id.btn_menu).performClick(), hint));
        Intent next = shadowOf(control).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
    }
}
