/*
 * Reads live-TV groups and channels from a plain SQLite database. getLiveBeanList gives each
 * non-empty group's name and channel count. getLiveDetailBeanList is then called once per group,
 * in that same order. It slices the one ordered channel list using the counts, and a running
 * offset remembers where the previous slice ended.
 */
package com.fenrario.mobile.helper.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrario.mobile.helper.home.model.LabelCount;
import com.fenrario.mobile.helper.home.model.LiveChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the live database: live_group(id INTEGER PRIMARY KEY, name TEXT) and
 * live_channel(vid INTEGER, cid INTEGER, type INTEGER, name TEXT, epg_id TEXT, group_id INTEGER).
 * Groups come in id order, the channels of a group in rowid order; groups without channels are left
 * out.
 */
public class SqLiteDao {

    /**
     * The inner join is why groups with no channels, and channels whose group_id has no group,
     * never appear.
     */
    private static final String CHANNELS = "FROM live_channel c JOIN live_group g ON c.group_id = g.id";

    private final SQLiteDatabase db;
    /**
     * Channels already handed out: getLiveDetailBeanList pages through all channels group by group,
     * in the order getLiveBeanList gave.
     */
    private int offset;

    public SqLiteDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Each LabelCount pairs a group name with its channel count; those counts are the count
     * arguments for getLiveDetailBeanList.
     */
    public List<LabelCount> getLiveBeanList() {
        List<LabelCount> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT g.name, COUNT(*) " + CHANNELS + " GROUP BY g.id ORDER BY g.id", null);
        while (cursor.moveToNext()) {
            LabelCount item = new LabelCount();
            item.label = cursor.getString(0);
            item.count = cursor.getInt(1);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * The next count channels (the last group takes all that are left), each marked with
     * groupIndex.
     */
    public List<LiveChannel> getLiveDetailBeanList(int count, boolean isLast, int groupIndex) {
        List<LiveChannel> list = new ArrayList<>();
        // Example: groups with 3 and 5 channels. The first call (count 3) uses LIMIT 3 OFFSET 0
        // and returns rows 0–2, so offset becomes 3. The last call uses LIMIT -1, which SQLite
        // treats as no limit, and returns the 5 rows from offset 3.
        Cursor cursor = db.rawQuery("SELECT c.vid, c.cid, c.type, c.name, c.epg_id " + CHANNELS
                + " ORDER BY g.id, c.rowid LIMIT ? OFFSET ?", new String[]{String.valueOf(isLast ? -1 : count), String.valueOf(offset)});
        while (cursor.moveToNext()) {
            LiveChannel channel = new LiveChannel();
            channel.vid = cursor.getInt(0);
            channel.cid = cursor.getInt(1);
            channel.type = cursor.getInt(2);
            channel.name = cursor.getString(3);
            channel.epgId = cursor.getString(4);
            channel.groupIndex = groupIndex;
            list.add(channel);
        }
        cursor.close();
        // The offset advances by the rows actually returned, not by count, so a short read does
        // not skip channels.
        offset += list.size();
        return list;
    }
}
