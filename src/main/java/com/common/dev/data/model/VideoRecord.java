/*
 * Model of a video's play record, filled from a JSON string and printed for debugging through
 * toString.
 */
package com.common.dev.data.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

//视频播放记录
public class VideoRecord {

    public int type;

    /**
     * 视频pid
     */
    public String pid;

    public String title;

    /**
     * 视频播放地址
     */
    public String url;

    /**
     * 当前播放第几集
     */
    public int curSetNum;

    /**
     * 该视频总集数
     */
    public int totalSet;

    /**
     * 视频时长
     */
    public long duration = 0L;
    /**
     * 播放位置
     */
    public long position = 0L;

    //{"title":"","pid":"","url":"","curSet":1,"totalSet":1,"duration":1,"position":1}

    public VideoRecord() {
    }

    /**
     * A null or empty string leaves the strings null and the numbers at 0. Malformed JSON is
     * caught and printed before any field is assigned. Missing keys give "" for the strings and 0
     * for the numbers. The current episode comes from the key "curSet". Type is not read here, so
     * it stays 0.
     */
    public VideoRecord(String videoRecord) {
        if (!TextUtils.isEmpty(videoRecord)) {
            JSONObject json;
            try {
                json = new JSONObject(videoRecord);
                title = json.optString("title");
                pid = json.optString("pid");
                url = json.optString("url");
                curSetNum = json.optInt("curSet");
                totalSet = json.optInt("totalSet");
                duration = json.optInt("duration");
                position = json.optInt("position");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unset strings print as null. The type field is not part of this text.
     */
    @Override
    public String toString() {
        return "VideoRecord{" +
                "pid='" + pid + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", curSetNum=" + curSetNum +
                ", totalSet=" + totalSet +
                ", duration=" + duration +
                ", position=" + position +
                '}';
    }
}
