/*
 * Runs a background service that, on first setup, disables the keyguard and registers a broadcast
 * receiver for screen-off and the custom action held in `action`. registerScreenReceiver is
 * guarded by the receiver field, so calls from onCreate and onStart run the setup only once.
 * onDestroy unregisters the receiver. On each broadcast the receiver compares the saved city name
 * with the first entry of the screen-saver title array.
 */
package com.common.dev.screensaver;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.common.dev.AppResources;
import com.common.dev.prefs.CityPrefs;

public class ScreenService extends Service {

	// KeyguardManager实例
	KeyguardManager keyguardManager = null;
	// KeyguardLock lock变量
	private KeyguardManager.KeyguardLock keyguardLock = null;
	BroadcastReceiver receiver;
	private String action = "com.duokan.screensaver.begin";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// 注册接受Receiver
		registerScreenReceiver();
		super.onCreate();
	}

	/**
	 * The keyguard lock and receiver are made once, in onCreate; later starts keep them.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// 注册接受Receiver
		registerScreenReceiver();
	}

	private void registerScreenReceiver() {
		// The null check makes setup idempotent. Without it, each onStart would create another
		// KeyguardLock and register a second receiver.
		if (receiver != null) {
			return;
		}
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The lock is kept in a field so it stays referenced for the life of the service.
		// disableKeyguard takes effect at once.
		keyguardLock = keyguardManager.newKeyguardLock("");
		keyguardLock.disableKeyguard();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String cityName = CityPrefs.getCityName(context);
				String name = context.getResources().getStringArray(AppResources.ArrayIds.screen_saver_title)[0];
				if (name.equals(cityName)) {

				}
			}
		};

		// A failed registration is only logged. receiver is then non-null, so later calls skip
		// setup.
		try {
			IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(action);
			// 注册接收
			registerReceiver(receiver, screenFilter);
		} catch (Throwable te) {
			te.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver was never registered, and the catch keeps
			// onDestroy from failing in that case.
			unregisterReceiver(receiver);
			stopSelf();
		} catch (Throwable te) {
			te.printStackTrace();
		}
	}
}
