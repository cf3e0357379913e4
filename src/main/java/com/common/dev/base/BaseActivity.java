/*
 * Base activity that keeps the screen on, disables the system keyguard and forwards each lifecycle
 * callback to BaseApplication when the app's Application is one. Every key and touch event
 * restarts an idle timer, which calls onScreenSaverStart once it expires. That call happens only
 * while the activity is resumed and isStartScreenSaver() returns true. onCreate registers a
 * receiver that finishes the activity on ACTION_KILL_PROCESS, and onDestroy unregisters it and
 * re-enables the keyguard. Messages sent through mainHandler reach handleMainMessage on the main
 * looper.
 */
package com.common.dev.base;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.common.dev.AppResources;
import com.common.dev.analytics.ActivityTracker;
import com.common.dev.cache.ActivityHolder;
import com.common.dev.prefs.Prefs;
import com.common.dev.screensaver.VolumeHelper;
import com.common.dev.util.AppUtils;
import com.common.dev.util.Logger;
import com.common.dev.util.NumberParser;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity {
	
	
	public static final String ACTION_KILL_PROCESS = "com.tuidan.action.KILL_PROCESS";


	public static final String BG_DRAWABLE_ID = "drawable";
	public static final String WALLPAPER = "wallpaper";
	
	/**
	 * Used only for the screensaver timer; onPause clears every callback and message on it, so a
	 * pending timeout is dropped when the activity leaves the foreground.
	 */
	private Handler screenSaverHandler = new Handler();
	
	public boolean isXiMiDevice = false;
	private KillProcessBroadcast killProcessReceiver = null;
	/**
	 * Captured once at construction so isMainThread can compare threads by identity.
	 */
	private Thread mainThread = Looper.getMainLooper().getThread();
	
	/**
	 * Messages that arrive once the activity is finishing are reported as unhandled, so
	 * handleMainMessage never sees them.
	 */
	private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	boolean result = false;
            if (msg != null && !isFinishing()) {
            	result = BaseActivity.this.handleMainMessage(msg);
            }
            return result;
        }};
	/**
	 * Bound to the main looper whatever thread builds the activity; post, postDelayed and
	 * removeCallbacks all go through it.
	 */
	protected Handler mainHandler = new Handler(Looper.getMainLooper(), messageCallback);
	
	/**
	 * Set true at the end of onResume and false at the start of onPause; the screensaver runnable
	 * reads it through isActivityResumed.
	 */
	private boolean resumed = false;
	private boolean started = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake while this window is shown, so idle handling is left to the
		// screensaver timer below.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityCreated(this, savedInstanceState);
			
		}
		
		ActivityTracker.touchMode = getDecorView().isInTouchMode();
		// Held weakly so the holder does not keep this activity reachable; finish clears it again.
		ActivityHolder.currentActivity = new WeakReference<>(this);
		
		// The null check keeps one receiver per instance; onDestroy unregisters it and resets the
		// field to null.
		if (killProcessReceiver == null) {
			killProcessReceiver = new KillProcessBroadcast();
			IntentFilter killFilter = new IntentFilter();
			killFilter.addAction(ACTION_KILL_PROCESS);
			registerReceiver(killProcessReceiver, killFilter);
		}
		
		if (!isStartScreenSaver()) {
			VolumeHelper.restoreVolume(this.getApplicationContext());
		}
		
		// Subclasses override isDisableSystemKeyguard to return false to keep the lock screen.
		if (isDisableSystemKeyguard()) {
			disableSystemKeyGuard();
		}
	}
	
	public void changeNetStateAndType(boolean isNetAvailable, int type) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records the simple class name of the last resumed activity in Prefs under cur_activity.
		Prefs.putString("cur_activity", this.getClass().getSimpleName());
		excuteScreensaver();
		MobclickAgent.onResume(this);
		ActivityTracker.onPageStart(this);
		resumed = true;
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityResumed(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityPaused(this);
		}
		
		// Drops the pending screensaver timeout so it cannot fire while paused.
		screenSaverHandler.removeCallbacksAndMessages(null);
		MobclickAgent.onPause(this);
		ActivityTracker.onPageEnd(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An exception here skips the remaining steps of this block, but dispatchActivityDestroyed
		// below still runs.
		try {
			AppUtils.releaseView(this.getDecorView());
			if (killProcessReceiver != null) {
				this.unregisterReceiver(killProcessReceiver);
				killProcessReceiver = null;
			}	
			// Also when destroyed without finish, as on a rotation
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
		} catch (Exception e) {
		}
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityDestroyed(this);
		}
	}
	
	@Override
	public void finish() {
		// Clears the holder whichever activity it points at, so after any finish ActivityHolder is
		// left empty.
		if (ActivityHolder.currentActivity != null) {
			ActivityHolder.currentActivity.clear();
			ActivityHolder.currentActivity = null;
		}
		// This re-enables the keyguard disabled in onCreate (onDestroy does so too). Errors are only
		// logged, so super.finish always runs.
		if (keyguardLock != null) {
			try {
				keyguardLock.reenableKeyguard();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finish();
	}
	
	public FrameLayout getDecorView() {
		return (FrameLayout) this.getWindow().getDecorView();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		excuteScreensaver();
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Removing the pending runnable first means repeated input pushes the timeout back instead of
	 * stacking several runnables.
	 */
	public void excuteScreensaver() {
		screenSaverHandler.removeCallbacks(screenSaverRunnable);
		
		final String screeSaverTimeout = Prefs.getString("screenSaver_set", getResources().getStringArray(AppResources.ArrayIds.screen_saver_title)[2]);
		// The stored setting defaults to the third array entry; when it equals the first entry no
		// timer is posted at all.
		if (!getResources().getStringArray(AppResources.ArrayIds.screen_saver_title)[0].equals(screeSaverTimeout)) {
			screenSaverHandler.postDelayed(screenSaverRunnable, parseScreenSaverTimeout(screeSaverTimeout));
		}
		
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		excuteScreensaver();
		return super.onTouchEvent(event);
	}
	
	private Runnable screenSaverRunnable = new Runnable() {

		@Override
		public void run() {
			// Both conditions are rechecked when the timer fires, since either may have changed
			// after it was posted.
			if (isStartScreenSaver() && isActivityResumed()) {
				Logger.debug("zip","isStartScreenSaver() = "+isStartScreenSaver()+"   isActivityResumed() = "+isActivityResumed());
				onScreenSaverStart();
			}
		}
	};
	
	protected void onScreenSaverStart() {
	}
	
	/**
	 * Decides whether the idle timer may start the screensaver and, in onCreate, whether the
	 * volume is restored.
	 */
	public abstract boolean isStartScreenSaver();
	
	// The stored value ends with a two-character unit suffix; the rest is the timeout in minutes.
	private long parseScreenSaverTimeout(String screeSaverTimeout) {
		// Example: a stored value with leading digits 5 gives 5 * 60 * 1000 = 300000 ms; 2 is
		// passed as the default for text that does not parse, and a value shorter than two
		// characters makes substring throw.
		return NumberParser.parseIntOrDefault(screeSaverTimeout.substring(0, screeSaverTimeout.length() - 2), 2) * 60 * 1000;
	}
	
	/**
	 * When the Application is some other class, every dispatch is skipped and the activity still
	 * runs normally.
	 */
	private boolean hasBaseApplication() {
		return getApplication() instanceof BaseApplication;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityStarted(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only the screensaver runnable is removed here, unlike onPause, which clears the whole
		// handler.
		screenSaverHandler.removeCallbacks(screenSaverRunnable);
		started = false;
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityStopped(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivitySaveInstanceState(this, outState);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	public boolean isDisableSystemKeyguard() {
		return true;
	}
	
	/**
	 * Set by disableSystemKeyGuard and re-enabled by both finish and onDestroy; stays null if
	 * obtaining the lock fails.
	 */
	private KeyguardManager.KeyguardLock keyguardLock = null;
	
	private int count = 0;
	
	private void disableSystemKeyGuard() {
		// Failures are only printed, so onCreate continues even when the keyguard service cannot
		// be used.
		try {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("");
			keyguardLock.disableKeyguard();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (hasBaseApplication()) {
			((BaseApplication) getApplication()).dispatchUserLeaveHint(this);
		}
	}
	// ========================================
	// Message Loop
	// ========================================
	
	protected boolean handleMainMessage(Message msg) {
		// Returning false reports the message as unhandled; subclasses override this to consume
		// messages sent to mainHandler.
		return false;
	}
	
	public final void post(Runnable action) {
		// Posted runnables run directly and bypass messageCallback, so unlike messages they are
		// not skipped while the activity is finishing.
		mainHandler.post(action);
	}

	public final void postDelayed(Runnable action, long delay) {
		mainHandler.postDelayed(action, delay);
	}
	
	public final void removeCallbacks(Runnable action) {
		mainHandler.removeCallbacks(action);
	}

	public final boolean isMainThread() {
		return mainThread == Thread.currentThread();
	}
	
	public final boolean isActivityResumed() {
		return this.resumed;
	}
	
	public final boolean isActivityStarted() {
		return this.started;
	}
	
	public final Handler getMainHandler() {
		return this.mainHandler;
	}
	
	/**
	 * Registered in onCreate on each instance, so every live BaseActivity finishes when
	 * ACTION_KILL_PROCESS is broadcast.
	 */
	public class KillProcessBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				BaseActivity.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
	}
	
}
