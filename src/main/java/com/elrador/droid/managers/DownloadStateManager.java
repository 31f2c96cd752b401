/*
 * Answers whether downloads may start under the user's charging and Wi-Fi preferences. Nothing is
 * cached; every call re-reads the preferences and the live battery or network state.
 */
package com.elrador.droid.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.droid.ZumoDroid;

public class DownloadStateManager {

	public static final String TAG = DownloadStateManager.class.getSimpleName();
	private Context context;
	
	public DownloadStateManager(Context context){
		this.context = context;
	
	}



	public boolean isCharging(){
		boolean isCharging = false;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver just returns the current sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = ZumoDroid.getInstance().registerReceiver(null, ifilter);
		// EXTRA_PLUGGED is 0 on battery and nonzero for any power source, so any plugged source
		// counts as charging.
		isCharging = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		return isCharging;
	}
	
	public boolean isWifiConnected(){
		boolean isConnected = false;
		ConnectivityManager connectionManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] allNetworkInfo = connectionManager.getAllNetworkInfo();
		if(allNetworkInfo != null){
			// True if any Wi-Fi entry is connected; a null array counts as not connected.
			for (NetworkInfo networkInfo : allNetworkInfo) {
				if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())
					isConnected = true;
			}
		}
		return isConnected;
	}

	public boolean isChargingRestrictionActive(){
		boolean result = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("download_while_charging", false) && (!isCharging())) {
			Log.w(TAG, "Can't start because of charging restriction");
			result = true;
		}
		return result;
	}
	
	public boolean isWifiRestrictionActive(){
		boolean result = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to Wi-Fi only, so with no saved preference and no Wi-Fi this returns true;
		// download_while_charging instead defaults off.
		if (prefs.getBoolean("download_wifi_only", true) && (!isWifiConnected())) {
			Log.w(TAG, "Can't start because of wifi restriction");
			result = true;
		}else{
			result = false;
		}
		return result;
	}
}
