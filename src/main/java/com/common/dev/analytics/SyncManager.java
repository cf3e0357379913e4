/*
 * Queues analytics events in a local SQLite table and uploads them in batches. insertRecord stores
 * each JSON event under a unique millisecond key. uploadRecords reads every eligible row through
 * loadBatch and wraps the rows with a cached device header and per-upload fields. It then hands
 * the result to send, which POSTs it gzip-compressed and, on a reply containing "ok", deletes
 * exactly the uploaded keys through deleteBatch. One instance serves the process, each database
 * method opens and closes the connection itself, and the synchronized methods serialize access on
 * that instance.
 */
package com.common.dev.analytics;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.common.dev.prefs.Prefs;
import com.common.dev.prefs.Settings;
import com.common.dev.time.Clock;
import com.common.dev.util.DeviceInfo;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.util.NetworkInfo;
import com.common.dev.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.HardInfo;

public class SyncManager extends SQLiteOpenHelper{

	/**
	 * Created lazily with double-checked locking; volatile makes the constructed instance visible
	 * to other threads. Only the first caller's context is used.
	 */
	private static volatile SyncManager instance;
	private Context appContext;
	/**
	 * Only used to time the query for the log line in loadBatch.
	 */
	private static long lastQueryTime;
	/**
	 * The last system_time key handed out, kept so keys strictly increase even if the clock
	 * repeats or steps back.
	 */
	private static long lastInsertTime;
	private SyncManager(Context context) {
		super(context, "analytics.db", null,1);
		appContext=context.getApplicationContext();
	}
	public static SyncManager getInstance(Context context) {
		if(instance==null){
			synchronized (SyncManager.class) {
				if (instance==null) {
					instance=new SyncManager(context);
				}
			}
		}
		return instance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// system_time is the primary key, and end_time defaults to 0.
		db.execSQL("CREATE TABLE analytic( "
				+ "data_object text NOT NULL, "
				+ "end_time  long default 0 , "
				+ "system_time  long default 0  PRIMARY KEY " + ");");
	
		 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 
	}
	
	/**
	 * 插入数据
	 */
	public  synchronized  boolean insertRecord(long endTime,String json){ 
		// Returns false for an empty json or a failed insert, and the exception is only printed.
		boolean result=false;
		if(!TextUtils.isEmpty(json)){ 
			SQLiteDatabase db=null;
			try {
					db=getWritableDatabase(); 
					ContentValues values=new ContentValues();
					long systemTime= Clock.now(appContext);
					// system_time is the key: a second event in the same millisecond takes the next one
					systemTime = lastInsertTime = Math.max(systemTime, lastInsertTime + 1);
					// The -1 value means no end time was given, so end_time takes the key time and
					// the row still passes loadBatch's end_time > 100 filter.
					if(endTime==-1){
						values.put("system_time", systemTime);
						values.put("end_time", systemTime);
					}else{
						values.put("system_time", systemTime);
						values.put("end_time", endTime);
					}
					values.put("data_object", json);  
					// SQLiteDatabase.insert returns -1 on failure, for example a key clash.
					long insertRow=db.insert("analytic", null, values);
					result= insertRow==-1?false:true;
			} catch (Throwable e){
				e.printStackTrace();
			} finally {
				if(db!=null){
					db.close();
				}
			}
		} 
		return result;
	}
	/**
	 * data and timestamps are aligned by index: the i-th event came from the row keyed by
	 * timestamps[i].
	 */
	public class UploadBatch{
		public  JSONArray data;
		public ArrayList<Long> timestamps;
	}
	
	/**
	 * Returns every row with end_time above 100, newest first, or null when there are none or when
	 * any step throws. A single row with malformed JSON therefore drops the whole batch. Rows with
	 * end_time of 100 or less stay in the table and are not selected.
	 */
	private synchronized UploadBatch loadBatch() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		UploadBatch result=null;
		try {
			db=getWritableDatabase();
			db.beginTransaction();
			lastQueryTime=  Clock.now(appContext);
			cursor = db.query("analytic", null, "end_time > 100 ", null, null,null, "system_time desc ");
			if(cursor==null||cursor.getCount()<=0){
				
				db.setTransactionSuccessful();
				Log.d("Analytics", "getData time = "+(Clock.now(appContext)- lastQueryTime));
				return result;
			}
			JSONArray jsonArray=new JSONArray();
			ArrayList<Long> primarysKeys=new ArrayList<Long>();
			result=new UploadBatch();
			while (cursor.moveToNext()) {
				String data = cursor.getString(cursor.getColumnIndex("data_object")); 
				JSONObject jsonObject=new JSONObject(data);
				long primaryKey=cursor.getLong(cursor.getColumnIndex("system_time"));
				primarysKeys.add(primaryKey);
				jsonArray.put(jsonObject);
			} 
			result.data=jsonArray;
			result.timestamps=primarysKeys;
		} catch (Throwable e) { 
			e.printStackTrace();  
			result=null;
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns false when nothing is queued. Otherwise it returns whatever send reports, which is
	 * true only when the server reply contains "ok".
	 */
	public boolean uploadRecords() {
		boolean result = false;
		try {
			UploadBatch batch = loadBatch();
			if (batch!=null) {
				// The cached device header is the base, and the version, location, network and
				// uuid fields are added fresh on each upload.
				JSONObject jsonObject = new JSONObject(buildHeadJson());
				jsonObject.put("vercode", AppUtils.getVersionCode(appContext));
				jsonObject.put("vername", AppUtils.getVersionName(appContext));
				jsonObject.put("touchMode",ActivityTracker.touchMode);
				jsonObject.put("country", NetworkInfo.getCountry(appContext));
				jsonObject.put("area", NetworkInfo.getArea(appContext));
				jsonObject.put("region", NetworkInfo.getRegion(appContext));
				jsonObject.put("city", NetworkInfo.getCity(appContext));
				jsonObject.put("isp", NetworkInfo.getIsp(appContext));
				jsonObject.put("ip",  NetworkInfo.getIp(appContext));
				jsonObject.put("analytic-version",1);
				jsonObject.put("custom_uuid",getCustomUuid());
				jsonObject.put("data", batch.data);
				result= send(jsonObject.toString(),true,batch);
			}
		} catch (Throwable e) {
			e.printStackTrace(); 
		} 
		
		return result;
	}
	
	/**
	 * Rows are deleted only after a successful reply, so a failed upload leaves them for the next
	 * call. Events inserted during the upload survive, because deleteBatch removes by key, not by
	 * range.
	 */
	private  boolean send(String json,boolean isDelete,UploadBatch batch){
		boolean result=false;
		if(!TextUtils.isEmpty(json)){
			 HttpURLConnection conn=null;
			 ByteArrayOutputStream byteArrayOutputStream=null;
			 OutputStream os=null;
			 BufferedReader reader =null;
			 try {
				 conn = (HttpURLConnection) new URL(Settings.get("stats_url")).openConnection();
			 	conn.setConnectTimeout(5000);
			 	// 5 second connect timeout, 1,200,000 ms (20 minute) read timeout.
			 	conn.setReadTimeout(1200000);
			 	conn.setRequestMethod("POST");
			 	conn.setDoInput(true);
			 	conn.setDoOutput(true);
			 	conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			 	os=conn.getOutputStream();
			 	// json was checked as non-empty above, so gzip returns a stream here rather than
			 	// null.
			 	byteArrayOutputStream=gzip(json);
			 	os.write(byteArrayOutputStream.toByteArray());
			 	int code=conn.getResponseCode();
			 	Log.d("Analytics", "result_code = "+code);
				 // Any 2xx or 3xx status counts, but success still needs the body to contain "ok".
				 if(code>=200&&code<400) {
					 StringBuffer response = new StringBuffer();
					 reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
					 String line = null;
					 while ((line = reader.readLine()) != null) {
						 response.append(line);
					 }
					 Log.d("Analytics", "rect="+response.toString());
					 result = response.toString().contains("ok");
					 if(result&&isDelete&&batch!=null){
					 	boolean deleted= deleteBatch(batch);
						 Log.d("Analytics", "isDelte="+deleted);
					 }
				 }
			 } catch(Throwable e){
				 e.printStackTrace();
				 Log.d("Analytics", "error");
			 } finally {
				 if(conn!=null){
					 conn.disconnect();
				 }
				 AppUtils.closeQuietly(os);
				 AppUtils.closeQuietly(byteArrayOutputStream);
				 AppUtils.closeQuietly(reader);
			 }

		}
		return result;
	}
	
	/**
	 * Deletes the keys one by one inside a single transaction. deleteCount counts the statements
	 * issued, not the rows removed, and can never be -1, so the result is true whenever the loop
	 * finishes without throwing.
	 */
	private synchronized boolean deleteBatch(UploadBatch batch) {
		SQLiteDatabase db=null; 
		boolean result=false;
		if(batch!=null){
			try {
				db=getWritableDatabase();
				db.beginTransaction();
				long deleteTime=Clock.now(appContext);
				int deleteCount = 0;
				if(batch.timestamps!=null&&!batch.timestamps.isEmpty()){
					for (int i=0;i<batch.timestamps.size();i++) { 
						db.delete("analytic", "system_time = ?", new String[]{ String.valueOf(batch.timestamps.get(i)) } );
						deleteCount++;
					}
				}
				Log.i("Analytics", "primarysKeys ="+batch.timestamps.size()+",delete Count="+deleteCount+",delete time ="+(Clock.now(appContext)-deleteTime));
				db.setTransactionSuccessful();
				result=deleteCount==-1?false:true;
			} catch (Throwable e) { 
				e.printStackTrace(); 
			}finally{
				if(db!=null){
					db.endTransaction();
					db.close();
				}
			}
		}
		return result;
	}
	 
	/**
	 * Built once and stored under "analytic_head_json", and later calls return the stored text. If
	 * building throws, nothing is stored and the next call tries again.
	 */
	private synchronized String buildHeadJson() {
		String headJson = Prefs.getString("analytic_head_json");
		if (TextUtils.isEmpty(headJson)){
			 try {
				JSONObject jsonObject = new JSONObject();
	        	ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
	        	int mem = am.getMemoryClass();
				int bigmem = am.getLargeMemoryClass();
				jsonObject.put("device_id", DeviceInfo.getDeviceId(appContext));
				jsonObject.put("android_id", DeviceInfo.getAndroidId(appContext));
				jsonObject.put("serial_number", DeviceInfo.getSerialNumber());
				jsonObject.put("wlan0_mac", DeviceInfo.getWlanMac());
				jsonObject.put("eth0_mac", DeviceInfo.getEthMac()); 
				jsonObject.put("anylst_ver", "1");
				jsonObject.put("build_model",Build.MODEL);
				jsonObject.put("build_CPU_ABI",Build.CPU_ABI);
				jsonObject.put("build_board",Build.BOARD);
				jsonObject.put("packageName", appContext.getPackageName());
				jsonObject.put("limitMem", mem);
				jsonObject.put("largeMem", bigmem);
				jsonObject.put("screenWidth",ScreenAdapter.getScreenWidth(appContext));
				jsonObject.put("screenHeight",ScreenAdapter.getScreenHeight(appContext));
				jsonObject.put("dpi",ScreenAdapter.getDensityDpi(appContext));
				jsonObject.put("cpuName",HardInfo.getCpuName());
				jsonObject.put("cpuCount",HardInfo.getCpuCores());
				jsonObject.put("umengChannel", AppUtils.getChannel(appContext));
				 
				String deviceName = Build.MODEL.trim();
				// Spaces and symbols are percent-encoded, so a model "A B 2" is sent as "A+B+2".
				deviceName = URLEncoder.encode(deviceName, "UTF-8");
				jsonObject.put("device_name", deviceName);
				headJson = jsonObject.toString();
				
				Prefs.putString("analytic_head_json", headJson);
			} catch (Throwable e) { 
				e.printStackTrace();
			}
		}
		return headJson;
	}
	
	/** 
     * 压缩（gzip 压缩） 
     */  
	public static ByteArrayOutputStream gzip(String content) throws IOException {
		// Returns null for null or empty content. The string is encoded with the platform default
		// charset.
		ByteArrayOutputStream bout = null;
		if (content != null && content.length() != 0) {
			bout = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(bout);
			gout.write(content.getBytes());
			gout.close();
		}
		return bout;
	}
	
	public  static String getCustomUuid(){
		// Generated on the first call and persisted; later calls return the stored value.
		String uuid=Prefs.getString("custom_uuid");
		if(TextUtils.isEmpty(uuid)){
			uuid=UUID.randomUUID().toString();
			Prefs.putString("custom_uuid",uuid);
		}
		return uuid;
	}
}
