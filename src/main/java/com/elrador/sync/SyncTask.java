/*
 * Defines prioritized units of work that the SyncManager singleton queues and runs. Subclasses
 * supply getPriority and execute. run wraps execute, turns its result or exception into a
 * TaskStatus and a failing exception, notifies the registered listeners, then reports back to the
 * manager. Status starts at QUEUED and becomes RUNNING in run, then SUCCEEDED, FAILED or
 * CANCELLED, while cancel, wasCancelled or a refused enqueue can set CANCELLED from outside run.
 * The listener set also serves as the lock that orders notification against late registration, so
 * a listener added after completion is notified at once instead of being stored.
 */
package com.elrador.sync;

import android.util.Log;

import com.elrador.constants.TaskStatus;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * Represents an asynchronous task that can be added to the queue. 
 */
public abstract class SyncTask implements Comparable<SyncTask>, Runnable
{	

	/**
	 * onTaskWasCancelled is called when the task ended cancelled; otherwise onTaskDidFinish is
	 * called with the execute result.
	 */
	public static interface SyncTaskListener {
		/**
		 * Notifies the listener that the task has finished running
		 * @param success true if the operation was successful, false if it was not
		 */
		void onTaskDidFinish(SyncTask task, boolean success);
		void onTaskWasCancelled(SyncTask task);
	}

	/**
	 * Uses the runtime subclass name, so log lines name the concrete task.
	 */
	private final String TAG = getClass().getSimpleName();
	
	private final Set<SyncTaskListener> listeners;
	/**
	 * Set under the listener lock when a completion pass runs; after that, addListener and
	 * addListeners notify newcomers directly instead of storing them.
	 */
	private boolean hasSentNotification = false;
	/**
	 * Set by run when execute throws, or by a subclass through setFailingException; a plain false
	 * result leaves it untouched.
	 */
	private RemoteServerException failingException = null;
	/**
	 * Stays false unless execute returned true; late listeners are told this value.
	 */
	private boolean success = false;
	private TaskStatus status;
	
	public SyncTask() {
		this(null);
	}
	
	public SyncTask(final SyncTaskListener listener) {
		listeners = Collections.synchronizedSet(new HashSet<SyncTaskListener>());
		
		if (listener != null) {
			listeners.add(listener);
		}
		
		status = TaskStatus.QUEUED;
	}
	
	abstract public SyncManager.Priority getPriority();
	
	/**
	 * Orders by priority ordinal alone, so tasks of equal priority compare as 0 whatever their
	 * kind; a lower ordinal sorts first, for example ordinal 0 against 2 gives -1.
	 */
	public final int compareTo(final SyncTask other)
	{
		return getPriority().ordinal() == other.getPriority().ordinal() ? 0 : 
			getPriority().ordinal() < other.getPriority().ordinal() ? -1 : 1;
	}

	/**
	 * The manager is told before status moves to RUNNING, and is told again in the finally block
	 * whatever execute does.
	 */
	public final void run() {
		SyncManager.getInstance().taskStarted(this);
		status = TaskStatus.RUNNING;
		
		try {
			success = execute();
			status = success ? TaskStatus.SUCCEEDED : TaskStatus.FAILED;
		} catch (RequestCancelled e) {
			status = TaskStatus.CANCELLED;
		} catch (InterruptedException e) {
			status = TaskStatus.CANCELLED;
		} catch (Exception e) {
			// Any other exception is logged and wrapped, so callers read the cause through
			// getFailingException.
			Log.e(TAG, "Exception running task " + this, e);
			status = TaskStatus.FAILED;
			setFailingException(RemoteServerException.wrapExceptions("Exception running task " + this, e));
		} catch (Throwable t) {
			Log.e(TAG, "Throwable running task " + this, t);
			status = TaskStatus.FAILED;
			setFailingException(RemoteServerException.wrapExceptions("Throwable running task " + this, new Exception(t)));
			// The finally block still runs after this return, so listeners and the manager are
			// still told.
			return;
		} finally {
			// The cancelled flag wins over success: isCancelled decides which callback each
			// listener gets.
			notifyCompletion(success, isCancelled());
			SyncManager.getInstance().taskFinished(this, success);
		}
	}

	public final Set<SyncTaskListener> getListeners() {
		return this.listeners;
	}

	/**
	 * Checking the flag under the same lock the completion pass holds means a listener is either
	 * stored before the listener set is copied, or notified here with the stored result.
	 */
	public final void addListener(final SyncTaskListener listener) {
		synchronized (listeners) {
			if (!hasSentNotification) {
				listeners.add(listener);
			} else {
				Set<SyncTaskListener> otherListeners = new HashSet<SyncTaskListener>();
				otherListeners.add(listener);
				notifyCompletion(otherListeners, success, isCancelled());
			}
		}
	}

	public final void addListeners(final Set<SyncTaskListener> listeners) {
		synchronized (this.listeners) {
			if (!hasSentNotification) {
				this.listeners.addAll(listeners);
			} else {
				notifyCompletion(listeners, success, isCancelled());
			}
		}
	}

	/**
	 * A task the manager does not take (it isn't running) never runs, so its listeners hear of it
	 * as cancelled.
	 */
	public final boolean enqueue() {
		boolean added = SyncManager.getInstance().add(this);
		if (!added) {
			wasCancelled();
		}
		return added;
	}

	/**
	 * Unless the task has already finished, status becomes CANCELLED before the manager is asked,
	 * so isCancelled is true even if the manager returns false.
	 */
	public final boolean cancel(final boolean mayInterruptIfRunning) {
		// A finished result is kept, so cancelling a task that already succeeded or failed leaves
		// its status as it was.
		if (status != TaskStatus.SUCCEEDED && status != TaskStatus.FAILED) {
			status = TaskStatus.CANCELLED;
		}
		return SyncManager.getInstance().cancel(this, mayInterruptIfRunning);
	}

	/**
	 * Reports success false through the cancelled callback and marks notification as sent, for a
	 * task that will not run.
	 */
	protected final void wasCancelled() {
		status = TaskStatus.CANCELLED;
		notifyCompletion(false, true);
	}

	public boolean isCancelled() {
		return status == TaskStatus.CANCELLED;
	}

	/**
	 * Executes the task. Called from {@link #run()}.
	 * @return true if the operation was successful
	 */
	public abstract boolean execute() throws Exception;

	public final TaskStatus getStatus() {
		return status;
	}

	public final RemoteServerException getFailingException() {
		return failingException;
	}

	protected final void setFailingException(final RemoteServerException failingException) {
		this.failingException = failingException;
	}

	/**
	 * The callbacks run over a copy of the set, so additions made during the pass do not change
	 * the set being iterated.
	 */
	private void notifyCompletion(final boolean success, final boolean wasCancelled) {
		synchronized (listeners) {
			hasSentNotification = true;
			notifyCompletion(getListenersCopy(), success, wasCancelled);
		}
	}

	private void notifyCompletion(final Set<SyncTaskListener> listeners, final boolean success, final boolean wasCancelled) {
		for (SyncTaskListener listener : listeners) {
			try {
				if (wasCancelled) {
					listener.onTaskWasCancelled(this);
				} else {
					listener.onTaskDidFinish(this, success);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception calling callback: " + e);
			}
		}
	}

	private Set<SyncTaskListener> getListenersCopy() {
		synchronized (listeners) {
			return new HashSet<SyncTaskListener>(this.listeners);
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Every SyncTask hashes to 17 and equals any other SyncTask; subclasses narrow equality by
	 * overriding both methods.
	 */
	@Override
	public int hashCode() {
		return 17;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof SyncTask)) {
			return false;
		}
		return true;
	}
}
