/*
 * Tests play records from three sides: one sent to the TV and reported back, ones inserted locally
 * through GreenDaoUtils, and the records screen that lists, copies, pushes and deletes them.
 * openRecords reaches the screen through the mine tab. text, row and titles read rows and query
 * results, and local inserts a record with a fixed length and position.
 * RecordActivity.IS_USE_TV_RECORD is a static field shared by all tests, so tests that set it
 * false rely on the @After method to restore it; tests using local records empty the table first.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.common.dev.callback.RemoteControl;
import com.fenrario.mobile.helper.greendao.DbOpenHelper;
import com.fenrario.mobile.helper.greendao.GreenDaoManager;
import com.fenrario.mobile.helper.greendao.GreenDaoUtils;
import com.fenrario.mobile.helper.greendao.VodRecord;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.activity.RecordActivity;
import com.fenrario.mobile.helper.home.frag.UserFrag;
import com.fenrario.mobile.helper.home.model.VodRecordItem;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Play records: kept from the TV's play_record:, listed, pushed back, copied, deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @After
    public void restoreTvRecordSource() {
        // The flag is static, so without this reset a test that sets it false would change which
        // records later tests in the same process list.
        RecordActivity.IS_USE_TV_RECORD = true;
    }

    /** The records screen as the mine tab's first row opens it. */
    static RecordActivity openRecords(MainActivity main) {
        HomeTabsTest.tab(main, BottomNavigation.Tab.USER.value, UserFrag.class).getView().findViewById(R.id.row_record).performClick();
        // The records screen is built from the intent that the row click recorded, then given 300
        // ms to load.
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StandIns.runUntil(() -> false, 300);
        return a;
    }

    static String text(RecyclerView list, int row, int id) {
        TextView t = list.getChildAt(row).findViewById(id);
        // Hidden views read as "", so a row without an episode label or site compares equal to "".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static VodRecord local(String uuid, String title, int type, int index, int total) throws Exception {
        // Length 1800 and position 450 make every local record 25% watched (450/1800), and the
        // link is built from the uuid.
        VodRecord r = new VodRecord(null, uuid, title, "http://v.youku.com/v_show/" + uuid + ".html", type, index, total, 1800, 450, 0);
        GreenDaoUtils.insertVodRecord(r);
        // The pause gives each insert a distinct upTime, so newest-first order follows insertion
        // order.
        Thread.sleep(5); // upTime is the insert's clock
        return r;
    }

    static List<String> titles(List<VodRecordItem> list) {
        List<String> out = new ArrayList<>();
        for (VodRecordItem r : list) {
            out.add(r.title);
        }
        return out;
    }

    static int row(RecyclerView list, String title) {
        // Only laid-out children are searched; the result is -1 when no visible row has that
        // title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list, i, R.id.txt_film_name))) {
                return i;
            }
        }
        return -1;
    }

    /** A video the TV plays comes back as play_record:, is kept and listed; its push icon sends it back. */
    @Test
    public void tvPlayRecordIsKeptListedAndPushedBack() throws Exception {
        MainActivity main = AppStartTest.startHome();
        ConnectTest.connect();
        RecyclerView list = openRecords(main).findViewById(R.id.recyclerview_record);
        // nanoTime makes the link unique, so the record found is the one this run created.
        String link = "http://v.qq.com/x/kb" + System.nanoTime() + ".html";
        // a video pushed to the TV, as the push screens send it
        RemoteControl.getInstance().sendPlay(new JSONObject().put("link", link).put("title", "狂飙").put("setNum", 3).toString());
        assertTrue(StandIns.runUntil(() -> row(list, "狂飙") >= 0, 5000));
        System.out.println(StandIns.screen((RecordActivity) list.getContext()));
        int i = row(list, "狂飙");
        // setNum 3 from the play request must come back as episode 3 on the row.
        assertEquals("第3集", text(list, i, R.id.txt_view_index));
        assertEquals("腾讯", text(list, i, R.id.txt_platform));
        // The percentage depends on what the TV reported, so any whole number is accepted.
        assertTrue(text(list, i, R.id.txt_view_progress).matches("观看至\\d+%"));
        // The newest type 2 record holds the link and episode just sent.
        VodRecordItem kept = GreenDaoUtils.getRecordList(2).get(0);
        assertEquals(link, kept.url);
        assertEquals(3, kept.index);
        List<String> got = ControlTest.tvGets(() -> list.getChildAt(i).findViewById(R.id.img_push_icon).performClick(), 1);
        assertEquals(1, got.size());
        // Everything after "play:" is the JSON the push sent, and its uuid must equal the kept
        // record's.
        JSONObject play = new JSONObject(got.get(0).substring(got.get(0).indexOf("play:") + 5));
        assertEquals(link, play.getString("link"));
        assertEquals("狂飙", play.getString("title"));
        assertEquals(3, play.getInt("setNum"));
        assertEquals(kept.uuid, play.getString("uuid"));
    }

    /** Episode "第N集", "第N期" for 5 digits and more, none for a single part; site (by domain), progress; long press copies. */
    @Test
    @Config(qualifiers = "h1500dp")
    public void rowsShowEpisodeSiteProgressAndCopy() throws Exception {
        RecordActivity.IS_USE_TV_RECORD = false;
        MainActivity main = AppStartTest.startHome();
        GreenDaoManager.getInstance().getVodRecordDao().deleteAll();
        // a site whose name only ends like one the app knows (le.com)
        GreenDaoUtils.insertVodRecord(new VodRecord(null, "w", "发布会", "https://www.apple.com/apple-events/", 2, 1, 1, 1800, 450, 0));
        Thread.sleep(5);
        local("m", "流浪地球", 2, 1, 1);
        local("s", "繁花", 2, 12, 30);
        // The index 20240105 has eight digits, so its label uses 期, not 集; a total of 1, as for
        // 流浪地球, hides the label.
        local("v", "快乐大本营", 2, 20240105, 2);
        RecyclerView list = openRecords(main).findViewById(R.id.recyclerview_record);
        System.out.println(StandIns.screen((RecordActivity) list.getContext()));
        // Top to bottom is the reverse of insertion order: v, s, m, then w, whose domain only ends
        // like a known one and so gets the unknown site.
        String[][] rows = {{"快乐大本营", "第20240105期", "优酷"}, {"繁花", "第12集", "优酷"}, {"流浪地球", "", "优酷"}, {"发布会", "", "未知"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(list, i, R.id.txt_film_name));
            assertEquals(rows[i][1], text(list, i, R.id.txt_view_index));
            assertEquals(rows[i][2], text(list, i, R.id.txt_platform));
            assertEquals("观看至25%", text(list, i, R.id.txt_view_progress));
        }
        // A long press on the second row puts its title, label and link, joined by spaces, on the
        // clipboard.
        assertTrue(list.getChildAt(1).performLongClick());
        ClipboardManager cb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("繁花 第12集 http://v.youku.com/v_show/s.html", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** One row per uuid and type, newest first; edit mode deletes the selected (that type only). */
    @Test
    public void localRecordsOnePerUuidAndTypeNewestFirstAndEditDeletes() throws Exception {
        RecordActivity.IS_USE_TV_RECORD = false;
        MainActivity main = AppStartTest.startHome();
        GreenDaoManager.getInstance().getVodRecordDao().deleteAll();
        local("a", "A", 2, 1, 1);
        local("b", "B", 2, 1, 1);
        local("c", "C", 2, 1, 1);
        local("a", "A2", 2, 2, 9);
        local("b", "B1", 1, 1, 1);
        // A's two type 2 records collapse to the newer A2, which is newest overall; B's type 2
        // record is older than C's, and B1, being type 1, appears only in the type 1 list.
        assertEquals("[A2, C, B]", titles(GreenDaoUtils.getRecordList(2)).toString());
        assertEquals("[B1]", titles(GreenDaoUtils.getRecordList(1)).toString());
        // an app update that raises the schema version keeps them
        new DbOpenHelper(main, GreenDaoManager.VOD_RECORD_DB).onUpgrade(
                (SQLiteDatabase) GreenDaoManager.getInstance().getVodRecordDao().getDatabase().getRawDatabase(), 1, 2);
        // The rows are still listed after onUpgrade from 1 to 2 runs on the open database.
        assertEquals("[A2, C, B]", titles(GreenDaoUtils.getRecordList(2)).toString());

        RecordActivity records = openRecords(main);
        RecyclerView list = records.findViewById(R.id.recyclerview_record);
        View bar = records.findViewById(R.id.unit_top_bar);
        long t = SystemClock.uptimeMillis();
        // A touch at the top bar's right edge (width - 1, y 5) turns on edit mode, which the radio
        // group's visibility shows.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
        StandIns.runUntil(() -> false, 200);
        assertEquals(View.VISIBLE, records.findViewById(R.id.radio_group).getVisibility());
        list.getChildAt(2).performClick();
        // Rows 2 and 1 are B and C, so the delete button counts two.
        list.getChildAt(1).performClick();
        assertEquals("删除(2)", ((TextView) records.findViewById(R.id.rbt_delete_count)).getText().toString());
        records.findViewById(R.id.rbt_delete_count).performClick();
        StandIns.runUntil(() -> false, 500);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("[A2]", titles(GreenDaoUtils.getRecordList(2)).toString());
        // B1 is type 1, so it is untouched even though it shares B's uuid.
        assertEquals("[B1]", titles(GreenDaoUtils.getRecordList(1)).toString());
        // emptied elsewhere, the records reload to no row and the empty view
        GreenDaoManager.getInstance().getVodRecordDao().deleteAll();
        // The broadcast makes the open screen reload; with the table empty, it shows no rows and
        // the empty view.
        records.sendBroadcast(new Intent("com.fenrario.mobile.helper.REFRESH_RECORD"));
        assertTrue(StandIns.runUntil(() -> list.getChildCount() == 0, 3000));
        assertEquals(View.VISIBLE, records.findViewById(R.id.rl_empty).getVisibility());
    }
}
