/*
 * Drives the in-app browser under Robolectric, reached from the home video grid and from the
 * network disk list. The shadow WebView runs nothing, so load() fetches the URL last passed to
 * loadUrl through HttpFetcher. It then replays onPageStarted, the page title, the first
 * win_tp.play call and progress 100 to the registered clients and JS object, and waits for the app
 * to inject its hook script. started() takes the next queued launch intent and open() builds the
 * activity it names, so each click that starts a screen needs one started() read, in launch order.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.dev.http.HttpFetcher;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.NetWorkDiskActivity;
import com.fenrario.mobile.helper.home.activity.ThirdPlatformActivity;
import com.fenrario.mobile.helper.home.frag.HomeBaseFrag;
import com.fenrario.mobile.helper.home.frag.VideoFrag;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;
import com.fenrario.mobile.helper.remote.control.ControlActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-app browser. Robolectric's WebView loads and runs nothing: a page is fetched
 * from the backend stand-in and its load, title and script are played to the WebView's clients and
 * to the JS object the activity registered, as a WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private static Intent started() {
        // Robolectric queues each startActivity intent; this removes the oldest and returns null
        // when none is left, which the disabled-entry check relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the intent names, as the app asked for it. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails fast when a click launched another screen; a null intent ends in a
        // NullPointerException here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The Android WebView the X5 WebView hands on to (no X5 core on the host). */
    static WebView page(ThirdPlatformActivity a) {
        com.tencent.smtt.sdk.WebView x5 = a.findViewById(R.id.webview_home);
        // With no X5 core, getView() returns the wrapped system WebView; the assertion guards the
        // cast below.
        assertFalse(x5.getIsX5Core());
        return (WebView) x5.getView();
    }

    /** Loads the page last asked for: fetched from the backend, its title and script played to the WebView's side. */
    static void load(WebView view) throws Exception {
        ShadowWebView s = shadowOf(view);
        // Must follow a page loadUrl: once load() returns, the last URL is the hook's javascript:
        // URL.
        String url = s.getLastLoadedUrl(), html = HttpFetcher.get(url);
        s.getWebViewClient().onPageStarted(view, url, null);
        // The lazy match takes the first title only; a page without one never calls
        // onReceivedTitle.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (title.find()) {
            s.getWebChromeClient().onReceivedTitle(view, title.group(1));
        }
        // For win_tp.play("a", "b"); the group is "a", "b", and the brackets make it a two-element
        // JSONArray; only the first call is played, and its first two arguments are read as
        // strings.
        Matcher play = Pattern.compile("win_tp\\.play\\((.*?)\\);").matcher(html);
        if (play.find()) {
            JSONArray args = new JSONArray("[" + play.group(1) + "]");
            Object bridge = s.getJavascriptInterface("win_tp");
            Method m = bridge.getClass().getMethod("play", String.class, String.class);
            // A real WebView exposes only @JavascriptInterface methods to scripts, so the check
            // keeps this call to what a page could reach.
            assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
            m.invoke(bridge, args.getString(0), args.getString(1));
        }
        // (not onPageFinished: the app's is empty, and X5's asks Tencent's server about its core)
        s.getWebChromeClient().onProgressChanged(view, 100);
        // the hook script goes into the page
        String hook = "javascript:" + PluginManager.getInstance().getHookScript();
        // Polls up to 5000 ms for the hook URL; afterwards getLastLoadedUrl reports it rather than
        // the page URL, which blackUrlIsNotLoaded relies on.
        assertTrue(StandIns.runUntil(() -> hook.equals(s.getLastLoadedUrl()), 5000));
    }

    /**
     * The push button only toasts until the page's play call selects it; once connected, a push
     * sends the page's link and title to the TV and opens the remote control screen.
     */
    @Test
    public void videoPageLightsPushButtonAndPushPlaysOnTv() throws Exception {
        MainActivity main = AppStartTest.startHome();
        HomeBaseFrag home = (HomeBaseFrag) main.getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        Fragment video = home.getChildFragmentManager().findFragmentByTag(VideoFrag.class.getName());
        GridView grid = video.getView().findViewById(R.id.grid_video);
        // The grid fills asynchronously, so the click waits for an item; performItemClick with a
        // null view still fires the listener for position 0.
        assertTrue(StandIns.runUntil(() -> grid.getCount() > 0, 5000));
        grid.performItemClick(null, 0, 0);
        ThirdPlatformActivity browser = open(ThirdPlatformActivity.class, started());
        WebView view = page(browser);
        assertEquals(StandIns.BACKEND + "/video/0", shadowOf(view).getLastLoadedUrl());
        // not lit yet
        assertTrue(ConnectTest.toasts(() -> browser.findViewById(R.id.rbt_push_to_tv).performClick(), "按钮点亮后再试试"));

        load(view);
        assertTrue(StandIns.runUntil(() -> browser.findViewById(R.id.rbt_push_to_tv).isSelected(), 5000));
        assertEquals("流浪地球", ((TextView) browser.findViewById(R.id.txt_title)).getText().toString());

        browser.findViewById(R.id.rbt_refresh).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // Makes canGoBack() report true, so the left arrow's click is expected to reach goBack
        // exactly once.
        shadowOf(view).setCanGoBack(true);
        browser.findViewById(R.id.rbt_left_arrow).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // connected, the push plays the page's video on the TV
        ConnectTest.connect();
        ConnectTest.tvReceived();
        assertTrue(ConnectTest.toasts(() -> browser.findViewById(R.id.rbt_push_to_tv).performClick(), "正在电视上打开"));
        String play = ConnectTest.tvReceived().stream().filter(m -> m.contains("play:")).findFirst().get();
        // The JSON body starts after the five characters of "play:", whatever comes before that
        // prefix.
        JSONObject sent = new JSONObject(play.substring(play.indexOf("play:") + 5));
        // URLEncoder percent-encodes the title's UTF-8 bytes, so the expected link is /media/ plus
        // the encoded title plus .mp4.
        assertEquals(StandIns.BACKEND + "/media/" + URLEncoder.encode("流浪地球", "UTF-8") + ".mp4", sent.getString("link"));
        assertEquals("流浪地球", sent.getString("title"));
        assertEquals(ControlActivity.class.getName(), started().getComponent().getClassName());

        browser.findViewById(R.id.rbt_home).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }

    /** The mine tab's network disk screen with its entries listed. */
    private static RecyclerView openDisks() {
        // Goes home, switches to the USER tab and clicks the disk row to open NetWorkDiskActivity.
        MainActivity main = AppStartTest.startHome();
        HomeBaseFrag home = (HomeBaseFrag) main.getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        home.onTabSelected(BottomNavigation.Tab.USER);
        // The result is ignored: if the row never appears within 2000 ms, the click below throws a
        // NullPointerException.
        StandIns.runUntil(() -> main.findViewById(R.id.row_disk) != null, 2000);
        main.findViewById(R.id.row_disk).performClick();
        NetWorkDiskActivity disks = open(NetWorkDiskActivity.class, started());
        RecyclerView list = disks.findViewById(R.id.recyclerview_disk);
        // Returns only when the adapter is set and position 2 is bound, so callers can read all
        // three rows at once.
        assertTrue(StandIns.runUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null, 5000));
        return list;
    }

    /**
     * Entry 1 is disabled and only toasts, starting nothing; entry 2 opens the browser with its
     * page URL in the SOURCE_URL extra.
     */
    @Test
    public void panListOpensEnabledEntriesAndShowsDisabledEntriesMsg() {
        RecyclerView list = openDisks();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("BT天堂", SearchTest.text(list, 1, R.id.txt_name));
        ImageView site = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_disk_logo);
        assertEquals(R.mipmap.ic_my_cloud_baiduy, shadowOf(site.getDrawable()).getCreatedFromResId());
        ImageView logo = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_disk_logo);
        assertTrue(StandIns.runUntil(() -> logo.getDrawable() != null, 5000));

        assertTrue(ConnectTest.toasts(() -> list.findViewHolderForAdapterPosition(1).itemView.performClick(), "BT天堂维护中，请稍后再试"));
        assertNull(started());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(StandIns.BACKEND + "/page/pan-home", started().getStringExtra(ThirdPlatformActivity.SOURCE_URL));
    }

    /** Long press on the push button copies the page's url; the text on the clipboard. */
    private static String copied(ThirdPlatformActivity a) {
        a.findViewById(R.id.rbt_push_to_tv).performLongClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip is null when nothing was copied, which throws here; String.valueOf turns
        // null item text into "null".
        return String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
    }

    /**
     * The ad URL is overridden (true) and neither loaded nor made current; the video URL becomes
     * the copied URL, though its override result is not asserted.
     */
    @Test
    public void blackUrlIsNotLoaded() throws Exception {
        openDisks().findViewHolderForAdapterPosition(0).itemView.performClick();
        ThirdPlatformActivity browser = open(ThirdPlatformActivity.class, started());
        WebView view = page(browser);
        load(view);
        String url = StandIns.BACKEND + "/page/pan-baidu", last = shadowOf(view).getLastLoadedUrl();
        assertEquals(url, copied(browser));
        // the page links an ad (a black url) and a video
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, StandIns.BACKEND + "/ad/1"));
        // last was read after load(), so it is the hook URL; equality shows the ad override
        // started no new load.
        assertEquals(last, shadowOf(view).getLastLoadedUrl());
        assertEquals(url, copied(browser));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, StandIns.BACKEND + "/video/0");
        assertEquals(StandIns.BACKEND + "/video/0", copied(browser));
    }
}
