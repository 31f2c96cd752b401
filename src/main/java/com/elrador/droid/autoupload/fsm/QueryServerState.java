/*
 * Decides whether auto upload can go ahead. It binds to the remote service held by FSMContext,
 * confirms that the user is set up, and then checks the server id saved in default preferences
 * against the service's local server list. Each outcome is reported by starting UploadService with
 * an action string, so results come back later through the onHandle callbacks rather than as
 * return values. When the user is not set up and the remote service has not started, a broadcast
 * receiver and a five-second Timer wait for it. The receiver cancels the Timer once it sees the
 * service start. If the Timer fires first, it asks for the receiver to be unregistered and the
 * server check to run. switchState always runs onStop first, which cancels the Timer and
 * unregisters the receiver.
 */
package com.elrador.droid.autoupload.fsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.services.UploadService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connects to the zumo service and checks that the user is set up. If the service is not started
 * yet, it waits for it with a receiver and a timer. Then it checks whether the selected server
 * qualifies for auto upload.
 */
public class QueryServerState extends AuState {
    private static final String TAG = QueryServerState.class.getSimpleName();
    /**
     * java.util.Timer cannot be reused once cancelled, because scheduling on a cancelled Timer
     * throws IllegalStateException. So each QueryServerState instance can arm its wait only once,
     * and a retry needs a fresh instance.
     */
    private Timer mTimer = new Timer();
    /**
     * Registered only on the path where the user is not set up and the service is not started. It
     * is unregistered by onStop, by the UNREGISTER_RECEIVER message, or both.
     */
    private ServiceConnectedReceiver mServiceReceiver = new ServiceConnectedReceiver();
    private Context mContext;
    /**
     * Assigned in onHandleEstablishConnection. The check methods dereference it without a null
     * test, so they rely on onStart having run first.
     */
    private ZumoServiceConnection mServiceConnection;

    public QueryServerState(Context context) {
        mContext = context;
    }

    @Override
    public void onStart() {
        Log.w(TAG, "inside QuerySeverState");
        isWorking = true;
        onHandleEstablishConnection();

    }

    @Override
    public void onStop() {
        // TODO - Do we need to disconnect service here
        isWorking = false;
        mTimer.cancel();
        unRegisterServiceReceiver();
    }

    @Override
    public void switchState(AuState newState) {
        Log.w(TAG, "Inside switch state-Switching to:" + newState.toString());
        // Stopping first releases this state's Timer and receiver before the next state's onStart
        // can register its own.
        onStop();
        FSMContext.getInstance().setState(newState);
        FSMContext.getInstance().getState().onStart();
    }

    private void onHandleEstablishConnection() {
        mServiceConnection = FSMContext.getInstance().getServiceConnection();
        // The callback does not act directly. It posts ZUMO_SERVICE_CONNECTED as an intent to
        // UploadService, so the follow-up runs from a later message.
        mServiceConnection.connectService(mContext, new ZumoServiceConnection.Listener() {

            @Override
            public void onZumoServiceConnected() {
                Log.w(TAG, "Zimo Service connected");
                postTohandler("com.elrador.droid.service.autoupload.ZUMO_SERVICE_CONNECTED");
            }
        });
    }

    @Override
    public void onHandleZumoServiceConnected() {
        Log.v(TAG, "Handler -MC Service Connected");
        // isUserSetUp_Authenticated also returns false when the remote call throws, so a failed
        // call takes this branch just as an unset user does.
        if (!isUserSetUp_Authenticated()) {
            Log.w(TAG, "User not authenticated or setup");
            try {
                // Any exception in this block, including a missing service or a remote failure,
                // falls into the generic catch and becomes UPLOAD_ERROR.
                if (!mServiceConnection.getZumoService().isStarted()) {
                    Log.w(TAG, "Service not started");
                    mContext.registerReceiver(mServiceReceiver, new IntentFilter(
                            "com.motorola.motocast.status.SERVICE_STATUS_CHANGED"));
                    // Fires once after 5 * 1000 = 5000 ms unless the receiver or onStop cancels
                    // it. It posts the receiver unregister before the server-status check.
                    mTimer.schedule(new TimerTask() {
                        // We will be here only if service is not running and not in setup state
                        @Override
                        public void run() {
                            Log.w(TAG, "Timer expired");
                            postTohandler("com.elrador.droid.service.autoupload.UPLOAD_UNREGISTER_RECEIVER");
                            postTohandler("com.elrador.droid.service.autoupload.UPLOAD_CHECK_SERVER_STATUS");
                        }
                    }, 5 * 1000);
                }
                // Posted on this branch whether or not the wait was armed, so it goes out right
                // after the Timer is scheduled.
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
            } catch (Exception e) {
                Log.e(TAG, "Error in user authentication set up check");
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
            }

        } else {

            checkServerConditions();

        }

    }

    /**
     * Checks whether the selected server supports auto upload and is online.
     */
    private void checkServerConditions() {
        Log.w(TAG, "Checking server Conditions");
        // The value under auto_upload_location is the selected server id; null means no server has
        // been chosen.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Set only after clientStarted succeeds, so the catch block calls clientStopped only for a
        // hold that was actually taken.
        boolean clientHeld = false;
        try {
            // The error, not-capable, empty-list and no-server branches release the hold with
            // clientStopped. The online branch and the OnlineWaitState branch leave it held when
            // control leaves this method.
            FSMContext.getInstance().clientStarted();
            clientHeld = true;
            // Fetched here only for the emptiness test; isServerCapable and isServerOnline each
            // fetch the list again.
            List<LocalServerStatus> serverStatuses = FSMContext.getInstance()
                    .getServiceConnection().getZumoService().getLocalServerInfo();
            String serverId = mPreferences.getString("auto_upload_location", null);

            // isServerCapable returns false when the server lacks support, when its id is absent
            // from the list, and when the remote call throws. An unknown id therefore lands here
            // too.
            if (serverId != null && !isServerCapable(serverId)) {
                Log.w(TAG, "Server not capable of Auto Upload");
                FSMContext.getInstance().clientStopped();

                // Sends two messages in order: a host-software update request, then the error.
                postTohandler("com.elrador.droid.service.autoupload.UPDATE_HOST_SOFTWARE");
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");

            }

            else if (serverId != null) {
                Log.v(TAG, "Server Id is:" + serverId);
                isServerOnline(serverId);
                if (serverStatuses.isEmpty()) {
                    Log.i(TAG, "No servers in list");
                    postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
                    FSMContext.getInstance().clientStopped();
                } else if (isServerOnline(serverId)) {
                    // A reachable server is reported to UploadService with the SERVER_STATUS
                    // action and serverstatus=true, instead of this method switching state itself.
                    Intent startServiceIntent = new Intent(
                            "com.elrador.droid.service.autoupload.SERVER_STATUS", null, mContext,
                            UploadService.class);
                    startServiceIntent.putExtra("serverstatus", true);
                    mContext.startService(startServiceIntent);

                }

                else {
                    // The server is known and capable but currently unreachable, so waiting is
                    // handed to OnlineWaitState along with its id.
                    switchState(new OnlineWaitState(serverId));
                }

            }

            else {
                // No server is selected: the hold is released between asking for host selection
                // and reporting the error.
                postTohandler("com.elrador.droid.service.autoupload.SELECT_HOST");

                FSMContext.getInstance().clientStopped();

                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");

            }
        } catch (RemoteException e) {

            // A RemoteException thrown by clientStarted itself leaves clientHeld false, so nothing
            // is released in that case.
            if (clientHeld) {
                try {
                    FSMContext.getInstance().clientStopped();
                } catch (RemoteException ex) {
                    Log.w(TAG, "error releasing connection after check failure");
                }
            }
            postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
        }

    }

    /**
     * Returns true only when the remote isUserSetup call returns true; a false answer and a
     * RemoteException both yield false.
     */
    private boolean isUserSetUp_Authenticated() {
        boolean setup = false;
        try {
            if (mServiceConnection.getZumoService().isUserSetup()) {
                setup = true;
            }
            else {
                Log.e(TAG, "Not authenticated or userSetup-Sending message to complete Intent");

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "MC exception in verifying userSetup-Sending message to complete Intent");

        }

        return setup;

    }

    /**
     * Looks the server up in the list of local servers and returns whether it is reachable.
     * 
     * @param serverId id of the server to look up
     * @return true if the server is listed and reachable
     */
    public boolean isServerOnline(String serverId) {
        // Does a linear scan where the first entry whose id equals serverId decides the result.
        // For example, with [A unreachable, B reachable], "B" gives true and "C" gives false. An
        // empty list or a RemoteException also gives false.
        boolean found = false;
        try {
            List<LocalServerStatus> serverStatuses = mServiceConnection.getZumoService()
                    .getLocalServerInfo();
            if (serverStatuses.size() > 0) {

                for (int i = 0; i < serverStatuses.size(); i++) {
                    if (serverStatuses.get(i).getServerId().equals(serverId)) {
                        return serverStatuses.get(i).isReachable();
                    }
                }

            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return found;
    }

    /**
     * Uses the same scan as isServerOnline but returns supportsAutoUpload for the matching entry.
     * A missing id, an empty list or a RemoteException all yield false.
     */
    public boolean isServerCapable(String serverId) {
        boolean found = false;
        try {
            List<LocalServerStatus> serverStatuses = mServiceConnection.getZumoService()
                    .getLocalServerInfo();
            if (serverStatuses.size() > 0) {

                for (int i = 0; i < serverStatuses.size(); i++) {
                    if (serverStatuses.get(i).getServerId().equals(serverId)) {
                        return serverStatuses.get(i).supportsAutoUpload();
                    }
                }

            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return found;
    }

    @Override
    public void onHandleServerStatus(boolean serverOnline) {
        // Only an online report moves on, to QueryingState with query type 4; an offline report is
        // ignored.
        if (serverOnline) {

            switchState(new QueryingState(4));
        }
    }

    @Override
    public void onHandleSettingsChange() {

    }

    @Override
    public void onHandleWifiChange(boolean wifiAvailable) {
        // Releases the client hold and restarts the whole check in a new QueryServerState. This
        // state's Timer can't be rearmed, and switchState's onStop cancels it anyway.
        if (wifiAvailable) {
            try {
                FSMContext.getInstance().clientStopped();
            } catch (RemoteException e) {
                Log.w(TAG, "error releasing connection on wifi change");
                e.printStackTrace();
            }
            switchState(new QueryServerState(mContext));

        }

    }

    @Override
    public void onHandleDatasaverChange(boolean restricDataUsage) {

    }

    @Override
    public void onHandleSDCardMountUnMount(boolean isSDcardAvailable) {

    }

    @Override
    public void onHandleUmsChanges(boolean inUmsMode) {

    }

    /**
     * Every internal event is sent as a startService intent aimed at UploadService, carrying only
     * the action string and no data or extras.
     */
    private void postTohandler(String intent) {
        mContext.startService(new Intent(intent, null, mContext, UploadService.class));
    }

    @Override
    public void onHandleServiceStatusChanged(boolean serviceOn) {
        // A service-on report runs the server check at once; a service-off report does nothing.
        if (serviceOn) {
            checkServerConditions();
        }
    }

    @Override
    public void onHandleShutDown() {
        switchState(new TerminateState());
    }

    /**
     * On a start broadcast it cancels the five-second Timer and forwards
     * UPLOAD_ZUMO_SERVICE_STATUS_CHANGE with the started flag set to true.
     */
    private class ServiceConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.motorola.motocast.status.SERVICE_STATUS_CHANGED".equals(intent.getAction())) {
                if (intent.getBooleanExtra("com.motorola.motocast.status.serviceStarted", false)) {
                    Log.w(TAG, "Service started status - true");
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    Intent statusIntent = new Intent(
                            "com.elrador.droid.service.autoupload.UPLOAD_ZUMO_SERVICE_STATUS_CHANGE",
                            null, mContext, UploadService.class);

                    statusIntent.putExtra("com.motorola.motocast.status.serviceStarted", true);
                    mContext.startService(statusIntent);
                }
            }
            // Posted after every delivery, even when the started extra is false. The first
            // broadcast ends the receiver's wait, but in that case the Timer stays armed.
            postTohandler("com.elrador.droid.service.autoupload.UPLOAD_UNREGISTER_RECEIVER");
        }
    }

    @Override
    public void onHandleUnRegisterReceiver() {
        unRegisterServiceReceiver();
    }

    @Override
    public void onHandleCheckServerConditions() {
        try {
            // Reached from the Timer path. A started service proceeds to the server check, while a
            // stopped service or any exception drops to IdleState.
            if (mServiceConnection.getZumoService().isStarted()) {
                checkServerConditions();
            } else {
                switchState(new IdleState(mContext));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting service state inside timer");
            switchState(new IdleState(mContext));
        }
    }

    /**
     * onStop calls this unconditionally, so the receiver may be unregistered twice or never have
     * been registered. Context.unregisterReceiver throws in that case, and the catch absorbs it.
     */
    private void unRegisterServiceReceiver() {
        Log.w(TAG, "Unregistering Service receiver");
        try {
            mContext.unregisterReceiver(mServiceReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Error Unregistering receivers");
        }
    }

}
