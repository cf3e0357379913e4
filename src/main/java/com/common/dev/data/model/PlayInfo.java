/*
 * Model of the current playback state, built from a JSON string with the optional-value readers.
 */
package com.common.dev.data.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfo {

    public String pid;
    public String title;
    public int curSetNum;
    public int totalSet;
    public long duration;
    public long position;
    public boolean isPlaying;

    public PlayInfo(){
        super();
    }

    /**
     * A null or empty string leaves every field at its Java default. Malformed JSON throws before
     * any field is set, so the exception is printed and the defaults remain. Missing keys give ""
     * for strings, 0 for numbers and false for isPlaying. The episode number is read from the key
     * "setNum", not "curSetNum".
     */
    public PlayInfo(String json){
        super();
        if (!TextUtils.isEmpty(json)){
            try {
                JSONObject jsObj = new JSONObject(json);
                pid = jsObj.optString("pid");
                title =jsObj.optString("title");
                curSetNum =jsObj.optInt("setNum");
                totalSet =jsObj.optInt("totalSet");
                duration =jsObj.optLong("duration");
                position =jsObj.optLong("position");
                isPlaying =jsObj.optBoolean("isPlaying");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
