/*
 * Checks for a newer app version each time it runs, and skips when upgrades are disabled. It asks
 * a statically registered Provider for server package info. If the bundle's "vercode" exceeds the
 * local version code, it records that code in lastUpgradeCode and broadcasts the bundle as extras,
 * limited to the app's own package. The four-hour interval it reports makes BackupService repeat
 * it.
 */
package com.common.dev.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.dev.util.AppUtils;
import com.common.dev.util.Logger;

/**
 * 升级
 * 
 */
public class UpgradeTask implements BackgroundTask {
	public interface Provider {
		/**
		 * 提供服务器包信息
		 * 
		 * @return
		 */
		Bundle provide();
	}

	public static int lastUpgradeCode = 0;

	private Context appContext;
	private Bundle pendingData = null;

	/**
	 * Static, so every instance shares it. With no provider set, run finds no server info and only
	 * logs.
	 */
	private static Provider dataProvider = null;

	public UpgradeTask(Context context) {
		appContext = context.getApplicationContext();
	}

	@Override
	public void run() {
		if (AppUtils.isUpgradeDisabled(appContext)) {
			return;
		}

		// 本地包信息
		int localVersionCode = AppUtils.getVersionCode(appContext);

		// 服务器包信息
		Bundle serverInfo = null;
		if (dataProvider != null) {
			serverInfo = dataProvider.provide();
		}

		Logger.log("robin", "b = " + serverInfo);

		// 更新
		if (serverInfo != null && !serverInfo.isEmpty()) {
			// getInt gives 0 when "vercode" is absent.
			int serverVersionCode = serverInfo.getInt("vercode");
			Logger.log("robin", "code = " + serverVersionCode + " verCode = " + localVersionCode);
			if (serverVersionCode > localVersionCode) {
				lastUpgradeCode = serverVersionCode;

				sendUpgradeBroadcast(serverInfo);
			}
		}
	}

	private void sendUpgradeBroadcast(Bundle data) {
		Intent i = new Intent("com.love.tuidan.action.Upgrade_Brocast");
		i.putExtras(data);
		i.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(i);
	}

	@Override
	public int getIntervalMillis() {
		// 4 * 3600 * 1000 = 14,400,000 ms (four hours), which fits in an int.
		return 4 * 3600 * 1000;
	}

	@Override
	public void collectData(Bundle newData) {
		// The first call copies the data, and later calls merge into it, with newer keys
		// overwriting older ones.
		if (pendingData == null) {
			pendingData = new Bundle(newData);
		} else {
			pendingData.putAll(newData);
		}
	}

	public static void setDataProvider(Provider provider) {
		UpgradeTask.dataProvider = provider;
	}
}
