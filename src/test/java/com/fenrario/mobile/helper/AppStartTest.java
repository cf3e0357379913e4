/*
 * Drives the launch: builds the splash screen and runs the main looper until it starts
 * MainActivity, then builds the home screen from that intent. Other test classes share startHome.
 * The test itself checks the home fragment, its navigation bar and the video tab, and can open one
 * more tab named by a system property.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.SplashActivity;
import com.fenrario.mobile.helper.home.frag.HomeBaseFrag;
import com.fenrario.mobile.helper.home.frag.VideoFrag;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): SplashActivity, then the home screen, printed as it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the app from its launcher activity and returns the home screen it reaches. */
    public static MainActivity startHome() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The one-slot array carries the intent out of the lambda; the wait ends as soon as the
        // splash starts something, or after 10 s.
        StandIns.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000);
        assertNotNull("splash never moved on", next[0]);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash's own intent is reused, so MainActivity sees the extras it would get on a
        // device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // A condition that is never true runs the looper for the full 500 ms, letting work posted
        // during startup finish before callers look.
        StandIns.runUntil(() -> false, 500);
        return main;
    }

    @Test
    public void splashLeadsToHomeWithVideoTab() {
        MainActivity main = startHome();
        System.out.println(StandIns.screen(main));
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        assertTrue(home instanceof HomeBaseFrag);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.home_navi).getVisibility());
        Fragment video = home.getChildFragmentManager().findFragmentByTag(VideoFrag.class.getName());
        assertNotNull(video);
        assertTrue(video.isVisible());
        // The start command may name a tab to open next: -Dtab=LIVE, DOWN or USER.
        if (System.getProperty("tab") != null) {
            ((HomeBaseFrag) home).onTabSelected(BottomNavigation.Tab.valueOf(System.getProperty("tab")));
            StandIns.runUntil(() -> false, 2000);
            System.out.println(StandIns.screen(main));
        }
    }
}
