/*
 * Records page visits as analytics events. onPageStart stores when a page, named by
 * AppUtils.getPageName, began. onPageEnd later builds a JSON record with the start time, the end
 * time and the previous page, and stores it through SyncManager.insertRecord in a task handed to
 * TaskExecutor.executeSingle. The start-time map and the previous page name are static, so every
 * context shares them.
 */
package com.common.dev.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.common.dev.time.Clock;
import com.common.dev.util.TaskExecutor;
import com.common.dev.util.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ActivityTracker {

	private static Handler backgroundHandler = null; 
	private static Map<String, Long> startTimes = new ConcurrentHashMap<String, Long>();
	private static String prevPageName=null;
	public static boolean touchMode=false;
    static{
        // Runs once at class load and starts a thread named "analytic" whose looper backs
        // backgroundHandler.
        HandlerThread handlerThread = new HandlerThread("analytic");
        handlerThread.start(); 
        backgroundHandler = new Handler(handlerThread.getLooper());
    }
    public static void onPageStart(Context context){
    	String simpleName=AppUtils.getPageName(context);
    	long startTime= Clock.now(context.getApplicationContext());
    	// A second start for the same page name overwrites the earlier time.
    	startTimes.put(simpleName, startTime);
    }
    
    public static void onPageEnd(final Context context){
    	
    	TaskExecutor.executeSingle(new Runnable() {
			@Override
			public void run() { 
				try {
					SyncManager manager=SyncManager.getInstance(context.getApplicationContext());
					JSONObject jsonObject=new JSONObject();
					JSONObject pageJson=new JSONObject();
					String simpleName=AppUtils.getPageName(context);
			    	long endTime= Clock.now(context.getApplicationContext());
					pageJson.put("endTime", endTime);
					pageJson.put("pageName", simpleName);
					// On the first page end, prevName equals the page's own name.
					if(TextUtils.isEmpty(prevPageName)){
						prevPageName=simpleName;
					}
					pageJson.put("prevName", prevPageName);
					// Sent as a string; a page that never called onPageStart reports "0".
					pageJson.put("startTime", ""+(startTimes.containsKey(simpleName)?startTimes.get(simpleName):0));
					jsonObject.put("page", pageJson);
					prevPageName=simpleName;
					manager.insertRecord(endTime, jsonObject.toString());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
			}
		});
    }
}
