/*
 * Application subclass that stores itself as a process-wide singleton in onCreate, so static
 * helpers can reach system services, network state and package metadata without being handed a
 * Context. Instance methods return fixed configuration values: feature flags, a proxy port, an
 * update string and broadcast action strings. A subclass can override these to change behavior. It
 * also counts started and resumed activities. The bound service is told clientStarted when the
 * started count rises from zero, and clientStopped when it falls back to zero. Every static helper
 * except getInstance dereferences the stored instance, so onCreate must run first.
 */
package com.elrador.droid;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.elrador.constants.FileCategory;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FormatHelper;

public class ZumoDroid extends Application {
    private static final String TAG = ZumoDroid.class.getSimpleName();

    /**
     * Assigned in onCreate and null until then, so getInstance returns null and the static
     * accessors below throw NullPointerException if called earlier.
     */
    private static ZumoDroid mInstance;

    public static ZumoDroid getInstance() {
        return mInstance;
    }

    /**
     * Each getter looks the service up through the singleton on every call and casts it; nothing
     * is cached.
     */
    public static WifiManager getWifiManager() {
        return (WifiManager) getInstance().getSystemService(Context.WIFI_SERVICE);
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WindowManager getWindowManager() {
        return (WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * True only when there is an active network and it reports both available and connected; a
     * missing ConnectivityManager or no active network gives false.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (ni != null) && ni.isAvailable() && ni.isConnected();
    }

    public static boolean isWifiEnabled() {
        WifiManager wifi = getWifiManager();
        return (wifi != null) ? wifi.isWifiEnabled() : false;
    }

    /**
     * Checks only the active network's type, not whether it is connected; with no active network
     * the result stays false.
     */
    public static boolean isConnectingOverWifi() {
        boolean isWifi = false;
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                isWifi = ni.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return isWifi;
    }

    public static boolean isConnectingOverMobile() {
        boolean onMobile = false;
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                onMobile = ni.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        return onMobile;
    }

    /**
     * The active network must be mobile first, and only then is the radio's network type compared
     * with LTE. For example, a phone on Wi-Fi returns false even if its radio is on LTE.
     */
    public static boolean isConnectingOverLTE() {
        boolean onLTE = false;
        if (isConnectingOverMobile()) {
            TelephonyManager tm = getTelephonyManager();
            if (tm != null) {
                onLTE = tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
            }
        }
        return onLTE;
    }

    /**
     * Asks for this app's own package with no extra flags. A NameNotFoundException is logged and
     * becomes null, which getAppVersion and getAppVersionCode turn into null and 0.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo appInfo = null;
        try {
            PackageManager pkgMgr = getInstance().getPackageManager();
            if (pkgMgr != null) {
                appInfo = pkgMgr.getPackageInfo(getInstance().getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not find package by name...");
        }
        return appInfo;
    }

    public static String getAppVersion() {
        PackageInfo appInfo = getPackageInfo();
        return (appInfo != null) ? appInfo.versionName : null;
    }

    public static int getAppVersionCode() {
        PackageInfo appInfo = getPackageInfo();
        return (appInfo != null) ? appInfo.versionCode : 0;
    }

    /**
     * Configuration hooks with default values; ZumoDroidStandalone overrides several of them.
     */
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    public int getMusicNotificationIcon() {
        return R.drawable.notif_headphones;
    }

    public boolean useServiceClassIntent() {
        return true;
    }

    public boolean includeDownloadRootInListCalls() {
        return false;
    }

    public boolean syncMetadata(FileCategory cat) {
        return true;
    }

    public String getClientUpdateString() {
        return "android_zc_service";
    }

    public int getProxyPort() {
        return 8091;
    }

    public boolean shouldSendRemoteMediaStoreUpdate() {
        return false;
    }

    public boolean includeLocalContent() {
        return true;
    }

    /**
     * Broadcast action strings; ZumoDroidStandalone registers a receiver for the sign-in one.
     */
    public String getOnlineStatusChangedNotification() {
        return "com.motorola.motocast.status.ONLINE_STATUS_CHANGED";
    }

    public String getServerListChangedNotification() {
        return "com.motorola.motocast.status.SERVER_LIST_CHANGED";
    }

    public String getMetadataChangedNotification() {
        return "com.motorola.motocast.status.METADATA_CHANGED";
    }

    public String getSigninStatusChangedNotification() {
        return "com.motorola.motocast.status.SIGNIN_STATUS_CHANGED";
    }

    public String getServiceStatusChangedNotification() {
        return "com.motorola.motocast.status.SERVICE_STATUS_CHANGED";
    }

    public String getSetupStatusCompleteNotification() {
        return "com.motorola.motocast.status.SETUP_STATUS_COMPLETE";
    }

    /**
     * mNumStarted counts activities between start and stop, and mNumActive counts those between
     * resume and pause. Both change only inside synchronized methods.
     */
    private int mNumStarted;
    private int mNumActive;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        mNumStarted = 0;
        mNumActive = 0;
    }

    /**
     * Only adjusts the counter; the handler argument is not used here.
     */
    public synchronized void activityResumed(ZumoServiceHandler serviceHandler) {
        mNumActive++;
    }

    public synchronized void activityPaused(ZumoServiceHandler serviceHandler) {
        mNumActive--;
    }

    /**
     * The service is notified only on the step from zero to one started activity, so moving
     * between activities of the app sends no new clientStarted. If the handler has no service yet,
     * the notification is skipped but the count still rises. RemoteException is ignored.
     */
    public synchronized void activityStarted(ZumoServiceHandler handler) {
        if (mNumStarted == 0) {
            IZumoService zumoService = handler.getZumoService();
            if (zumoService != null) {
                try {
                    zumoService.clientStarted(ZumoDroid.class.getName());
                } catch (RemoteException e) {}
            }
        }
        mNumStarted++;
    }

    /**
     * Decrements first, so only the last stop notifies: 2→1 stays silent and 1→0 sends
     * clientStopped. Calls must pair with activityStarted for the zero check to line up.
     */
    public synchronized void activityStopped(ZumoServiceHandler handler) {
        mNumStarted--;
        if (mNumStarted == 0) {
            IZumoService zumoService = handler.getZumoService();
            if (zumoService != null) {
                try {
                    zumoService.clientStopped(ZumoDroid.class.getName());
                } catch (RemoteException e) {}
            }
        }
    }

    /**
     * No pending intent by default; the standalone subclass returns one that opens
     * TransferListActivity.
     */
    public PendingIntent getDefaultTransferPendingIntent() {
        return null;
    }

    /**
     * Reads the stored instance directly, so onCreate must have run. Each size goes through
     * FormatHelper.formatSizeInBytes with the application context before it is logged at info
     * level.
     */
    public static void logStorageUsageStats() {
        Context ctx = ZumoDroid.mInstance.getApplicationContext();
        Log.i(TAG, "Total internal storage: " + FormatHelper.formatSizeInBytes(ctx, Storage.getTotalInternalStorageSize()));
        Log.i(TAG, "Available internal storage: " + FormatHelper.formatSizeInBytes(ctx, Storage.getAvailableInternalStorageSize()));
        Log.i(TAG, "Total external storage: " + FormatHelper.formatSizeInBytes(ctx, Storage.getTotalExternalStorageSize()));
        Log.i(TAG, "Available external storage: " + FormatHelper.formatSizeInBytes(ctx, Storage.getAvailableExternalStorageSize()));
    }

    /**
     * Values come from this process's Java Runtime. totalMemory is the heap currently reserved,
     * maxMemory is the most it may grow to, and freeMemory is the unused part of the reserved
     * heap.
     */
    public static void logMemoryUsageStats() {
        Context ctx = ZumoDroid.mInstance.getApplicationContext();
        Log.i(TAG, "Total memory: " + FormatHelper.formatSizeInBytes(ctx, Runtime.getRuntime().totalMemory()));
        Log.i(TAG, "Max VM memory: " + FormatHelper.formatSizeInBytes(ctx, Runtime.getRuntime().maxMemory()));
        Log.i(TAG, "Free memory: " + FormatHelper.formatSizeInBytes(ctx, Runtime.getRuntime().freeMemory()));
    }
}
