/*
 * Checks the home screen's tabs. tab() selects a tab by tapping the bottom navigation in that
 * tab's quarter, then returns the fragment found under the tab's class name for the tests to
 * inspect. The tests cover the video grid filled from the backend, the tab shown after the
 * activity is recreated, and the mine tab's rows, including the help page's title and link
 * handling. RecordsTest uses tab() to reach the records row.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.common.dev.http.HttpFetcher;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.CommonWebActivity;
import com.fenrario.mobile.helper.home.activity.NetWorkDiskActivity;
import com.fenrario.mobile.helper.home.activity.RecordActivity;
import com.fenrario.mobile.helper.home.activity.SettingActivity;
import com.fenrario.mobile.helper.home.activity.ThirdPlatformActivity;
import com.fenrario.mobile.helper.home.frag.UserFrag;
import com.fenrario.mobile.helper.home.frag.VideoFrag;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The video and mine tabs, selected by a tap on the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /** Taps the bottom navigation's quarter of the tab and returns that tab's fragment. */
    static Fragment tab(MainActivity main, int quarter, Class<?> frag) {
        // The tabs are child fragments of the fragment in home_base_frag, so both the lookups and
        // the navigation go through it.
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        View nav = home.getView().findViewById(R.id.home_navi);
        long t = SystemClock.uptimeMillis();
        // x is the middle of quarter q, width*(2q+1)/8: on a 400 px bar, quarter 0 is at 50 px and
        // quarter 3 at 350 px; a single ACTION_DOWN selects the tab.
        nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, nav.getWidth() * (quarter * 2 + 1) / 8f, 5, 0));
        // The fragment change gets 200 ms to complete before the lookup.
        StandIns.runUntil(() -> false, 200);
        Fragment f = home.getChildFragmentManager().findFragmentByTag(frag.getName());
        assertTrue(f.isVisible());
        return f;
    }

    @Test
    public void videoTabShowsBackendVideosAndOpensOne() {
        MainActivity main = AppStartTest.startHome();
        GridView grid = tab(main, BottomNavigation.Tab.VIDEO.value, VideoFrag.class).getView().findViewById(R.id.grid_video);
        // The backend's list must fill seven grid cells within 10 s.
        assertTrue(StandIns.runUntil(() -> grid.getChildCount() == 7, 10000));
        System.out.println(StandIns.screen(main));
        View second = grid.getChildAt(1);
        assertEquals("长安三万里", ((TextView) second.findViewById(R.id.txt_video_name)).getText().toString());
        assertEquals("8.2", ((TextView) second.findViewById(R.id.txt_video_score)).getText().toString());
        // A click at position 1 must start the third-party screen with that video's backend
        // address in SOURCE_URL.
        grid.performItemClick(second, 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ThirdPlatformActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandIns.BACKEND + "/video/1", next.getStringExtra(ThirdPlatformActivity.SOURCE_URL));
    }

    /** Rebuilt by the system (as on a rotation) with the mine tab shown, home shows the video tab alone. */
    @Test
    public void recreatedHomeShowsOnlyTheVideoTab() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, AppStartTest.startHome().getIntent()).setup();
        tab(home.get(), BottomNavigation.Tab.USER.value, UserFrag.class);
        // recreate destroys the activity and rebuilds it from its saved state, as a rotation
        // would.
        home.recreate();
        StandIns.runUntil(() -> false, 300);
        FragmentManager tabs = home.get().getSupportFragmentManager().findFragmentById(R.id.home_base_frag).getChildFragmentManager();
        // Even though the mine tab was showing before, only the video tab is visible afterwards.
        assertTrue(tabs.findFragmentByTag(VideoFrag.class.getName()).isVisible());
        assertFalse(tabs.findFragmentByTag(UserFrag.class.getName()).isVisible());
    }

    @Test
    public void mineTabRowsOpenTheirScreens() throws Exception {
        MainActivity main = AppStartTest.startHome();
        View user = tab(main, BottomNavigation.Tab.USER.value, UserFrag.class).getView();
        int[] rows = {R.id.row_record, R.id.row_disk, R.id.row_setting, R.id.row_help};
        Class<?>[] screens = {RecordActivity.class, NetWorkDiskActivity.class, SettingActivity.class, CommonWebActivity.class};
        Intent next = null;
        for (int i = 0; i < rows.length; i++) {
            // Each row's click must start its matching screen, in the order of the screens array.
            user.findViewById(rows[i]).performClick();
            next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 0) {
                // Only the records row is checked for a "title" extra.
                assertEquals("观看记录", next.getStringExtra("title"));
            }
        }
        // help: the backend's help page, its title on the top bar; a link opens a new page screen
        CommonWebActivity help = Robolectric.buildActivity(CommonWebActivity.class, next).setup().get();
        // next now holds the help row's intent, the last one the loop recorded.
        com.tencent.smtt.sdk.WebView x5 = help.findViewById(R.id.webview);
        // getView returns the platform WebView inside the page widget, and its shadow records
        // loads and clients.
        WebView view = (WebView) x5.getView();
        // The loaded page is fetched again directly so that its real title and first link can be
        // fed to the clients by hand.
        String url = shadowOf(view).getLastLoadedUrl(), html = HttpFetcher.get(url);
        assertEquals(StandIns.BACKEND + "/page/help", url);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html), link = Pattern.compile("href=\"(.*?)\"").matcher(html);
        assertTrue(title.find() && link.find());
        // The chrome client's title callback is called by hand; that is what puts the page's title
        // on the top bar.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title.group(1));
        assertEquals("使用帮助", ((TextView) help.findViewById(R.id.txt_title)).getText().toString());
        // true means the screen handles the link itself, by starting a new page screen, so the
        // first view keeps the help page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, StandIns.BACKEND + link.group(1)));
        next = shadowOf(help).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandIns.BACKEND + "/page/help-tv", next.getStringExtra(CommonWebActivity.EXTRA_URL));
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }
}
