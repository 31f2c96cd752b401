package com.elrador.droid.autoupload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The AUPolicies class manages user specified constraints for file uploads
 * and verifies the state of the device at different points of the upload process
 *  * This class checks
 * following conditions on android device: <br>
 * 1) There are uploads taken after the upload date stored in the preferences <br>
 * 2) User has set the upload through Wifi option on <br>
 * 3) User has battery charging constraint on and device is being charged currently,
 * otherwise upload will not be started  <br>
 */
public class AUPolicies {
    private static final String TAG = AUPolicies.class.getSimpleName();
    /**
     * Shared by every instance and by the static checks, so the most recently built AUPolicies
     * supplies the context, and isWifiConnected and isCharging need at least one instance to have
     * been constructed first.
     */
    private static Context mContext = null;
    private SharedPreferences mPreferences;

    public AUPolicies(Context mContext) {
        AUPolicies.mContext = mContext;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Verifies if there are uploads of the given media type taken after the
     * upload date stored in the preferences.
     * If no upload date is stored, all uploads of that type are considered.
    */
    public boolean canUploadBegin(MediaType mediaType) {
        DatabaseHelper dBHelper = DatabaseHelper.getInstance();
        Cursor c = null;
        try {
            // With no stored date the -1 default makes the filter DATE_TAKEN > -1, which matches
            // every upload of this MIME type.
            long uploadDate = mContext.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE)
                    .getLong(mediaType.getPrefKey(), -1);
            c = dBHelper.query("Uploads",
                    null,
                    "DATE_TAKEN > ? AND MIME_TYPE= ?",
                    new String[] {Long.toString(uploadDate), mediaType.getMimeType()},
                    null);
            // A null cursor and an empty result both mean there is nothing to upload.
            if (c == null || c.getCount() <= 0)
                return false;
            else {
                Log.v(TAG, "upload can begin-method check" );
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "SQLException -upload cannot begin" );
            return false;
        }
        finally {
            if(dBHelper!=null){
                dBHelper.close();
            }
            if(c!=null){
                c.close();
            }

        }
    }


    /**
     * Checks if Wifi connectivity is on
     */
    public static boolean isWifiConnected() {
		ConnectivityManager connection_Manager = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] info = connection_Manager.getAllNetworkInfo();
		boolean connected = false;
		if (info != null) {
			for (NetworkInfo anInfo : info) {
				// Type names are compared case-insensitively, and any one connected Wifi network
				// makes the result true.
				if (anInfo.getTypeName().equalsIgnoreCase("WIFI")
						&& anInfo.isConnected()) {
					connected = true;
                    Log.v("Wifi is", "true");
				}
			}
		}
		return connected;
    }
    /**
     * Checks if the android device is in charging mode
     */
	public static boolean isCharging() {
		 // A null receiver registers nothing and just returns the last sticky battery broadcast,
		 // so there is nothing to unregister.
		 Intent intent = mContext
                 .getApplicationContext()
                 .registerReceiver(null,
                 new IntentFilter("android.intent.action.BATTERY_CHANGED"));
         // A value of 0 means unplugged, and any other plug type counts as charging.
         return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)!=0;
    }

    /**
     * Checks the user preferences for Wifi and Charging against the current device state.
     */
    public boolean startConditionOK() {
        boolean wifiConstraint_on_Wifi;
        boolean wifiConstraint_on_Mobile;
        boolean chargingOnAnyNetwork;
        boolean chargingOnWifiOnly;
        boolean conditionState;

        // A restriction of 2 means any network is allowed, and 1 means Wifi only.
        wifiConstraint_on_Wifi = getWifiRestriction() == 2;
        wifiConstraint_on_Mobile = getWifiRestriction() == 1;

        boolean chargingRequired = mPreferences.getBoolean("upload_while_charging", false);
        chargingOnAnyNetwork = (chargingRequired) && wifiConstraint_on_Wifi;
        chargingOnWifiOnly = (chargingRequired) && wifiConstraint_on_Mobile;

        // With charging required, any network needs only charging and Wifi-only needs charging
        // plus Wifi. Without it, only Wifi-only with no Wifi blocks the upload.
        if(chargingOnAnyNetwork){
            conditionState = isCharging();
        }
        else if(chargingOnWifiOnly){
            conditionState = isCharging() && isWifiConnected();
        }
        else{
            conditionState = !((getWifiRestriction() == 1) && !isWifiConnected());
        }
        return conditionState;
    }

    public boolean isImageUri(String uri) {
        // This is a case-sensitive substring match anywhere in the URI, so ".JPG" or ".jpeg"
        // return false.
        return uri.contains(".jpg");
    }


    public boolean isChargingRequired(){
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("upload_while_charging", false);
    }

    /**
     * Returns 1 if uploads are restricted to Wifi, otherwise 2.
     */
    public int getWifiRestriction(){
        int wifiConstraint;
        // An unset preference defaults to true, so Wifi-only (1) applies until the user changes
        // it.
        wifiConstraint = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("upload_wifi_only", true)?
                1: 2;
        return wifiConstraint;
    }
}
