/*
 * Routes auto-upload events to a shared state machine. Each intent's action string is matched
 * against a chain of names, and the matching event handler is called on whatever state FSMContext
 * currently holds, so that state object decides what the event means. Some events pass an extra
 * from the intent, and others pass a value read at handling time, such as Wi-Fi, charging or
 * storage state. onCreate hands the application context to FSMContext before any intent is
 * handled. A null intent, null action or unmatched action triggers no handler.
 */
package com.elrador.droid.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.elrador.droid.autoupload.AUPolicies;
import com.elrador.droid.autoupload.fsm.FSMContext;

public class UploadService extends IntentService {
    private static final String TAG = UploadService.class.getSimpleName();
    
    public UploadService() {
        // The name given to IntentService labels its worker thread.
        super("Auto Upload Service");
    }

    @Override
    public void onCreate() {
        Log.w(TAG, "Oncreate");
        super.onCreate();
        // The context is stored in the shared FSMContext before the first intent reaches
        // onHandleIntent.
        FSMContext.getInstance().setAppContext((getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "On destroy - destroying service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      
      if (intent != null) {
    	  // Reading getState here also requires FSMContext to already hold a state when the first
    	  // intent arrives.
    	  Log.w(TAG, "Current State is:" + FSMContext.getInstance().getState().toString());
    	  Log.w(TAG, "received intent is:" + intent.getAction());
    	  final String action = intent.getAction();
    	  if(action != null){
    			if(action.equals("com.elrador.droid.service.autoupload.START_AUTOUPLOAD_SERVICE")) {
    				// getState is read again for each dispatch, so a transition made while
    				// handling one intent decides which state receives the next one.
    				FSMContext.getInstance().getState().onHandleStartIntent(getApplicationContext());
    			}
    		  else if(action.equals("com.elrador.droid.service.autoupload.COUNT_QUERY_COMPLETE")) {
    			  FSMContext.getInstance().getState().onHandleCountQueryComplete(intent);
    		  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.CONFIGURATION")) {
    			  // The "existing" extra defaults to false when it is absent.
    			  FSMContext.getInstance().getState().onHandleConfigIntent(intent.getBooleanExtra("existing", false));
    		  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP")) {
    			  FSMContext.getInstance().getState().onHandleWakeIntent();
    		  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.SCAN_INSERTION_COMPLETE")) {
    			  FSMContext.getInstance().getState().onHandleScanInsertionComplete();
    		  }
	    	  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_LIST_READY")) {
	    		  FSMContext.getInstance().getState().onHandleUploadListReady(intent);
	    	  }
    		 else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_LIST_UPDATE")) {
	    		  FSMContext.getInstance().getState().onHandleUploadListUpdate(intent);
	    	 }
    		  else if(action.equals("com.elrador.droid.service.autoupload.ZUMO_SERVICE_CONNECTED")) {
	    		  FSMContext.getInstance().getState().onHandleZumoServiceConnected();
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_ZUMO_SERVICE_DISCONNECTED")) {
	    		  FSMContext.getInstance().getState().onHandleZumoServiceDisConnected();
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD")) {
    			  // UPLOAD reuses the configuration handler with existing set to false.
    			  FSMContext.getInstance().getState().onHandleConfigIntent(false);
    		  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_PROGRESS_DATA")) {
	    		  FSMContext.getInstance().getState().onHandleUploadProgress(intent);
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_COMPLETE")) {
	    		  FSMContext.getInstance().getState().onHandleUploadComplete();
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_FAILED")) {
	    		  FSMContext.getInstance().getState().onHandleUploadFailed();
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.HOST_OFFLINE")) {
	    		  FSMContext.getInstance().getState().onHandleHostOffline();
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.PAUSE")) {
	    		  FSMContext.getInstance().getState().onHandlePauseRequest();
	    	  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.WIFI_CHANGE")) {
    			  // The Wi-Fi flag is read from AUPolicies at handling time, not taken from the
    			  // intent.
    			  FSMContext.getInstance().getState().onHandleWifiChange(AUPolicies.isWifiConnected());
    		  }
    		  else if(action.equals("com.elrador.droid.service.autoupload.DATA_SAVER")) {
	    		  // Always passes false; no value is read from the intent for this action.
	    		  FSMContext.getInstance().getState().onHandleDatasaverChange(false);
	    	  }
			  else if(action.equals("com.elrador.droid.service.autoupload.SDCARD_CHANGE")) {
				  // A missing "mounted" extra counts as mounted.
				  FSMContext.getInstance().getState().onHandleSDCardMountUnMount(intent.getBooleanExtra("mounted", true));
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.SETTINGS_CHANGE")) {
	    		  FSMContext.getInstance().getState().onHandleSettingsChange();
	    	  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UMS_CHANGE")) {
	    		  // Passes true whenever external storage is not in the MEDIA_MOUNTED state, as
	    		  // computed by isUSBmode.
	    		  FSMContext.getInstance().getState().onHandleUmsChanges(isUSBmode());
	    	  }
			  else if(action.equals("com.elrador.droid.service.autoupload.CHARGING_STATUS")) {
				  // The charging flag is read from AUPolicies at handling time.
				  FSMContext.getInstance().getState().onHandleChargingStatusChange(AUPolicies.isCharging());
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.SERVER_STATUS")) {
				  // A missing "serverstatus" extra counts as false.
				  FSMContext.getInstance().getState().onHandleServerStatus(intent.getBooleanExtra("serverstatus", false));
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.MEDIA_SCAN")) {
				  // Always passes true, whatever the intent carries.
				  FSMContext.getInstance().getState().onHandleMediaScanChange(true);
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.MEDIASTORE_CHANGE")) {
				  FSMContext.getInstance().getState().onHandleMediaStoreChanges();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.HOST_OFFLINE")) {
				  FSMContext.getInstance().getState().onHandleHostOffline();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.SELECT_HOST")) {
				  FSMContext.getInstance().getState().onHandleSelectHost();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UPDATE_HOST_SOFTWARE")) {
				  FSMContext.getInstance().getState().onHandleUpdateHostSoftware();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.HOST_OFFLINE")) {
				  FSMContext.getInstance().getState().onHandleHostOffline();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.PAUSE_FROZEN")) {
				  // PAUSE_FROZEN is handled the same way as PAUSE.
				  FSMContext.getInstance().getState().onHandlePauseRequest();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_ERROR")) {
				  FSMContext.getInstance().getState().onHandleErrorInState();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_CANCEL")) {
				  FSMContext.getInstance().getState().onHandleCancelIntent();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.TERMINATE")) {
				  FSMContext.getInstance().getState().onHandleShutDown();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_ZUMO_SERVICE_STATUS_CHANGE")) {
				  // A missing status extra counts as false.
				  FSMContext.getInstance().getState().onHandleServiceStatusChanged(intent.getBooleanExtra ("com.motorola.motocast.status.serviceStarted", false));
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_UNREGISTER_RECEIVER")) {
				  FSMContext.getInstance().getState().onHandleUnRegisterReceiver();
			  }
			  else if(action.equals("com.elrador.droid.service.autoupload.UPLOAD_CHECK_SERVER_STATUS")) {
				  FSMContext.getInstance().getState().onHandleCheckServerConditions();
			  }
		  }
      }
    }

    /**
     * Returns false only when external storage reports MEDIA_MOUNTED. Every other state, including
     * a read-only mount, returns true and logs a warning.
     */
    public boolean isUSBmode(){
    	String state = Environment.getExternalStorageState();
    	boolean ums_enabled = true;
      	if (Environment.MEDIA_MOUNTED.equals(state)) {
      		// We can read and write the media
      		ums_enabled = false;
      	} 
      	else {
      		// Any other state means the media can't be accessed
      		Log.w(TAG, "Media Unmounted - Can't Access");
      	}
      	
      return ums_enabled;
    }
  

}
