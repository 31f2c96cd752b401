/*
 * Extends ZumoDroid with its own configuration values and with sign-in handling. After
 * startListeningToSigninStatus registers the receiver, each sign-in broadcast either starts
 * listening to account changes (signed in) or does the following (signed out): stops that
 * listening, clears default preferences and relaunches ZumoMainActivity. Account listening is
 * attempted only when isBlurAvailable's reflective lookup and call succeed. When the account list
 * changes and no account of the reflectively read type remains, the main activity is relaunched.
 */
package com.elrador.droid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.TransferListActivity;
import com.elrador.droid.activities.ZumoMainActivity;
import com.elrador.droid.views.SettingPreference;

import java.lang.reflect.Field;

public class ZumoDroidStandalone extends ZumoDroid implements OnAccountsUpdateListener {

    private static String TAG = ZumoDroidStandalone.class.getSimpleName();

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int getMusicNotificationIcon() {
        return R.drawable.notification_icon;
    }

    @Override
    public boolean useServiceClassIntent() {
        return true;
    }

    @Override
    public boolean includeDownloadRootInListCalls() {
        return true;
    }

    @Override
    public String getClientUpdateString() {
        return "motocast_android";
    }

    @Override
    public int getProxyPort() {
        return 25637;
    }

    @Override
    public boolean shouldSendRemoteMediaStoreUpdate() {
        return false;
    }

    /**
     * Music, Photo and Video return true without consulting the parent; any other category falls
     * back to ZumoDroid, which returns true.
     */
    @Override
    public boolean syncMetadata(FileCategory cat) {
        boolean ret = true;
        switch (cat) {
        case Music:
        case Photo:
        case Video:
            break;
        default:
            ret = super.syncMetadata(cat);
        }
        return ret;
    }

    /**
     * Must be paired with stopListeningToSigninStatus. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so stop requires a prior
     * start.
     */
    public void startListeningToSigninStatus() {
    	Log.i(TAG, "Listening to signin status");
    	IntentFilter signinFilter = new IntentFilter(getSigninStatusChangedNotification());
        registerReceiver(statusReceiver, signinFilter);
    }

    public void stopListeningToSigninStatus() {
    	Log.i(TAG, "Stop listening to signin status");
        unregisterReceiver(statusReceiver);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra defaults to signed in, so only an explicit false
            // takes the sign-out path.
            boolean signedIn = intent.getBooleanExtra("com.motorola.motocast.status.signedIn", true);
            Log.i(TAG, "Signin status change received: " + signedIn);
            boolean isBlurAvailable = isBlurAvailable();
            if(!signedIn) {
                if(isBlurAvailable) {
                    stopListeningForBlurAccountUpdate();
                }
                // Preferences are cleared before the relaunch, so the relaunched main activity
                // already sees them cleared.
                SettingPreference.clearAllDefaultPreferences(context);
            	launchDashboard();
            }
            else {
                if(isBlurAvailable) {
                    startListeningForBlurAccountUpdate();
                }
            }
        }
    };

    /**
     * Returns true only if the whole reflective chain succeeds. Both classes must load and two
     * public static fields must be read. getAccountData must then be invoked with the content
     * resolver, one field as host and the other as credentials type. Any Throwable, including a
     * missing class or an error inside the invoked method, gives false. The Class object passed to
     * Field.get is ignored because the fields are static.
     */
    public boolean isBlurAvailable() {
    	boolean isBlurPresent = false;
    	try {
    		Class<?> blurClass =
    			Class.forName("com.motorola.blur.service.blur.accounts.AccountHelper");
    		Class<?> bsUtilsClass =
    			Class.forName("com.motorola.blur.service.blur.BSUtils");
    		Class[] method_params = new Class[] { ContentResolver.class, String.class, String.class } ;
    		Object creds_type_object = bsUtilsClass.getField("MOTOID_USER_CREDS_TYPE").get(bsUtilsClass);
    		String creds_type = (String)creds_type_object;
    		blurClass.getDeclaredMethod("getAccountData", method_params).invoke(null,
    			getContentResolver(),
    			bsUtilsClass.getField("MOTOID_SERVER_HOSTNAME").get(bsUtilsClass),
    			creds_type);
    		isBlurPresent = true;
    	}
    	catch(Throwable t) {
        	// do nothing here if exception happened
    	}
    	return isBlurPresent;

    }

    /**
     * The null handler means callbacks arrive on the main thread, and the true argument triggers
     * an immediate callback with the current accounts. Any exception is swallowed, so a failed
     * registration is silent.
     */
    public void startListeningForBlurAccountUpdate() {
    	Log.i(TAG, "Listening to startListeningForBlurAccountUpdate");
        try {
            AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
        }
        catch (Exception e) { }
    }

    public void stopListeningForBlurAccountUpdate() {
        Log.i(TAG, "Listening to stopListeningForBlurAccountUpdate");
        try {
            AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        }
        catch (Exception e) { }
    }

	/**
	 * Reads the credentials type reflectively on every update and scans for an account of that
	 * type. If none matches, including an empty array, the dashboard is relaunched. A failure such
	 * as a missing class is printed and does not relaunch.
	 */
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		try {
	        Class<?> bsUtilsClass = Class.forName("com.motorola.blur.service.blur.BSUtils");
	        Field creds = bsUtilsClass.getField("MOTOID_USER_CREDS_TYPE");
	        String creds_type = (String)creds.get(bsUtilsClass);
            boolean accountExisting = false;

	        for (Account account :accounts) {
	            if (creds_type.equals(account.type)) {
	            	accountExisting = true;
	            	break;
	            }
	        }
	        if(!accountExisting) {
	            launchDashboard();
	        }
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * NEW_TASK is required because this starts an activity from the application context rather
     * than an activity. CLEAR_TOP removes activities above an existing ZumoMainActivity.
     */
    private void launchDashboard() {
    	// Relaunch
        Intent dashboardLaunchIntent = new Intent(this, ZumoMainActivity.class);
        dashboardLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dashboardLaunchIntent);
    }

    @Override
    public PendingIntent getDefaultTransferPendingIntent() {
        // Request code 0 and flags 0 mean a matching existing PendingIntent is reused as is rather
        // than replaced.
        Intent launchIntent = new Intent(ZumoDroid.getInstance(), TransferListActivity.class);
        return PendingIntent.getActivity(ZumoDroid.getInstance(), 0, launchIntent, 0);
    }
}
