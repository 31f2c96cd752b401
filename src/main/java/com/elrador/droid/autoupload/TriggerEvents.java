/*
 * Base set of event handlers for the auto-upload flow. Subclasses must supply the data-saver,
 * settings, UMS, SD card and Wi-Fi handlers, while the rest default to doing nothing, logging, or
 * a fixed reaction. Each fixed reaction either posts a notification through
 * NotifyUserActionRequired and moves the shared FSMContext to a new state, or wakes UploadService.
 * The only instance field is the count task started for an offline host, which shutdown cancels
 * before switching to TerminateState.
 */
package com.elrador.droid.autoupload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrador.droid.R;
import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.autoupload.fsm.IdleState;
import com.elrador.droid.autoupload.fsm.TerminateState;
import com.elrador.droid.autoupload.fsm.UploadFailedState;
import com.elrador.droid.services.UploadService;

public abstract class TriggerEvents {

	 private static final String TAG = TriggerEvents.class.getSimpleName();


	 /**
	  * Set by onHandleHostOffline and replaced on each call, so shutdown cancels only the most
	  * recent task.
	  */
	 private BackGroundQueryTasks mCountQueryThread;


	 public abstract void onHandleDatasaverChange(boolean enabled);

	 public void onHandleShutDown(){
		 // Null until onHandleHostOffline has run, hence the check.
		 if (mCountQueryThread != null)
			 mCountQueryThread.cancel(true);
		 FSMContext.getInstance().getState().switchState(new TerminateState());
	 }
	 

	  public void onHandleServerStatus(boolean status){
		  
		  
	  }
	  

	  public  void onHandleStartIntent(Context context){
		     
		  
		  Log.w(TAG,"Setting Context");
	      // The application context outlives the caller's context; observers are registered only
	      // after it is stored.
	      FSMContext.getInstance().setAppContext(context.getApplicationContext());
		  FSMContext.getInstance().registerObservers();
	  }
	  
	public abstract void onHandleSettingsChange();

	public  abstract void onHandleUmsChanges(boolean enabled);
	
	public void onHandleCountQueryComplete(Intent i){
		
	}
	
	public void onHandlePauseRequest(){
		
		Log.w(TAG,"on handle pause- nothing doing");
	}
	
	public void onHandleCancelIntent(){
		   Log.w(TAG,"On Handle cancel - nothing doing");

	}
	
	public void onHandleConfigIntent(boolean status){
		Log.w(TAG,"On handle config - nothing doing");

	}
	
	public void onHandleWakeIntent(){
		Log.w(TAG,"Onhandle wake intent - nothing doing");
	}

	 public abstract void onHandleSDCardMountUnMount(boolean status);

	public  abstract void onHandleWifiChange(boolean wifi);

	public  void onHandleHostOffline(){
		Log.w(TAG,"Host Offline");
		
		// As host is offline the idle state notification has to change
		 final Context context = FSMContext.getInstance().getApplicationContext();

		 // The callback gets the number of waiting items, puts that count into the header and the
		 // host-offline recommendation into the description, then switches the state to
		 // UploadFailedState.
		 BackGroundQueryTasks.WaitingItemsCallBack callback = new BackGroundQueryTasks.WaitingItemsCallBack(){
			
			 
			 @Override 
			 public void onQueryComplete(int items){
				 //If there are any items waiting, the items waiting recommendation is replaced by host offline recommendation
				 new NotifyUserActionRequired(context).notificationStatus(
						 context.getResources()
						 .getString(R.string.items_waiting_desc,items),
						 context.getResources().
						 getString(R.string.host_offline_rec_desc),
						 2);
				 
				FSMContext.getInstance().getState().switchState(new UploadFailedState());
				 
			 }
		 }; 
		
		
		// Kept in the field so that onHandleShutDown can cancel the query.
		mCountQueryThread =new BackGroundQueryTasks(context,callback,true);
		mCountQueryThread.execute(3);
		 
		  
	  }
	  
	  public void onHandleSelectHost(){
		 
	  Log.w(TAG,  "Multiple host selection dilemma");
	   //Stay in Idle state but user has to take action to select a host. This notification is VERY important and alert type
		 final Context context = FSMContext.getInstance().getApplicationContext();
		 // Posts the multiple-hosts notification, then resets the machine to a new IdleState built
		 // with the application context.
		 new NotifyUserActionRequired(context).notificationStatus(context.getResources()
				 .getString(R.string.multiple_hosts_header), context.getResources().getString(R.string.multiple_hosts_desc),
				 5);
		 
		 FSMContext.getInstance().getState().switchState(new IdleState(context));
		
	  }

		public void onHandleMediaStoreChanges() {
			
		}

	public void onHandleMediaScanChange(boolean scan){
		Log.w(TAG,"onhandle - nothing doing"); 
	}
	

	public void onHandleZumoServiceConnected(){
		
	}
	 
	 public void onHandleZumoServiceDisConnected(){
		 
	 }
	 
	 public void onHandleUpdateHostSoftware(){
		 
		  Log.w(TAG,  "On handler -Software update required");
		  
		   //Stay in Idle state but user has to update the host software.
			 final Context context = FSMContext.getInstance().getApplicationContext();
			 // Same pattern as onHandleSelectHost, using the version-mismatch strings and passing
			 // 4 instead of 5.
			 new NotifyUserActionRequired(context).notificationStatus(context.getResources()
					 .getString(R.string.host_version_mismatch_header), 
					 context.getResources().getString(R.string.host_version_mismatch_desc),
					 4);
			 
			 
			FSMContext.getInstance().getState().switchState(new IdleState(context));
		 
	 }
	 
	 public void onHandleUnRegisterReceiver(){
		 
	 }
	 
	 public void onHandleCheckServerConditions(){
		 
	 }
	 
	 public void onHandleChargingStatusChange(boolean status){
		  Log.w(TAG,"On handle charging - nothing doing");

	 
	 }
	 
	 
	 public void onHandleScanInsertionComplete(){
	 }
	 
	 public void onHandleUploadListReady(Intent i){
		 
	 }
	 
	 public void onHandleUploadComplete(){
		
	 }
	 
	 public void onHandleUploadFailed(){
		 
	 }
	 
	public void onHandleUploadProgress(Intent intent){
		 
	 }
	 
	 public void onHandleErrorInState(){
		
	 }
	 
	 public void onHandleServiceStatusChanged(boolean disabled){
		 
	 }

	 public void onHandleUploadListUpdate(Intent i){
		 // Ignores the contents of i and wakes UploadService with WAKE_FROM_SLEEP, the same action
		 // that UmsTimeOut sends.
		 Context context = FSMContext.getInstance().getApplicationContext();
		 Intent s = new Intent("com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP", null, context,UploadService.class);
		 context.startService(s);
	 }
	

}
