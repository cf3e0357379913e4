/*
 * Tests the live tab against the backend's channel data. openLiveTab starts home and fixes the
 * backend's clock through the backend_url preference. It then selects the tab and waits until a
 * chosen row shows its programme, returning the group list and the channel list. text and
 * programme read a row, giving an empty string when the row has no holder, and cctv1 fetches the
 * programme list the tests use to pick times. The last test runs SqLiteDao directly on an
 * in-memory database to check grouping and paging.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.common.dev.prefs.Prefs;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.greendao.SqLiteDao;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.frag.HomeBaseFrag;
import com.fenrario.mobile.helper.home.frag.LiveFrag;
import com.fenrario.mobile.helper.home.model.LabelCount;
import com.fenrario.mobile.helper.home.model.LiveChannel;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The live tab against the backend stand-in's data.json. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabTest {

    /** Starts the app, sets the backend's clock to ms and selects the live tab; waits for row's programme. */
    private static RecyclerView[] openLiveTab(long ms, int row) {
        MainActivity main = AppStartTest.startHome();
        // This is set after startHome but before the tab is chosen, so the tab's requests go to
        // the /at/ms address.
        Prefs.putString("backend_url", StandIns.BACKEND + "/at/" + ms);
        HomeBaseFrag home = (HomeBaseFrag) main.getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        // The tab is selected by calling onTabSelected directly, without a tap on the navigation.
        home.onTabSelected(BottomNavigation.Tab.LIVE);
        StandIns.runUntil(() -> home.getChildFragmentManager().findFragmentByTag(LiveFrag.class.getName()) != null, 2000);
        LiveFrag live = (LiveFrag) home.getChildFragmentManager().findFragmentByTag(LiveFrag.class.getName());
        RecyclerView left = live.getView().findViewById(R.id.recyclerview_live_left);
        RecyclerView right = live.getView().findViewById(R.id.recyclerview_live_right);
        // The call returns only once the row's programme is non-empty, waiting up to 10 s; a row
        // that never gets one fails here.
        assertTrue(StandIns.runUntil(() -> !programme(right, row).isEmpty(), 10000));
        return new RecyclerView[]{left, right};
    }

    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A row that is not laid out has no holder and reads as "", the same as a laid-out row
        // with no programme.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static String programme(RecyclerView right, int position) {
        return text(right, position, R.id.txt_program_name);
    }

    /** Today's programmes of CCTV-1 (vid 1) as the backend lays them. */
    private static JSONArray cctv1() throws Exception {
        return new JSONArray(PluginManager.getInstance().getEpgData("1", "cctv1"));
    }

    @Test
    public void liveTabShowsGroupsChannelsAndProgrammeNow() throws Exception {
        JSONObject show = cctv1().getJSONObject(2);
        // The midpoint of the third programme's start and end lies strictly inside it; a start of
        // 1000 and an end of 2000 would give 1500.
        RecyclerView[] lists = openLiveTab((show.getLong("startTime") + show.getLong("endTime")) / 2, 0);
        RecyclerView left = lists[0], right = lists[1];
        System.out.println(StandIns.screen((MainActivity) right.getContext()));
        // the empty group 体育 is left out
        assertEquals(3, left.getAdapter().getItemCount());
        String[] groups = {"央视", "轮播", "卫视"};
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], text(left, i, R.id.txt_channel_name));
        }
        assertEquals(13, right.getAdapter().getItemCount());
        assertEquals("CCTV-1 综合", text(right, 0, R.id.txt_tv_name));
        assertEquals(show.getString("text"), programme(right, 0));
        // tapping 卫视 brings its first channel to the top
        left.findViewHolderForAdapterPosition(2).itemView.performClick();
        StandIns.runUntil(() -> false, 500);
        // Tapping group index 2 scrolls the channel list so that group's first channel, position
        // 5, is the first visible.
        assertEquals(5, ((LinearLayoutManager) right.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("湖南卫视", text(right, 5, R.id.txt_tv_name));
        // not connected: a channel tap opens the connect screen
        right.findViewHolderForAdapterPosition(5).itemView.performClick();
        // The started connect screen is read from the application's shadow, not from the activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The current entry: start < server time < end, strictly; only type 0 channels with an EPG id. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void programmeAtABoundaryAndChannelsWithoutEpg() throws Exception {
        // The taller screen lays out rows up to 5, so the wait on row 5 and the empty checks read
        // real holders. The time chosen equals the second programme's start.
        RecyclerView right = openLiveTab(cctv1().getJSONObject(1).getLong("startTime"), 5)[1];
        // at CCTV-1's second start: CCTV-5 in its second programme, CCTV-1 between two; 轮播 (type 1, no EPG id) none
        assertEquals("NBA直播", programme(right, 1));
        // The comparison is strict, so at exactly the start of one programme neither it nor the
        // one ending there counts, and row 0 stays empty.
        assertEquals("", programme(right, 0));
        // Rows 3 and 4 are type 1 channels without an EPG id, and they never show a programme.
        assertEquals("", programme(right, 3));
        assertEquals("", programme(right, 4));
    }

    @Test
    public void daoGroupsSkipEmptyAndPagesChannelsByOffset() {
        // create(null) gives an in-memory database that is gone after close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE live_group(id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE live_channel(vid INTEGER, cid INTEGER, type INTEGER, name TEXT, epg_id TEXT, group_id INTEGER)");
        // The groups are inserted out of id order (3, 1, 2), yet A still comes before C in the
        // result.
        db.execSQL("INSERT INTO live_group VALUES(3, 'C'), (1, 'A'), (2, 'B')");
        db.execSQL("INSERT INTO live_channel VALUES(7, 70, 0, 'c1', 'e7', 3), (5, 50, 0, 'a1', '', 1),"
                + " (8, 80, 1, 'c2', NULL, 3), (6, 60, 0, 'a2', 'e6', 1), (9, 90, 0, 'c3', '', 3)");
        SqLiteDao dao = new SqLiteDao(db);
        List<String> groups = new ArrayList<>();
        // Each group becomes its label plus its channel count: A has a1 and a2, B has none and is
        // skipped, and C has c1, c2 and c3.
        for (LabelCount g : dao.getLiveBeanList()) {
            groups.add(g.label + g.count);
        }
        assertEquals("[A2, C3]", groups.toString());
        // With count 2, not last and index 0, exactly the two channels of A come back, in
        // insertion order.
        List<LiveChannel> a = dao.getLiveDetailBeanList(2, false, 0);
        // the last group takes all that are left whatever its count
        List<LiveChannel> c = dao.getLiveDetailBeanList(1, true, 1);
        assertEquals(2, a.size());
        assertEquals("a1", a.get(0).name);
        assertEquals(60, a.get(1).cid);
        // a1's EPG id is empty and c2 is type 1 with none, yet both are returned: these queries
        // return channels whatever their type or EPG id.
        assertEquals("e6", a.get(1).epgId);
        assertEquals(3, c.size());
        assertEquals("c1 c2 c3", c.get(0).name + " " + c.get(1).name + " " + c.get(2).name);
        assertEquals(1, c.get(1).type);
        // The index argument comes back as each channel's groupIndex.
        assertEquals(1, c.get(2).groupIndex);
        db.close();
    }
}
