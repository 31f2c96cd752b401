package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrador.droid.R;
import com.elrador.droid.autoupload.NotifyUserActionRequired;
import com.elrador.droid.autoupload.TriggerEvents;
import com.elrador.droid.services.UploadService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the auto-upload state machine. Each subclass handles the events that matter to it, and
 * its switchState installs and starts the next state through FSMContext.
 */
public abstract class AuState extends TriggerEvents {

	private static final String TAG = AuState.class.getSimpleName();
	/**
	 * Retry delays in minutes, indexed by the attempt number
	 */
	private static final int[] minuteArray = { 1, 2, 4, 8, 16, 30, 60, 120,
			240, 480, 480 };
	/** 
	 * Timer to keep track of retry timing 
	 **/
	private Timer mRetryTimer;
	/**
	 * Flag to indicate whether the state is currently working
	 * Turned on and off when switching states
	 */
	public boolean isWorking = false;
    
	/**
	 * This function will be overridden by each state class
	 * to implement their specific
	 * logic
	 */
	public abstract void switchState(AuState newState);

	/**
	 * Method called when the state is entered
	 * Marks the state as working
	 */
	public void onStart()
	{
		isWorking = true;
	}
	/**
	 * Marks the state as no longer working
	 */
	public void onStop()
	{
	 
         isWorking = false;	
	}
	
	
	/**
	 * Schedule a retry timer that restarts the upload service after a failure
	 */
	public void scheduleRetryTimer(long duration)
	{  
		final Context context = FSMContext.getInstance().getApplicationContext();
		// Each call cancels the previous Timer before making a new one, so only one retry chain
		// is pending at a time.
		cancelRetryTimer();
		mRetryTimer = new Timer();
		mRetryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.w(TAG,"Time out occured after failure- will start service to self recover");
				SharedPreferences preferences = context
						.getSharedPreferences("ServicePrefs",
								Context.MODE_PRIVATE);
				int attemptCount = preferences.getInt(
						"attempt_number", 0);
				// A count of 0 means resetRetryDuration has run since this timer was scheduled, so
				// the firing does nothing.
				if (attemptCount > 0) {
					// getRetryDuration also increments attempt_number, so each firing moves one
					// step along minuteArray. For example, attempt 3 gives 8 minutes, which is
					// 480000 ms.
					long duration = getRetryDuration() * 60 * 1000;
					// A duration of 0 means all 11 delays are used up. They add up to 1441
					// minutes, about 24 hours of continuous failure.
					if (duration == 0) {
						Log.w(TAG,"24 hrs - Uploads Failing Continuously");
						new NotifyUserActionRequired(context)
								.notificationStatus(
										context.getResources()
												.getString(
														R.string.failure_notification),
										context.getResources()
												.getString(
														R.string.ticker_failure_notification),
										6);
						// This clears the count and cancels the timer, so the next failure starts
						// again from 1 minute.
						resetRetryDuration(context);
					} else {
						Log.w(TAG,
								"Retry after fail-Sechduling after Duration:" + Long.toString(duration));
						// The timer chains itself: every firing schedules the next one before
						// waking the service.
						scheduleRetryTimer(duration);
						Intent continueIntent = new Intent(
								"com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP", null,
								context, UploadService.class);
						context.startService(continueIntent);
					}
				}
			}
		}, duration);
	}

	/**
	 * If the attempt number is less than the array length then 
	 * return the delay for it 
	 * else return 0
	 * @return retry delay in minutes
	 */
	public int getRetryDuration() {
		SharedPreferences preferences = FSMContext.getInstance().getApplicationContext()
				.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (preferences.contains("sleeptime")) {
			editor.remove("sleeptime");
		}
		int attemptCount = preferences.getInt("attempt_number", 0);
		// The incremented count is written before the lookup below, so a failed lookup still uses
		// up an attempt.
		editor.putInt("attempt_number", attemptCount + 1);
		editor.apply();
		// The index is the count before the increment, so the first call returns 1 minute.
		if (attemptCount < minuteArray.length) {
			return minuteArray[attemptCount];
		}
		return 0;
	}

	/**
	 * Reset the retry duration for the service with a
	 * successful upload complete
	 */
	public void resetRetryDuration(Context context) {
		Log.v(TAG,"With Successful Upload - Reset Retry Duration back");
		SharedPreferences preferences = context
				.getSharedPreferences("ServicePrefs",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (preferences.contains("sleeptime")) {
			editor.remove("sleeptime");
		}
		// Setting the count to 0 makes any pending retry firing a no-op (see the attemptCount
		// check).
		editor.putInt("attempt_number", 0);
		editor.apply();
		/**
		 * With Succesful upload Cancel Retry Timer
		 */
		cancelRetryTimer();

	}
	
	/**
	 * Method to cancel an already running timer
	 */
	public void cancelRetryTimer()
	{
		if(mRetryTimer!=null)
		{
			mRetryTimer.cancel();
		}
	}
}
