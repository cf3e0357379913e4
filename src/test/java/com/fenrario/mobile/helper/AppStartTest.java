package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.SplashActivity;
import com.fenrario.mobile.helper.home.frag.HomeBaseFrag;
import com.fenrario.mobile.helper.home.frag.VideoFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Runs the main looper until the activity starts another one; the splash waits on a worker thread. */
    static Intent nextStarted(android.app.Activity activity, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void splashLeadsToHomeWithVideoTab() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash, 10000);
        assertNotNull("splash never moved on", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = main.get().getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        assertTrue(home instanceof HomeBaseFrag);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.home_navi).getVisibility());
        Fragment video = home.getChildFragmentManager().findFragmentByTag(VideoFrag.class.getName());
        assertNotNull(video);
        assertTrue(video.isVisible());
    }
}
