package com.elrador.app;

import android.app.Activity;

import com.elrador.utils.SafeRunnable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * RunnableManager manages the call of Runnable objects on a ScheduledThreadPoolExecutor
 * This class is a singleton
 *
 */
public class RunnableManager {	
	/**
	 * Static, so numbering carries on after shutdown() replaces the instance, and ids are never
	 * reused within a process: 1, 2, then 3 from the new manager.
	 */
	private static Long currentID = 0L; // last id given
	private static RunnableManager instance = null; //singleton class	
	
	// RunnableManger keeps track of all registered runnable tasks
	private ConcurrentHashMap<Long, Future<?>> registered
		= new ConcurrentHashMap<Long, Future<?>>();	
	
	// The executor performs the scheduled actions
	private ScheduledThreadPoolExecutor executor = 
		new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
			@Override public Thread newThread(Runnable r) {
				Thread worker = new Thread(r, "RunnableManager Worker");
				// Daemon workers do not keep the JVM alive on their own.
				worker.setDaemon(true); 				
				return worker;
			}
		});
	
	/**
	 * Return the singleton instance of RunnableManager
	 */
	public static synchronized RunnableManager getInstance() {
		if (instance == null)
			instance = new RunnableManager();
		return instance;
	}

	/**
	 * Private constructor because RunnableManager is a singleton
	 */
	private RunnableManager() {
		
	}
	
	/**
	 * Registers a new Runnable task to be executed repeatedly with a fixed delay in a background 
	 * thread. NOTE: waitTime must be greater than 0. For an immediate 
	 * one time call of the runnable, use scheduleOneTimeTask
	 * @return the numerical ID of the task, used to unregister it later
	 */
	public long registerRunnable(SafeRunnable runnable, long waitTime, long initialDelay) {
		return registerRunnable(runnable, waitTime, initialDelay, null);
	}
	
	public long registerRunnable(SafeRunnable runnable, long waitTime, Activity act) {
		return registerRunnable(runnable, waitTime, 0, act);
	}
	
	public long registerRunnable(SafeRunnable runnable, long waitTime, long initialDelay, Activity act) {
		long id;
		synchronized (this) {
			// Pre-increment, so the first id handed out is 1.
			id = currentID = currentID + 1L;
		}
		// waitTime is milliseconds from the end of one run to the start of the next;
		// scheduleWithFixedDelay rejects a waitTime of 0 or less with IllegalArgumentException.
		Future<?> future = executor.scheduleWithFixedDelay(new Task(runnable, act), initialDelay, waitTime, TimeUnit.MILLISECONDS);
		// The task is already scheduled here, so with initialDelay 0 it may run before the caller
		// gets its id.
		registered.put(id, future);
		return id;
	}
	
	/**
	 * Schedules a one-time task to run in a thread as soon as possible
	 * @return a Future that represents the scheduled task
	 */
	public Future<?> scheduleOneTimeTask(SafeRunnable runnable) {
		return scheduleOneTimeTask(runnable, 0);
	}
	
	public Future<?> scheduleOneTimeTask(SafeRunnable runnable, long initialDelay) {
		return scheduleOneTimeTask(runnable, initialDelay, null);
	}
	
	public Future<?> scheduleOneTimeTask(SafeRunnable runnable, long initialDelay, Activity activity) {
		// One-time tasks are not put in registered, so unregisterRunnable cannot reach them;
		// cancel through the returned Future.
		return executor.schedule(new Task(runnable, activity), initialDelay, TimeUnit.MILLISECONDS);	
	}
	
	/**
	 * Stops scheduling the runnable that was registered with this ID
	 */
	public void unregisterRunnable(long id) {
		// Remove before cancel, so an unknown or already removed id is a no-op. cancel(false) lets
		// a run in progress finish.
		Future<?> future = registered.remove(id);
		if (future != null)
			future.cancel(false);
	}

	/**
	 * Releases all resources
	 */
	public static synchronized void shutdown() {
		if (instance != null) {
			// shutdownNow interrupts workers and drops queued tasks; the next getInstance builds a
			// new executor and an empty registry.
			instance.executor.shutdownNow();
			instance = null;
		}
	}
	
	/**
	 * Wrapper class of runnable tasks registered in the manager
	 */
	private class Task implements Runnable {
		private SafeRunnable runnable;
		private Activity activity;
		public Task(SafeRunnable run, Activity act) {
			this.runnable = run;
			this.activity = act;
		}
		
		@Override
		public void run() {
			if (activity != null) {
				// With an activity, the worker only posts the runnable and returns, so the fixed
				// delay counts from posting, not from the end of the UI-thread run.
				activity.runOnUiThread(runnable);
			} else {
				// If no activity was provided to the task, don't schedule a UI Thread event
				runnable.run();
			}

		}
	}
}
