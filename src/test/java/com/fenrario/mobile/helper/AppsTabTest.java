/*
 * Tests the apps tab, which is DownLoadFrag under the DOWN tab, against the backend and the TV
 * server. openApps builds a fresh home screen each time and waits until the list has rows or the
 * empty view shows. row, text, status and tap find a row by its shown name and read or click it.
 * The tests cover installing from a row and then opening the app, falling back to the kept list
 * when the backend fails, and rows reverting once the TV is lost.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.common.dev.prefs.Prefs;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.frag.DownLoadFrag;
import com.fenrario.mobile.helper.home.frag.HomeBaseFrag;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** The apps tab against the backend and TV stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class AppsTabTest {

    /** The apps tab of a fresh home screen, once its list has come. */
    static RecyclerView openApps() {
        MainActivity main = AppStartTest.startHome();
        HomeBaseFrag home = (HomeBaseFrag) main.getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        home.onTabSelected(BottomNavigation.Tab.DOWN);
        // The fragment may appear only after the looper runs, so it is waited for before the
        // lookup below.
        StandIns.runUntil(() -> home.getChildFragmentManager().findFragmentByTag(DownLoadFrag.class.getName()) != null, 2000);
        View v = home.getChildFragmentManager().findFragmentByTag(DownLoadFrag.class.getName()).getView();
        RecyclerView list = v.findViewById(R.id.recyclerview_download);
        // Either result ends the wait: rows when a list arrived, the empty view when none did, up
        // to 5 s.
        StandIns.runUntil(() -> list.getChildCount() > 0 || v.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE, 5000);
        return list;
    }

    /** The row of the app named so. */
    static View row(RecyclerView list, String name) {
        // Only laid-out rows are children, so a name off screen gives null; the tall-screen
        // qualifier keeps every row laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.txt_app_name))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String status(RecyclerView list, String name) {
        // status and tap throw NullPointerException when no row has that name.
        return text(row(list, name), R.id.txt_status);
    }

    static void tap(RecyclerView list, String name) {
        row(list, name).findViewById(R.id.txt_status).performClick();
    }

    @Test
    public void installOnTvTurnsTheRowToOpenWhichStartsTheApp() throws Exception {
        ConnectTest.connect();
        RecyclerView list = openApps();
        System.out.println(StandIns.screen((MainActivity) list.getContext()));
        assertEquals("安装到电视", status(list, "文件管理 HD"));
        View files = row(list, "文件管理 HD");
        assertEquals("管理电视上的文件 8万", text(files, R.id.txt_app_desc) + " " + text(files, R.id.txt_app_download_count));
        assertTrue(text(files, R.id.txt_app_size).endsWith("KB"));
        assertEquals(5, ((RatingBar) files.findViewById(R.id.rating_bar)).getProgress()); // score 5: half-star steps
        ImageView icon = files.findViewById(R.id.img_app_icon);
        assertTrue(StandIns.runUntil(() -> icon.getDrawable() != null, 5000)); // Glide
        // Recording starts before the tap, so the success toast cannot slip past.
        List<String> toasts = AdbTest.toastTexts();
        tap(list, "文件管理 HD");
        // the TV downloads and installs it, then its PACKAGE_ADDED refreshes the marks
        assertTrue(StandIns.runUntil(() -> "电视上打开".equals(status(list, "文件管理 HD")) && toasts.contains("操作成功"), 10000));
        assertEquals("安装到电视", status(list, "电视浏览器"));
        // Cleared so the wait below sees only the toast from the second tap, which opens the app.
        toasts.clear();
        tap(list, "文件管理 HD");
        assertTrue(StandIns.runUntil(() -> toasts.contains("操作成功"), 5000));
        StandIns.runUntil(() -> !ConnectTest.dialogs().contains("操作成功"), 4000); // not left to the next test
        // the name, with its space, reaches the TV whole
        assertTrue(AdbTest.tvApps().contains("\"appname\":\"文件管理HD\",\"packagename\":\"com.example.tvfiles\",\"flag\":false,\"isrun\":true"));
    }

    @Test
    public void backendFailingShowsTheLastListKeptElseNone() {
        RecyclerView list = openApps();
        // Three apps come from the backend, and the list is also kept in the "recommendApp"
        // preference, as the next line checks.
        assertEquals(3, list.getAdapter().getItemCount());
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(PrefsHelper.getStringOrEmpty(app, "recommendApp").contains("com.example.kids"));
        Prefs.putString("backend_url", "http://127.0.0.1:9"); // nothing listens there
        // With the backend unreachable, these three rows can only come from the kept preference.
        RecyclerView kept = openApps();
        assertEquals(3, kept.getAdapter().getItemCount());
        assertEquals("适合孩子的动画片", text(row(kept, "儿童动画"), R.id.txt_app_desc));
        // Emptying the kept list leaves nothing to fall back on, so the third opening shows no
        // rows and the empty view.
        PrefsHelper.putString(app, "recommendApp", "");
        RecyclerView none = openApps();
        assertEquals(0, none.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ((View) none.getParent()).findViewById(R.id.rl_empty).getVisibility());
    }

    @Test
    public void rowsOfAppsOnTheTvOfferToOpenTillTheTvIsLostThenTheButtonAsksForATv() throws Exception {
        // Installs the kids app through the TV's HTTP API before the phone pairs, so the row must
        // learn of it from the TV and not from a tap.
        try (InputStream in = new URL("http://" + StandIns.TV_IP + ":2016/app_install?url=" + StandIns.BACKEND
                + "/files/com.example.kids.apk&title=com.example.kids").openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("成功"));
        }
        ConnectTest.connect();
        RecyclerView list = openApps();
        assertTrue(StandIns.runUntil(() -> "电视上打开".equals(status(list, "儿童动画")), 5000));
        assertEquals("安装到电视", status(list, "电视浏览器"));
        ConnectTest.loseTv();
        assertTrue(StandIns.runUntil(() -> "安装到电视".equals(status(list, "儿童动画")), 5000));
        Application app = RuntimeEnvironment.getApplication();
        // Tapping without a TV both toasts the not-connected hint and starts ConnectActivity, read
        // from the application's started-activity queue.
        assertTrue(ConnectTest.toasts(() -> tap(list, "儿童动画"), app.getString(R.string.device_not_connect_hint)));
        assertEquals(ConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
