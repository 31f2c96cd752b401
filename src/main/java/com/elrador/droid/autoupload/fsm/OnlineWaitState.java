/*
 * Waits up to thirty seconds for the upload host to report online, keeping one static Timer that
 * the static cancelTimer can stop from outside. If the timer fires first, it sends a HOST_OFFLINE
 * action to UploadService and drops one client reference through FSMContext.clientStopped. A
 * connected wifi also drops that reference and moves to a QueryServerState, while a server-online
 * report cancels the timer and moves to a querying state.
 */
package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.droid.services.UploadService;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineWaitState extends AuState{

	private Context mContext;
	public static final String TAG = OnlineWaitState.class.getSimpleName();
	/**
	 * Static, so each onStart overwrites the shared reference and cancelTimer acts only on the
	 * timer from the latest start.
	 */
	private static Timer waitTimer;
	public OnlineWaitState(String serverId) {
		mContext = FSMContext.getInstance().getApplicationContext();
	}
	/**
	 * Called when the state is switched to
	 * Starts the wait timer
	 */
	@Override
	public void onStart(){
		isWorking=true;
		waitThirtySecs();
	}
	/**
	 * Set up a timeout of thirty seconds
	 * after which the host is reported offline
	 */
	private void waitThirtySecs(){
		waitTimer= new Timer();
		waitTimer.schedule(new TimerTask() {
			@Override
			public void run(){
				// Runs on the Timer's own thread, so the offline report reaches the machine as a
				// new UploadService start rather than a direct state call.
				postTohandler("com.elrador.droid.service.autoupload.HOST_OFFLINE");
				try {
					FSMContext.getInstance().clientStopped();
				} catch (RemoteException e) {
					Log.e(TAG, "Host Offline- Client stopped exception");
					e.printStackTrace();
				}
			}
		}, 30*1000);
	}
	/**
	 * Utility method to Start Service with an intent action
	 * @param action
	 */
	private void postTohandler(String action){
		FSMContext.getInstance().getApplicationContext().startService(new Intent(action,null, mContext, UploadService.class));
	}

	@Override 
	public void switchState(AuState newState)
	{
		Log.w(TAG,"Inside Online wait state - switching to new state:"+newState.toString());
		onStop();
		FSMContext.getInstance().setState(newState);
		FSMContext.getInstance().getState().onStart();
	}

	@Override
	public void onHandleSettingsChange() {

	}

	@Override
	public void onHandleWifiChange(boolean state) {
		if(state)
		{
			if(waitTimer!=null)
			{
			waitTimer.cancel();
			}
			try {
				FSMContext.getInstance().clientStopped();
			} catch (RemoteException e) {
				Log.e(TAG, "Remote exception client stopped");
				e.printStackTrace();
			}
			switchState(new QueryServerState(FSMContext.getInstance().getApplicationContext()));
		}
	}

	@Override
	public void onHandleDatasaverChange(boolean state) {

	}

	@Override
	public void onHandleSDCardMountUnMount(boolean state) {

	}

	@Override
	public void onHandleServerStatus(boolean state) {
		Log.w(TAG,"Server is online ? :"+state);
		if(state)
		{
			cancelTimer();
			// Goes through the singleton's current state, which is this one while it is active, so
			// the usual stop, set, start order applies.
			FSMContext.getInstance().getState().switchState(new QueryingState(4));
			
		}
	}

	@Override
	public void onHandleUmsChanges(boolean onchange) {


	}

	@Override
	public void onHandleShutDown()
	{
		switchState(new TerminateState());
	}	
	
	public static void cancelTimer()
	{
		Log.w(TAG,"Cancelled wait Timer");
		if(waitTimer!=null)
		{
			waitTimer.cancel();
		}
	}

}
