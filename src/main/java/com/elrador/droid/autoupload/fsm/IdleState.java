package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.util.Log;

import com.elrador.droid.autoupload.AUPolicies;
import com.elrador.droid.autoupload.BackGroundQueryTasks;

/**
 * Resting state. Events that may need uploading move to QueryingState(2).
 */
public class IdleState extends AuState{
	private static final String TAG=IdleState.class.getSimpleName();
	private Context mContext;
	
	public IdleState()
	{
		
	}
	/**
	 * Overridden method from AuState
	 * As soon as started - the working flag is set to True
	 * Immediately is set to False
	 */
	@Override
	public void onStart()
	{
		// The working flag is cleared straight away, so the idle state never reports itself as
		// working.
		isWorking=true;
		onStop();
	}
	
	public IdleState(Context context){
		// Handlers that use mContext overwrite it with the application context first.
		mContext=context;
	}
	
	@Override
	public void switchState(AuState newState) {
		Log.w(TAG,"Inside switch state-Switching to:"+newState.toString());
		onStop();
		FSMContext.getInstance().setState(newState);
		FSMContext.getInstance().getState().onStart();

	}
	/**
	 * Method called on wake intent
	 * Switches to the querying state
	 */
	@Override
	public void onHandleWakeIntent() {
		Log.w(TAG,"Handling wake intent - Switching to Querying state - Scan insert new content");
		switchState(new QueryingState(2));
	}
	@Override
	public void onHandleConfigIntent(boolean uploadExisting) {
		mContext=FSMContext.getInstance().getApplicationContext();
		// The timestamp is moved before the switch, so the query that follows sees the new
		// position.
		if(uploadExisting)
		{
			BackGroundQueryTasks.movetimeStampToTop(mContext);
		}
		else
		{
			BackGroundQueryTasks.moveTimeStampToBottom(mContext);
			
		}
		switchState(new QueryingState(2));
	}

	@Override
	public void onHandleSettingsChange() {
		Log.w(TAG,"Idle state onSettingsChange");
		switchState(new QueryingState(2));

	}



	@Override
	public void onHandleWifiChange(boolean state) {
		Log.w(TAG,"Idle state onSettingsChange");
		mContext=FSMContext.getInstance().getApplicationContext();
		/**
		 * Morph to queryState only if wifi is connected
		 */
		if(state)
		{
			AUPolicies policy = new AUPolicies(mContext);
			/**
			 * Based on Wifi restrictions query
			 */
			int restrictions = policy.getWifiRestriction();
			// Only restriction values 1 and 2 start a query. Any other value, or a disconnect,
			// stays idle.
			if(restrictions==1 || restrictions==2)
			{
				switchState(new QueryingState(2));
			}
		}
	}
	
  
	@Override
	public void onHandleDatasaverChange(boolean state) {
		
	}


	
	@Override
	public void onHandleSDCardMountUnMount(boolean state) {
	}


	@Override
	public void onHandleUmsChanges(boolean onchange) {
	}
	
	@Override
	public void onHandleChargingStatusChange(boolean onchange) {
		Log.v(TAG,"On charging status change");
		AUPolicies policy= new AUPolicies(FSMContext.getInstance().getApplicationContext());
		/* If charging is connected and charging is required switch to querying state */
		if(onchange && policy.isChargingRequired())
		{
			switchState(new QueryingState(2));
		}
	}
	@Override
	public void onHandleServerStatus(boolean onchange){
		Log.w(TAG,"Server is online ? :"+onchange);
		// An offline report is ignored.
		if(onchange)
		{
		switchState(new QueryingState(2));
		}
	}

	@Override
	public void onHandleShutDown()
	{
		switchState(new TerminateState());
	}	


}
