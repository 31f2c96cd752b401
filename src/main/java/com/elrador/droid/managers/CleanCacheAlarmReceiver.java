/*
 * Turns any received broadcast into a cache-clean request by starting ZumoService; the broadcast's
 * own context and intent are not read.
 */
package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.ZumoService;

public class CleanCacheAlarmReceiver extends BroadcastReceiver {
	protected static final String TAG = CleanCacheAlarmReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent cacheManagementIntent = new Intent(ZumoDroid.getInstance().getApplicationContext() , ZumoService.class);
		// Key and value are the same action string; the service is started through the application
		// context.
		cacheManagementIntent.putExtra("com.elrador.droid.action.ACTION_CLEAN_CACHE", "com.elrador.droid.action.ACTION_CLEAN_CACHE");
		ZumoDroid.getInstance().getApplicationContext().startService(cacheManagementIntent);
	}

}
