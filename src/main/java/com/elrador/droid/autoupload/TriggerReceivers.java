/*
 * Broadcast receiver that turns Wi-Fi state, battery or power-connected, and host online-status
 * broadcasts into calls on the FSMContext singleton. onReceive saves the context and intent in
 * fields and starts an AsyncTask. That task reads the auto_upload preference off the main thread
 * and, only when it is true, routes the action to the matching FSMContext handler.
 */
package com.elrador.droid.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.autoupload.fsm.FSMContext;

public class TriggerReceivers extends BroadcastReceiver {

	public static final String TAG = TriggerReceivers.class.getSimpleName();

	private Context mContext;
	private Intent mIntent;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.w(TAG, "Trigger Receiver got Action "
				+ intent.getAction().toString());
		mContext = context;
		mIntent = intent;
     
		new TriggerAUOnEnabled().execute(0);

	}

	private boolean isEnabled() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(ZumoDroid.getInstance());
		// Defaults to false, so nothing is routed until the preference has been set to true.
		return sharedPrefs.getBoolean("auto_upload", false);

	}

	private class TriggerAUOnEnabled extends AsyncTask<Integer, String, String> {

		@Override
		protected String doInBackground(Integer... params) {

			if (isEnabled()) {
				// Each action is tested on its own, but an intent carries a single action, so at
				// most one handler runs and unknown actions do nothing.
				if ("android.net.wifi.STATE_CHANGE".equals(mIntent.getAction())) {
					Log.w(TAG,
							"Network State Change Observed - Calling Wifi change to determine next step");
					FSMContext.getInstance().onHandleNetworkStateChange(
							mContext, mIntent);
				}
				if ("android.intent.action.BATTERY_CHANGED".equals(mIntent.getAction())
						|| "android.intent.action.ACTION_POWER_CONNECTED".equals(mIntent
								.getAction())) {

					Log.w(TAG,
							"Charging Status Change - Calling Charging restrictions to determine next step");
					FSMContext.getInstance().onHandleChargingStatusChange(
							mContext, mIntent);

				}
				if ("com.motorola.motocast.status.ONLINE_STATUS_CHANGED".equals(mIntent.getAction())) {

					Log.w(TAG,
							"Host Online Status Changed - Calling Online change status to determine next step");
					FSMContext.getInstance().onHandleHostStatusChange(mContext,
							mIntent);

				}

			}
			return null;
		}
	}

}
