/*
 * Drives the search screen under Robolectric against the local backend process. openSearch starts
 * the home screen and taps the top bar's right edge. It then builds SearchActivity from the intent
 * that tap queued and waits until the hot-word tabs arrive from the backend. Each test types or
 * clicks, lets StandIns.runUntil turn the main looper until the network replies fill the adapters,
 * and reads the next started intent or the GreenDaoUtils search history. The history table is
 * shared: a search click writes it, and the screen reads it back on resume, so the checks depend
 * on that order.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrario.mobile.helper.greendao.GreenDaoUtils;
import com.fenrario.mobile.helper.greendao.SearchRecord;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.SearchActivity;
import com.fenrario.mobile.helper.home.activity.ThirdPlatformActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.List;

/** Search: from the home screen's search icon, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Taps the home top bar's right icon; the search screen it opens, its hot words loaded. */
    static ActivityController<SearchActivity> openSearch() {
        MainActivity main = AppStartTest.startHome();
        View bar = main.findViewById(R.id.unit_top_bar);
        // The touch lands at x = width - 1, y = 1, the last pixel column of the bar, where its
        // right icon sits; a 400 px bar gets a touch at (399, 1). Only ACTION_DOWN is sent, so the
        // test relies on the bar reacting to the down event alone.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 1, 0));
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is seen by one call only.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, next).setup();
        ViewGroup tabs = c.get().findViewById(R.id.ll_title_box);
        // The tabs are filled after the backend's hot-word reply arrives, so this waits up to 5000
        // ms of looper time for the first child.
        assertTrue(StandIns.runUntil(() -> tabs.getChildCount() > 0, 5000));
        return c;
    }

    /**
     * findViewHolderForAdapterPosition is null for a row that is not laid out yet, so callers idle
     * the looper before reading, and a missing row ends in a NullPointerException.
     */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no activity was started since the last pop, which emptyKeywordIsRefused
     * asserts.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void suggestionOpensSearchPageAndJoinsHistory() throws Exception {
        ActivityController<SearchActivity> c = openSearch();
        SearchActivity search = c.get();
        EditText input = search.findViewById(R.id.edit_search_content);
        assertEquals("流浪地球", input.getHint().toString());
        // hot-word tabs are the categories, the first one's titles ranked below
        ViewGroup tabs = search.findViewById(R.id.ll_title_box);
        assertEquals(3, tabs.getChildCount());
        assertEquals("剧集", ((TextView) tabs.getChildAt(1).findViewById(R.id.txt_title_recom)).getText().toString());
        RecyclerView ranked = search.findViewById(R.id.recycler_recommend);
        // The condition never holds, so this only idles the looper for 200 ms (four 50 ms steps)
        // and lets the RecyclerView lay out its rows.
        StandIns.runUntil(() -> false, 200);
        assertEquals(3, ranked.getAdapter().getItemCount());
        assertEquals("满江红", text(ranked, 2, R.id.txt_film_name));

        // the user taps the box (Robolectric reports focus only as set)
        input.requestFocus();
        // requestFocus alone does not set the activity's current focus in Robolectric, and the
        // screen's focus handling needs that value.
        shadowOf(search).setCurrentFocus(input);
        // focus on the empty box lists the default suggestions
        RecyclerView hints = search.findViewById(R.id.recyclerview_search_hint);
        assertTrue(StandIns.runUntil(() -> hints.getAdapter().getItemCount() == 10, 5000));
        input.setText("长安");
        // Typing starts a new suggestion query, and the list changes from the ten defaults to the
        // three matches for the typed word.
        assertTrue(StandIns.runUntil(() -> hints.getAdapter().getItemCount() == 3, 5000));
        StandIns.runUntil(() -> false, 200);
        assertEquals(View.VISIBLE, hints.getVisibility());
        TextView first = hints.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_content);
        assertEquals("长安三万里", first.getText().toString());
        Spanned s = (Spanned) first.getText();
        // The first colour span covers characters 0 to 2, which is exactly the typed "长安" at the
        // start of "长安三万里", so only the matched part is coloured.
        ForegroundColorSpan span = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, s.getSpanStart(span));
        assertEquals(2, s.getSpanEnd(span));

        hints.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = started();
        assertEquals(ThirdPlatformActivity.class.getName(), next.getComponent().getClassName());
        // The expected URL is BACKEND + "/search?wd=" followed by the UTF-8 form encoding of the
        // clicked suggestion.
        assertEquals(StandIns.BACKEND + "/search?wd=" + URLEncoder.encode("长安三万里", "UTF-8"), next.getStringExtra(ThirdPlatformActivity.SOURCE_URL));
        assertEquals("长安三万里", GreenDaoUtils.getAllSearchRecordList().get(0).getContent());
        // back on the screen, the history shows the word
        c.pause().resume();
        RecyclerView history = search.findViewById(R.id.recycler_search_history);
        assertTrue(StandIns.runUntil(() -> history.getAdapter().getItemCount() == 1, 5000));
        StandIns.runUntil(() -> false, 200);
        assertEquals("长安三万里", text(history, 0, R.id.txt_name));
    }

    @Test
    public void allNetPopupSearchesOnAChosenSite() throws Exception {
        SearchActivity search = openSearch().get();
        ((EditText) search.findViewById(R.id.edit_search_content)).setText("繁 花");
        // The all-net button opens a popup whose content view is the RecyclerView of sites.
        search.findViewById(R.id.txt_allnet).performClick();
        StandIns.runUntil(() -> false, 200);
        RecyclerView sites = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, sites.getAdapter().getItemCount());
        assertEquals("剧集库", text(sites, 1, R.id.txt_title));
        // 电影库's link has a search url at the backend (getSearchUrlByKey); 剧集库's link has [@wd] in it
        String[] urls = {"/search?site=movie&wd=", "/search?site=series&wd="};
        for (int i = 0; i < 2; i++) {
            // Each pass opens the popup again and clicks row i, so both site rows are tried with
            // the same keyword.
            search.findViewById(R.id.txt_allnet).performClick();
            StandIns.runUntil(() -> false, 200);
            sites.findViewHolderForAdapterPosition(i).itemView.performClick();
            // The keyword "繁 花" is form-encoded as UTF-8, so its space becomes "+" between the two
            // encoded characters.
            assertEquals(StandIns.BACKEND + urls[i] + "%E7%B9%81+%E8%8A%B1", started().getStringExtra(ThirdPlatformActivity.SOURCE_URL));
        }
    }

    @Test
    public void historyUpdatesAWordKeepsNewest30AndClears() throws Exception {
        // This inserts 31 words, w0 to w30. The 2 ms sleep keeps consecutive inserts apart in
        // time, so their order is unambiguous.
        for (int i = 0; i <= 30; i++) {
            SearchRecord r = new SearchRecord();
            r.setContent("w" + i);
            GreenDaoUtils.insertSearchRecord(r);
            Thread.sleep(2);
        }
        List<SearchRecord> list = GreenDaoUtils.getAllSearchRecordList();
        // Of the 31 inserts only 30 are kept, and the oldest (w0) is dropped, so the list runs
        // from w30 at index 0 down to w1 at index 29.
        assertEquals(30, list.size());
        assertEquals("w30", list.get(0).getContent());
        assertEquals("w1", list.get(29).getContent());
        // searching a stored word again moves it first, no second row
        SearchRecord again = new SearchRecord();
        again.setContent("w5");
        GreenDaoUtils.insertSearchRecord(again);
        list = GreenDaoUtils.getAllSearchRecordList();
        assertEquals("w5", list.get(0).getContent());
        // Inserting a word that is already stored moves it to index 0 without adding a row, so w5
        // appears exactly once.
        assertEquals(1, list.stream().filter(r -> r.getContent().equals("w5")).count());

        SearchActivity search = openSearch().get();
        View box = search.findViewById(R.id.rl_search_history);
        // The history box only becomes visible once the stored records have loaded into it.
        assertTrue(StandIns.runUntil(() -> box.getVisibility() == View.VISIBLE, 5000));
        search.findViewById(R.id.txt_clear).performClick();
        assertEquals(View.GONE, box.getVisibility());
        // After clearing, the history query returns null rather than an empty list, and this test
        // relies on that.
        assertNull(GreenDaoUtils.getAllSearchRecordList());
    }

    @Test
    public void emptyKeywordIsRefused() {
        SearchActivity search = openSearch().get();
        EditText input = search.findViewById(R.id.edit_search_content);
        // A keyword of spaces only is refused like an empty one, both by the search button and by
        // the keyboard's search action.
        input.setText("  ");
        assertTrue(ConnectTest.toasts(() -> search.findViewById(R.id.txt_search).performClick(), "搜索关键字不能为空"));
        assertTrue(ConnectTest.toasts(() -> input.onEditorAction(EditorInfo.IME_ACTION_SEARCH), "搜索关键字不能为空"));
        assertNull(started());
        assertNull(GreenDaoUtils.getAllSearchRecordList());
    }
}
