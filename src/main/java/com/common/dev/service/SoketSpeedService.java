/*
 * Measures this app uid's upload rate every three seconds on a main-thread Handler. It broadcasts
 * the rate in KB/s as the "SPEED" extra whenever the value differs from the previous one. tx and
 * timeStamp hold the previous sample, and the first run only records them.
 */
package com.common.dev.service;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

public class SoketSpeedService extends Service implements Runnable {

	private Handler handler = null;
	// 上一次分析时的总量数据
	private long tx = 0;
	// 上一次分析的时间
	private long timeStamp = 0;
	private long lastSpeed = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		handler = new Handler();
		handler.post(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void run() {
		long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		long curTimeStamp = System.currentTimeMillis();
		try {
			// Zero in either stored value means there is no previous sample, so no rate is
			// computed.
			if (tx * timeStamp != 0) {
				// Example: 30720 more bytes over 3000 ms gives 30720/1024 = 30 KB, divided by 3 s,
				// for a speed of 10. Time is truncated to whole seconds. An interval under one
				// second makes the divisor 0, which throws ArithmeticException and is caught
				// below.
				int curSpeed = (int) ((txBytes - tx) / 1024 / ((curTimeStamp - timeStamp) / 1000));
				if (lastSpeed != curSpeed) {
					Intent intent = new Intent(
							"com.tuidan.action.Speed_Changed_BROADCAST");
					intent.putExtra("SPEED", curSpeed);
					sendBroadcast(intent);
				}
				lastSpeed = curSpeed;
			}

			tx = txBytes;
			timeStamp = curTimeStamp;
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			// Runs again every 3000 ms on the main-thread handler until onDestroy clears it, also
			// after a failed sample.
			handler.postDelayed(this, 3000);
		}
	}
}
