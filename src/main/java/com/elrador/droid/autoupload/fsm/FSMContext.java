package com.elrador.droid.autoupload.fsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.autoupload.AUPolicies;
import com.elrador.droid.autoupload.MediaContentObserver;
import com.elrador.droid.autoupload.NotifyUserActionRequired;
import com.elrador.droid.services.UploadService;

/**
 * Singleton class with an interface exposed to the rest of the program
 * All state changes occur here
 * Several event type are possible and all these events appropriate act out when the 
 * state machine has a certain state
 * Any transitions that cause the state to change would have to eventually route thse events 
 * to here 
 * The context will 'in general' be one for the whole service
 */
public class FSMContext {

	public static final String TAG = FSMContext.class.getSimpleName();
	private AuState mCurrentState = null;
	private Context appContext;
	/**
	 * The singleton is created when the class loads, so the null check in getInstance only matters
	 * if the field is ever cleared.
	 */
	private static FSMContext mInstance= new FSMContext();
	private MediaContentObserver mImageObserver;
	private MediaContentObserver mVideoObserver;
	private SharedPreferences mPreferences;
	/**
	 * Counts clientStarted calls minus clientStopped calls. It is only used for logging.
	 */
	private int wakeLockReferenceCounter=0;
	/**
	 * Last plugged state seen. It lets the plugged branch react only to an unplugged-to-plugged
	 * transition.
	 */
	private boolean mLastChargingStatus=false;
    /**
     * Blocks Instantiation
     */
	private FSMContext()
	{
		/**
		 * Set Idle state automatically
		 */
		mCurrentState= new IdleState(); 
		// The context is set here first, so later setAppContext calls only log, unless
		// ZumoDroid.getInstance() returned null.
		setAppContext(ZumoDroid.getInstance());
	}
	/**
	 * switch the state
	 * @param newState
	 */
	public void switchState(AuState newState)
	{
		// The old state's switchState stops itself, installs newState and starts it. The
		// assignment after it keeps the field correct even for a state that does not call
		// setState.
		mCurrentState.switchState(newState);
		mCurrentState= newState;
	}
	/**
	 * Get the current state
	 * @return AuState - Returns current state
	 */
	public AuState getState()
	{
		// If setState(null) was called, a fresh IdleState is put back here, so callers never get
		// null.
		if(mCurrentState==null)
		{
			mCurrentState= new IdleState();
		}
		return mCurrentState;
	}
	/**
	 * Set the current state
	 * @param newState
	 */
	public void setState(AuState newState)
	{
		mCurrentState=newState;
	}
	/**
	 * The string rep of state 
	 */
	@Override
	public String toString()
	{
		return mCurrentState.toString();
	}
	/**
	 * Retrun the instance of the singleton
	 */
	public static FSMContext getInstance()
	{
		if(mInstance==null)
		{  
			mInstance = new FSMContext();		
		}
        return mInstance;
		
	}
	/*
	 * Set App Context for Session
	 */
	public synchronized void setAppContext(Context context){
		// The first non-null context wins and later ones are ignored.
		if(appContext==null)
		{
			appContext = context ;
		}
		else
		{
			Log.w(TAG,"App context set already");
		}
	}
	/**
	 * Method to get zumo service connection 
	 * @return
	 */
	public ZumoServiceConnection getServiceConnection() {
		return ZumoServiceConnection.getInstance();
	}
	/**
	 * Wrapper to increment wake lock count for zumo service
	 * @throws RemoteException
	 */
	public synchronized void clientStarted() throws RemoteException{
		// The count changes even if the remote call below then throws RemoteException.
		wakeLockReferenceCounter++;
		Log.w(TAG,"Acquired count:"+ wakeLockReferenceCounter);
		getServiceConnection().getZumoService().clientStarted("Auto Upload FSM-Context");
	}
	/**
	 * Wrapper to decrement wake lock count for zumo service
	 * @throws RemoteException
	 */
	public synchronized void clientStopped() throws RemoteException{
		// The count changes even if the remote call below then throws RemoteException.
		wakeLockReferenceCounter--;
		Log.w(TAG,"Acquired count:"+ wakeLockReferenceCounter);
		getServiceConnection().getZumoService().clientStopped("Auto Upload FSM-Context");
	}
	/**
	 * Return the application context 
	 * @return
	 */
	public Context getApplicationContext(){
		return appContext;
	}
	/**
	 * Returns the last observed charging status
	 * @return
	 */
	public boolean getLastChargingStatus(){
		return mLastChargingStatus;
	}
    /**
     * This method will register the content observers and the preference listener
     * The corresponding un-registration method is unregisterObservers
    */
    public void registerObservers()
    { 
	// Calling this twice creates and registers a second pair of observers. The fields then point
	// only at the newest pair.
	mImageObserver= new MediaContentObserver(getApplicationContext());
	mVideoObserver=new MediaContentObserver(getApplicationContext());
	// Passing true for notifyForDescendants also reports changes to individual items under the
	// collection URI.
	getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true , mImageObserver);
	getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true , mVideoObserver);
	mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	// The listener is held only weakly by SharedPreferences, so it lives in a field of the
	// singleton to stay registered.
	mPreferences.registerOnSharedPreferenceChangeListener(listener);

	Log.w(TAG,"Registered Observers");
    }
    
    /** 
     * Un-registers the content observers from the resolver
     */
    public void unregisterObservers()
    {
	// If registerObservers never ran, the fields are null. The exception is printed and swallowed,
	// so the log line below always runs.
	try{
		getApplicationContext().getContentResolver().unregisterContentObserver(mImageObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(mVideoObserver);
		mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
	catch(Exception e){
	  e.printStackTrace();
	}
	Log.w(TAG,"UnRegistered Observers");
    }
   /**
    * This receiver only logs.
    */
   private BroadcastReceiver mDataSaverChangedReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.w(TAG,"Datsaver settings changed");
        }
    };
  /**
   * Un-registers the receivers for Datasaver
   */
    public void unregisterReceivers()
    {
	try{
		// Unregistering a receiver that is not registered throws, which is caught here.
		getApplicationContext().unregisterReceiver(mDataSaverChangedReceiver);
	}
	catch(Exception e){
	  e.printStackTrace();
	}
	Log.w(TAG,"UnRegistered Receivers");
    }
    
    
    /** Shared Preference Change Listener **/
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    Log.w(TAG, "Shared Preference Change occured on"+ key);
	    // Only these three keys restart the service with SETTINGS_CHANGE. Other keys are only
	    // logged.
	    if(key.equals("upload_while_charging") || 
	    key.equals("upload_wifi_only") ||
	    key.equals("auto_upload_delay"))
	    {
		       FSMContext.getInstance().getApplicationContext().startService(new Intent("com.elrador.droid.service.autoupload.SETTINGS_CHANGE",null, FSMContext.this.getApplicationContext(), UploadService.class));
	    }
	}
    };
    /**
     * Handles network Connectivity change.
     * This routine will always be called when the status
     * of any active network
     * has changed.
     * @param context
     * @param intent
     */
    public void onHandleNetworkStateChange(Context context, Intent intent)
    {
	Log.w(TAG, "Connection Changed");
	AUPolicies policy = new AUPolicies(context);
	ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	/* Fetch all the network info - though we are interested only for WIFI */
	NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
	if(networkInfo!=null){
	    for(NetworkInfo info : networkInfo)
	    {
		// The match is on the type name. Every WIFI entry in the list can start the service, so
		// several entries can send several intents.
		if(info.getTypeName().contains("WIFI"))
		{
		    if(info.isConnected())
		    {
			Log.w(TAG,"Wifi Connected");
			/* Clear Any Notification for the new wifi state and start the service with a WIFI change Action */
			NotifyUserActionRequired.clearNotiFication(context);
			// The pending notification is cleared before the service is woken for the new Wi-Fi
			// state.
			getApplicationContext().startService( new Intent("com.elrador.droid.service.autoupload.WIFI_CHANGE", null, getApplicationContext(), UploadService.class));
		    }
		    /* If WIFI is disconnected */
		    else
		    {
			Log.w(TAG,"Wifi is Disconnected");
			/* 
			 * Unless the wifi restriction is 2,
			 * Start the sevice with a specific WIFI change Action
			*/
			
			if(policy.getWifiRestriction()!=2)
			{
				// With restriction 2, a disconnect is not forwarded to the service.
				getApplicationContext().startService( new Intent("com.elrador.droid.service.autoupload.WIFI_CHANGE", null, getApplicationContext(), UploadService.class));
			}
			 
		    }
		}
	    }
	}

    }
    /**
     * Tracks the charging status and restarts the service
     * with a charging status action when charging is a precondition
     * @param context
     * @param intent
     */
    public void onHandleChargingStatusChange(Context context, Intent intent)
    {
	 Log.w(TAG,"Charging Status Changed");
	  AUPolicies policy = new AUPolicies(context);
	  // A missing extra defaults to 0 and is treated as unplugged.
	  int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	  /*
	   * plugged != 0 means charging is connected
	   */
	  if(plugged!=0)
	  { 
	      /*
	       * If it was not charging move to charging and start service
	       * else drop it
	      */
	    if(!mLastChargingStatus)
	    {
		// Repeated plugged broadcasts are ignored until an unplugged one resets this flag.
		mLastChargingStatus=true;
		/* 
		 * Restart service with charging connected- only if
		 * charging is a precondition
		*/
		if(policy.isChargingRequired()){
		    /* If Charging is connected - will just attempt to delete notification */
		    NotifyUserActionRequired.clearNotiFication(context);
		    getApplicationContext().startService(new Intent("com.elrador.droid.service.autoupload.CHARGING_STATUS", null, getApplicationContext(), UploadService.class));
		}
	    }
	  }
	  else
	  {
		Log.v(TAG,"Not Charging - Charging Condition Required- Will pause uploads");
	      // Unlike the plugged branch, every unplugged broadcast restarts the service when
	      // charging is required.
	      if(mLastChargingStatus)
	      {
		    mLastChargingStatus=false;
	      }
	      /*
	       * Restart Service for charging status if
	       * upload while charging is set
	       */
	      if(policy.isChargingRequired())
	      {
		  getApplicationContext().startService(new Intent("com.elrador.droid.service.autoupload.CHARGING_STATUS", null, getApplicationContext(), UploadService.class));
	      }
	  }
    }
    public void onHandleHostStatusChange(Context context, Intent intent)
    {
	Log.w(TAG,"Host online status received");
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	if(intent!=null)
	{
	    String serverId = intent.getStringExtra("com.elrador.local.server.serverId");
	    // Only the server chosen as auto_upload_location counts. A null or different serverId is
	    // ignored.
	    if(serverId!=null && serverId.equals(preferences.getString("auto_upload_location", null)))
	    {
		boolean serverStatus = intent.getBooleanExtra("com.elrador.local.server.serverStatus",false);
		// Offline status is ignored here. Only a server coming online wakes the service.
		if(serverStatus)
		{
		    	Log.w(TAG,"Server came online: - retryring");
		    	NotifyUserActionRequired.clearNotiFication(context);
		    	getInstance().getApplicationContext().startService(new Intent("com.elrador.droid.service.autoupload.SERVER_STATUS",null, getApplicationContext(), UploadService.class).putExtra("serverstatus", true));
		}
	    }
	}
	else
	{
	    Log.e(TAG,"Online status received intent is null - return");
	}
    }
    /**
     * Handles media mount / unmount changes by starting the service
     * with an SD card change action
     * @param context
     * @param intent
     */
    public void onHandleMediaStateChanges(Context context, Intent intent)
    {
	Log.w(TAG,"Media State change received:"+intent.getAction());
	// Any action other than MEDIA_MOUNTED is treated as an unmount.
	if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
	{
	    Log.w(TAG,"Media Mounted");
	    getApplicationContext().startService(new Intent("com.elrador.droid.service.autoupload.SDCARD_CHANGE", null, getApplicationContext(), UploadService.class).putExtra("mounted",true));
	}
	else
	{
	    Log.w(TAG,"Media Unmounted");
	    getApplicationContext().startService(new Intent("com.elrador.droid.service.autoupload.SDCARD_CHANGE", null, getApplicationContext(), UploadService.class).putExtra("mounted",false));
	}
    }
    /**
     * On a media scan of a file, wakes the upload service
     * @param context
     * @param intent
     */
     public void onHandleMediaScanFile(Context context, Intent intent)
     {
	    // The service is started through the context passed in, but the intent is built with the
	    // application context.
	    context.startService(new Intent("com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP", null, getApplicationContext(), UploadService.class));
     }
     /**
      * Proxy API for querying the existing count
      * @param context
      * @param callback
      */
     public void queryExistingCount(Context context, QueryCallBack callback){
	// This has no effect once a context is set. The service starts before the switch, and
	// CountWaitState.onStart launches the count query.
	setAppContext(context);
	/* Start the upload sevice */
	context.startService(new Intent("com.elrador.droid.service.autoupload.START_AUTOUPLOAD_SERVICE", null, context,UploadService.class));
	/* Switch State to Count wait state */
	 FSMContext.getInstance().switchState(new CountWaitState(context,callback));
     }
     /**
      * 
      * The return call back to app when the count is queried in the background 
      */
     public interface QueryCallBack{
	void onQueryComplete(int newCount, int existingCount);
     };

}
