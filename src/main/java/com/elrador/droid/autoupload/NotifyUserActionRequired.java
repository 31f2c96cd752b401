/*
 * Posts status-bar notifications that tell the user why queued uploads are waiting or failed,
 * always under the fixed id 10, so each new one replaces the last and clearNotiFication removes
 * it. prepareWaitingNotification checks the charging policy first, then the Wi-Fi policy, and
 * passes a matching error type to notificationStatus. That method maps the type to a tap target,
 * icon and flags. The NotificationManager is static, shared across instances and by the static
 * clear method.
 */
package com.elrador.droid.autoupload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import com.elrador.droid.R;
import com.elrador.droid.services.UploadService;

/**
 * Encapsulates a group of status bar notifications.
 */
public class NotifyUserActionRequired {

    private Context mContext;
    /**
     * Static so clearNotiFication can cancel without an instance; holds the manager from the most
     * recent constructor call.
     */
    private static NotificationManager mManager;
    private static String mNotificationService;
    /**
     * This flag and uploadError are set inside the switch and reset after use, so each call starts
     * from false.
     */
    private boolean mLaunchService = false;
    private boolean uploadError = false;
    private static final String TAG = NotifyUserActionRequired.class.getSimpleName();

    public NotifyUserActionRequired(Context context) {
        mContext = context;
        mNotificationService = Context.NOTIFICATION_SERVICE;
        mManager = (NotificationManager) context.getSystemService(mNotificationService);
    }

    public void notificationStatus(String contentTitle, String contentText, int errorType) {
        Intent notificationIntent = null;
        int iconId = android.R.drawable.stat_sys_upload;
        // Types without a case, such as 3, keep the system upload icon and a null intent, which
        // later becomes an empty Intent.
        switch(errorType) {
            // no wifi connection
            case 0:
                notificationIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                iconId = R.drawable.stat_sys_upload;
                break;

            // no power connection
            case 1:
                notificationIntent = new Intent("Zumo_Setting_Action_Auto");
                iconId = R.drawable.stat_sys_upload;
                break;

            // set auto upload wakeup
            case 2:
                notificationIntent = new Intent("com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP", null, mContext, UploadService.class);
                mLaunchService = true;
                iconId = R.drawable.stat_sys_upload;
                break;

            // open settings with the PC update dialog
            case 4:
                notificationIntent = new Intent("Zumo_Setting_Action_Auto");
                notificationIntent.putExtra("showPCUpdateDialog", true);
                iconId = android.R.drawable.stat_sys_warning;
                break;

            // warning that opens settings
            case 5:
                notificationIntent = new Intent("Zumo_Setting_Action_Auto");
                iconId = android.R.drawable.stat_sys_warning;
                break;

            // upload error, notification is cancelled when clicked
            case 6:
                // No target is set, so this type also falls through to the empty-Intent activity
                // path.
                uploadError = true;
                iconId = android.R.drawable.stat_sys_warning;
                break;
        }

        String tickerText = mContext.getResources().getString(R.string.ticker_text);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(iconId, tickerText, when);
        // Upload errors and service wake-ups disappear when tapped; every other type is ongoing
        // and stays until clearNotiFication.
        if(uploadError){
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            uploadError = false;
        }
        else if (mLaunchService) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        Context context = mContext.getApplicationContext();
        PendingIntent contentIntent = null;
        if (mLaunchService) {
            // The service path uses flag 0, reusing a matching PendingIntent. The activity path
            // uses FLAG_CANCEL_CURRENT, so new extras such as showPCUpdateDialog replace the old
            // ones.
            contentIntent = PendingIntent.getService(mContext, 0, notificationIntent, 0);
            mLaunchService = false;
        } else {
            if (notificationIntent == null) {
                notificationIntent = new Intent();
            }
            // Required because the activity is started from outside an activity context.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mManager.notify(10, notification);
    }

    public void prepareWaitingNotification(int notificationCount) {

        // A zero or negative count posts nothing.
        if (notificationCount > 0) {
            // need to ask device if charging & wifi in right state for auto-uploading
            if (inferChargingAsRootCause()) {
                String title = mContext.getResources().getString(R.string.notify_num_photos_videos_waiting, notificationCount);
                String message = mContext.getResources().getString(R.string.notify_charge);
                notificationStatus(title, message, 1);
            } else if (inferWifiAsRootCause()) {
                String title = mContext.getResources().getString(R.string.notify_num_photos_videos_waiting, notificationCount);
                String message = mContext.getResources().getString(R.string.notify_connect_wifi);
                notificationStatus(title, message, 0);
            } else {
                Log.w(TAG, "DatSaver, Charging,Wifi are not root cause, Querying for Server Capabilities");
            }
        }
    }

    private boolean inferChargingAsRootCause() {

        AUPolicies policies = new AUPolicies(mContext);

        return (policies.isChargingRequired() && !isCharging());
    }

    private boolean inferWifiAsRootCause() {
        AUPolicies policies = new AUPolicies(mContext);
        int wifiRestriction = policies.getWifiRestriction();

        // Any restriction value other than 2 makes a missing Wi-Fi connection count as the cause.
        return (wifiRestriction != 2 && !isWifiConnected());
    }

    private boolean isCharging(){
        // Passing a null receiver returns the last sticky battery broadcast; EXTRA_PLUGGED is
        // non-zero for any power source.
        return (mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
    }

    private boolean isWifiConnected() {
        ConnectivityManager connection_Manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo[] = connection_Manager.getAllNetworkInfo();

        boolean isWifiConnected = false;
        if(networkInfo != null){
            // True if any network whose type name matches "WIFI", ignoring case, is connected.
            for(NetworkInfo network: networkInfo)
            {
                if(network.getTypeName().equalsIgnoreCase("WIFI"))
                {
                    if(network.isConnected())
                        isWifiConnected = true;
                }
            }
        }
        return isWifiConnected;
    }

    public static void clearNotiFication(Context context) {

        // If no instance was ever constructed, the manager is fetched here first so the cancel
        // still reaches id 10.
        if(mManager != null){
            mManager.cancel(10);
        }
        else {
            mNotificationService = Context.NOTIFICATION_SERVICE;
            mManager = (NotificationManager) context.getSystemService(mNotificationService);
            mManager.cancel(10);
        }
    }

}
