/*
 * Model of a play type plus a position, which converts to and from a small JSON object.
 */
package com.common.dev.data.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayPosition {

    /**
     * 播放类型
     */
    public int type = 0;

    /**
     * 播放位置
     */
    public long position = 0L;

    public PlayPosition() {
    }

    /**
     * Null, empty or malformed input keeps the defaults of 0. Absent keys also read as 0.
     */
    public PlayPosition(String playPosition) {
        if (!TextUtils.isEmpty(playPosition)) {
            JSONObject json;
            try {
                json = new JSONObject(playPosition);
                type = json.optInt("type");
                position = json.optInt("position");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the same two keys that the string constructor reads, so for example type 1 and
     * position 5000 become {"type":1,"position":5000}.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("position", position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
