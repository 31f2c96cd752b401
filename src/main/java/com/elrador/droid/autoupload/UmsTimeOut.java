/*
 * Timer task that wakes UploadService with the WAKE_FROM_SLEEP action when it runs; setContext
 * must be called before the timer fires.
 */
package com.elrador.droid.autoupload;

import android.content.Context;
import android.content.Intent;

import com.elrador.droid.services.UploadService;

import java.util.TimerTask;

public class UmsTimeOut extends TimerTask  {

	
	private  static UmsTimeOut timerTask;
	public final static String TAG = UmsTimeOut.class.getSimpleName();
	private Context mContext;
	
	private UmsTimeOut(){}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	/**
	 * Each call creates a new task, because a TimerTask can be scheduled only once; the static
	 * field keeps only the latest one.
	 */
	public static UmsTimeOut getInstance(){
		
		timerTask = new UmsTimeOut();
		return timerTask;
	}
	

	@Override
	public void run() {
		

		Intent i = new Intent("com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP",null, 
				mContext,UploadService.class);
		mContext.startService(i);
		
		
	}

}
