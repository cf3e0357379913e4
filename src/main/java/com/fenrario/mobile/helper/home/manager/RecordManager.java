/*
 * Gives the app one shared instance that returns play records from two sources. The phone's own
 * list comes straight from GreenDaoUtils. The TV's list is fetched over HTTP from RemoteControl's
 * current target IP, parsed as a JSON array, and turned into new VodRecordItem objects one field
 * at a time.
 */
package com.fenrario.mobile.helper.home.manager;

import com.common.dev.callback.RemoteControl;
import com.common.dev.http.HttpFetcher;
import com.fenrario.mobile.helper.api.UrlBuilder;
import com.fenrario.mobile.helper.greendao.GreenDaoUtils;
import com.fenrario.mobile.helper.home.model.VodRecordItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Play records: the phone's own (greenDAO) and the connected TV's (its record_list.json).
 */
public class RecordManager {

    private static RecordManager instance;

    /**
     * Creates the instance on the first call; synchronized so two threads calling at the same
     * moment cannot each build one.
     */
    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public ArrayList<VodRecordItem> getLocalRecords() {
        return GreenDaoUtils.getRecordList(2);
    }

    /**
     * The TV's list in its own order; null when it cannot be fetched or read.
     */
    public ArrayList<VodRecordItem> getRemoteRecords() {
        try {
            // A failed fetch, or a body that is not a JSON array, lands in the catch and returns
            // null, never a partial list; an empty array returns an empty list.
            JSONArray array = new JSONArray(HttpFetcher.get(UrlBuilder.buildRecordListUrl(RemoteControl.getInstance().getTargetIp())));
            ArrayList<VodRecordItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                VodRecordItem item = new VodRecordItem(null);
                item.uuid = o.optString("uuid");
                item.title = o.optString("title");
                item.url = o.optString("url");
                // The opt getters return defaults for missing or mistyped keys instead of
                // throwing, so one incomplete entry still becomes an item.
                item.type = o.optInt("type");
                item.index = o.optInt("index");
                item.total = o.optInt("total");
                item.duration = o.optLong("duration");
                item.progress = o.optLong("progress");
                item.upTime = o.optLong("upTime");
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
