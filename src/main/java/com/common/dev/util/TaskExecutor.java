/*
 * Provides two lazily created, process-wide executors. One is a cached thread pool for parallel
 * work; the other is a single-thread executor that runs submissions one at a time in order. Null
 * runnables are ignored, and submission errors such as rejection are only logged.
 */
package com.common.dev.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 并行 串行 executor
 * 
 */
public class TaskExecutor {

	private static ExecutorService cachedExecutor;
	private static ExecutorService singleExecutor;

	private static ExecutorService getCachedExecutor() {
		// The second check under the class lock makes concurrent first callers share a single
		// pool.
		if (cachedExecutor == null) {
			synchronized (TaskExecutor.class) {
				if (cachedExecutor == null) {
					cachedExecutor = Executors.newCachedThreadPool();
				}
			}
		}
		return cachedExecutor;
	}

	/**
	 * 并行执行runnable
	 * 
	 * @param runnable
	 */
	public static void executeCached(Runnable runnable) {
		if (runnable == null)
			return;
		try {
			getCachedExecutor().execute(runnable);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	private static ExecutorService getSingleExecutor() {
		if (singleExecutor == null) {
			synchronized (TaskExecutor.class) {
				if (singleExecutor == null) {
					// One worker thread means tasks submitted here run strictly in submission
					// order.
					singleExecutor = Executors.newSingleThreadExecutor();
				}
			}
		}
		return singleExecutor;
	}

	/**
	 * 单线程
	 * 
	 * @param runnable
	 */
	public static void executeSingle(Runnable runnable) {
		if (runnable == null)
			return;
		try {
			getSingleExecutor().execute(runnable);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
}
