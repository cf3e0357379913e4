/*
 * A background task that asks SyncManager to upload records unless AppUtils reports that sync
 * should be skipped. It also reports a fixed run interval and adds nothing to the collected data.
 */
package com.common.dev.analytics;

import android.content.Context;
import android.os.Bundle;

import com.common.dev.service.BackgroundTask;
import com.common.dev.util.AppUtils;

/**
 * 同步管理
 * 
 * 
 */
public class SyncTask implements BackgroundTask {

	Context appContext;

	public SyncTask(Context context) {
		appContext = context.getApplicationContext();
	}

	@Override
	public void run() {
		if (!AppUtils.shouldSkipSync(appContext)) {
			SyncManager.getInstance(appContext).uploadRecords();
		}
	}

	@Override
	public int getIntervalMillis() {
		// 5 × 60 × 1000 = 300000 ms, which is five minutes.
		return 5 * 60 * 1000;
	}

	@Override
	public void collectData(Bundle data) {
	}
}
