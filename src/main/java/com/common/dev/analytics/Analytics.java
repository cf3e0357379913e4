/*
 * Static helpers that pass analytics events straight to MobclickAgent.onEvent and add nothing of
 * their own. Each overload forwards the context and event ID, plus either nothing, one string
 * label or a map of string attributes.
 */
package com.common.dev.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class Analytics {

    private static final String tag = Analytics.class.getSimpleName();
    /**
     * 创建事件
     * 
     * @param eventId 事件的ID
     */
    public static void logEvent(Context context,  String eventId) {
    	MobclickAgent.onEvent(context, eventId);
    }

    /**
     * 执行事件
     * 
     * @param eventId 事件的ID
     */
    public static void logEvent(Context context,  String eventId, String delegateData) {
    	MobclickAgent.onEvent(context, eventId,delegateData);
    }

    /**
     * 执行事件
     * 
     * @param eventId 事件的ID
     * @param delegateMap 委托的参数
     */
    public static void logEvent(Context context,  String eventId, Map<String,String> delegateMap) {
    	MobclickAgent.onEvent(context, eventId, delegateMap);
    }
}
