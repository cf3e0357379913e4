package com.common.dev.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.common.dev.util.AppBootstrap;

import java.util.ArrayList;

/**
 * Extends {@link Application} and delegates lifecycle events to all registered
 * {@link ActivityLifecycleCallbacks} and
 * {@link FragmentLifecycleCallbacks}. Multiple callbacks may be
 * registered. This can be used to observe lifecycle events without having to
 * override every method from {@link Activity} or {@link Fragment}
 * subclasses.
 * 
 */
public class BaseApplication extends Application {

	/**
	 * Every read and write of this list synchronizes on the list itself.
	 */
	private final ArrayList<ActivityLifecycleCallbacks> activityCallbacks = new ArrayList<ActivityLifecycleCallbacks>();

	/**
	 * Register an {@link ActivityLifecycleCallbacks} to listen for activity
	 * lifecycle events.
	 */
	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		// Duplicates are kept, so a callback added twice is called twice per event. Remove takes
		// out one occurrence at a time.
		synchronized (activityCallbacks) {
			activityCallbacks.add(callback);
		}
	}

	/**
	 * Unregister previously added {@link ActivityLifecycleCallbacks} for all
	 * activities (see {@link Activity}).
	 */
	public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		synchronized (activityCallbacks) {
			activityCallbacks.remove(callback);
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityCreated(Activity, Bundle)}
	 * method on all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Callbacks run on a snapshot outside the lock. They may register or unregister during
		// dispatch without a ConcurrentModificationException, and that change takes effect from
		// the next event. Callbacks are called in registration order, and an exception from one
		// skips the rest for that event.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityCreated(activity, savedInstanceState);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityStarted(Activity)} method on
	 * all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityStarted(Activity activity) {
		// BaseActivity calls this after super.onStart and after setting its started flag.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityStarted(activity);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityResumed(Activity)} method on
	 * all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityResumed(Activity activity) {
		// BaseActivity calls this after super.onResume, once its resumed flag is true.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityResumed(activity);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityPaused(Activity)} method on
	 * all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityPaused(Activity activity) {
		// BaseActivity calls this after super.onPause, with its resumed flag already false and
		// before its screensaver callbacks are cleared.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityPaused(activity);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityStopped(Activity)} method on
	 * all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityStopped(Activity activity) {
		// BaseActivity calls this after super.onStop, after removing the screensaver runnable.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityStopped(activity);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivitySaveInstanceState(Activity, Bundle)}
	 * method on all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivitySaveInstanceState(Activity activity, Bundle outState) {
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivitySaveInstanceState(activity, outState);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityDestroyed(Activity)} method
	 * on all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityDestroyed(Activity activity) {
		// BaseActivity calls this after super.onDestroy, even if view release or unregistering
		// threw.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityDestroyed(activity);
			}
		}
	}
	
	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onUserLeaveHint(Activity)}
	 * method on all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchUserLeaveHint(Activity activity) {
		// BaseActivity calls this from onUserLeaveHint after the super call.
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onUserLeaveHint(activity);
			}
		}
	}
	
	/**
	 * Directly calls the
	 * {@link ActivityLifecycleCallbacks#onActivityResult(Activity, int, int, Intent)}
	 * method on all registered {@link ActivityLifecycleCallbacks}.
	 */
	void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		final Object[] cbs = snapshotActivityCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((ActivityLifecycleCallbacks)cbs[i]).onActivityResult(activity, requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Returns null rather than an empty array when nothing is registered, so every caller must
	 * check for null. The copy is taken while holding the lock.
	 */
	private Object[] snapshotActivityCallbacks() {
		Object[] callbacks = null;
		synchronized (activityCallbacks) {
			if (activityCallbacks.size() > 0) {
				callbacks = activityCallbacks.toArray();
			}
		}
		return callbacks;
	}

	/**
	 * This list is locked separately from the activity list, so fragment and activity registration
	 * never wait on each other.
	 */
	private final ArrayList<FragmentLifecycleCallbacks> fragmentCallbacks =
		new ArrayList<FragmentLifecycleCallbacks>();

	/**
	 * Register a {@link FragmentLifecycleCallbacks} to listen
	 * for fragment lifecycle events.
	 */
	public void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callback) {
		// As with activities, duplicates are kept and each copy is called.
		synchronized (fragmentCallbacks) {
			fragmentCallbacks.add(callback);
		}
	}

	/**
	 * Unregister previously added {@link FragmentLifecycleCallbacks} for all
	 * fragments (see {@link Fragment}).
	 */
	public void unregisterFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callback) {
		synchronized (fragmentCallbacks) {
			fragmentCallbacks.remove(callback);
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentAttached(Fragment, Activity)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentAttached(Fragment fragment, Activity activity) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentAttached(fragment, activity);
			}
		}
	}
	
	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentCreated(Fragment, Bundle)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentCreated(fragment,
						savedInstanceState);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentStarted(Fragment)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentStarted(Fragment fragment) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentStarted(fragment);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentResumed(Fragment)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentResumed(Fragment fragment) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentResumed(fragment);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentPaused(Fragment)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentPaused(Fragment fragment) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentPaused(fragment);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentStopped(Fragment)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentStopped(Fragment fragment) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentStopped(fragment);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentViewCreated(Fragment, Bundle)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentViewCreated(Fragment fragment, Bundle savedInstanceState) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentViewCreated(fragment,
						savedInstanceState);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentDestroyed(Fragment)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentDestroyed(Fragment fragment) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentDestroyed(fragment);
			}
		}
	}

	/**
	 * Directly calls the
	 * {@link FragmentLifecycleCallbacks#onFragmentDetached(Fragment)}
	 * method on all registered {@link FragmentLifecycleCallbacks}.
	 */
	void dispatchFragmentDetached(Fragment fragment) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentDetached(fragment);
			}
		}
	}
	
	/**
	 * Sends a fragment's activity result to each callback in registration order.
	 */
	void dispatchFragmentActivityResult(Fragment fragment, int requestCode,
			int resultCode, Intent data) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentActivityResult(
						fragment, requestCode, resultCode,
						data);
			}
		}
	}
	
	/**
	 * Sends a fragment's saved-state bundle to each callback in registration order.
	 */
	void dispatchFragmentSaveInstanceState(Fragment fragment, Bundle outState) {
		final Object[] cbs = snapshotFragmentCallbacks();
		if (cbs != null) {
			for (int i = 0; i < cbs.length; i++) {
				((FragmentLifecycleCallbacks)cbs[i]).onFragmentSaveInstanceState(fragment, outState);
			}
		}
	}
	
	private Object[] snapshotFragmentCallbacks() {
		Object[] callbacks = null;
		synchronized (fragmentCallbacks) {
			if (fragmentCallbacks.size() > 0) {
				callbacks = fragmentCallbacks.toArray();
			}
		}
		return callbacks;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both initializers run once per process, before any activity in the app is created.
		AppContext.init(this);
		AppBootstrap.init(this);
	}

	/**
	 * Lifecycle callback interface for Activity objects. Create an instance of
	 * this interface and register it with
	 * {@link BaseApplication#registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks) BaseApplication.registerActivityLifecycleCallbacks} in order to be
	 * told about activity lifecycle events. 
	 *
	 */
	public interface ActivityLifecycleCallbacks {
		/**
		 * Called as the first step of the activity being created.
		 */
		void onActivityCreated(Activity activity, Bundle savedInstanceState);

		/**
		 * Called as an activity is becoming visible.
		 */
		void onActivityStarted(Activity activity);

		/**
		 * Called as an activity is becoming interactive.
		 */
		void onActivityResumed(Activity activity);

		/**
		 * Called as an activity is becoming not interactive.
		 */
		void onActivityPaused(Activity activity);

		/**
		 * Called as an activity is becoming not visible.
		 */
		void onActivityStopped(Activity activity);

		/**
		 * Called after an activity saves its state needed for a later recreation.
		 */
		void onActivitySaveInstanceState(Activity activity, Bundle outState);

		/**
		 * Called as the final step of an activity being destroyed.
		 */
		void onActivityDestroyed(Activity activity);

		/**
		 * Called as an activity has left the foreground.
		 */
		void onUserLeaveHint(Activity activity);

		/**
		 * Called when an activity receives a result.
		 */
		void onActivityResult(Activity activity, int requestCode, int resultCode,
				Intent data);
	}
	
	/**
	 * Fragment counterpart of ActivityLifecycleCallbacks, registered with
	 * registerFragmentLifecycleCallbacks. Every method must be implemented, even if empty.
	 */
	public interface FragmentLifecycleCallbacks {
		/**
		 * Called when a fragment is first attached to its activity.
		 */
		void onFragmentAttached(Fragment fragment, Activity activity);

		/**
		 * Called when a fragment is created.
		 */
		void onFragmentCreated(Fragment fragment, Bundle savedInstanceState);

		/**
		 * Called when a fragment is becoming visible.
		 */
		void onFragmentStarted(Fragment fragment);

		/**
		 * Called as a fragment is becoming interactive.
		 */
		void onFragmentResumed(Fragment fragment);

		/**
		 * Called as a fragment is becoming not interactive.
		 */
		void onFragmentPaused(Fragment fragment);

		/**
		 * Called as a fragment is becoming not visible.
		 */
		void onFragmentStopped(Fragment fragment);

		/**
		 * Called after a fragment saves its state needed for a later recreation.
		 */
		void onFragmentSaveInstanceState(Fragment fragment, Bundle outState);

	    /**
	     * Called after the fragment's view hierarchy is created.
	     */
	    void onFragmentViewCreated(Fragment fragment, Bundle savedInstanceState);

		/**
		 * Called when a fragment instance is destroyed
		 */
		void onFragmentDestroyed(Fragment fragment);

		/**
		 * Called when a fragment instance is detached from its activity.
		 */
		void onFragmentDetached(Fragment fragment);
		
		/**
		 * Called when a fragment receives a result.
		 */
		void onFragmentActivityResult(Fragment fragment, int requestCode,
				int resultCode, Intent data);
	}
	
}
