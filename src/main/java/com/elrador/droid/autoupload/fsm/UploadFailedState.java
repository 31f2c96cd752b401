package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrador.droid.autoupload.AUPolicies;

/**
 * Handles a failed upload. On the first failure it arms a retry timer, then waits for an event
 * that makes a new attempt worthwhile. Wake, settings change, a permitted Wi-Fi connection, the
 * server coming online, or charging starting when charging is required each move to QueryingState
 * with query type 2. Shutdown moves to TerminateState. This class only reads the attempt count,
 * under attempt_number in ServicePrefs.
 */
public class UploadFailedState extends AuState {
    private static final String TAG = UploadFailedState.class.getSimpleName();
    private Context mContext = FSMContext.getInstance().getApplicationContext();

    @Override
    public void onStart() {
        isWorking = true;
        SharedPreferences mPreferences = mContext.getSharedPreferences(
                "ServicePrefs",
                Context.MODE_PRIVATE);
        // Defaults to 0 when unset. A value of 0 arms the retry, 1 or more only logs, and a
        // negative value matches neither branch and does nothing.
        int attempted = mPreferences.getInt("attempt_number", 0);
        Log.v(TAG, "Attempted value is:" + attempted);
        if (attempted == 0) {
            Log.w(TAG, "First failure- So scheduling after 1 minute");
            // The retry duration is converted from minutes to milliseconds; for example, 5 gives 5
            // * 60 * 1000 = 300000 ms.
            long duration = getRetryDuration() * 60 * 1000;
            scheduleRetryTimer(duration);
        }

        else if (attempted >= 1) {
            Log.v(TAG, "Timer already set for next run after last failure");
        }

    }

    @Override
    public void switchState(AuState newState) {
        Log.w(TAG, "Inside switch state-Switching to:" + newState.toString());
        onStop();
        FSMContext.getInstance().setState(newState);
        FSMContext.getInstance().getState().onStart();

    }

    @Override
    public void onHandleWakeIntent() {
        switchState(new QueryingState(2));
    }

    @Override
    public void onHandleSettingsChange() {
        switchState(new QueryingState(2));
    }

    @Override
    public void onHandleShutDown() {
        switchState(new TerminateState());
    }

    @Override
    public void onHandleChargingStatusChange(boolean isCharging) {
        /*
         * Upload must restart when settings change from non charging to charging.
         */
        AUPolicies auPolicies = new AUPolicies(mContext);
        // Only a transition from not charging to charging restarts, and only when the policy
        // requires charging. For example, true to true just logs.
        boolean wasCharging = FSMContext.getInstance().getLastChargingStatus();
        if (auPolicies.isChargingRequired() && (isCharging) && !wasCharging) {
            switchState(new QueryingState(2));
        } else {
            Log.w(TAG, "Inside failed state - Charging status change - Nothing doing");

        }
    }

    @Override
    public void onHandleWifiChange(boolean apConnected) {
        AUPolicies auPolicies = new AUPolicies(FSMContext.getInstance().getApplicationContext());
        // Any connection restarts querying unless the policy's Wi-Fi restriction value is 2.
        if (apConnected && (auPolicies.getWifiRestriction() != 2)) {
            switchState(new QueryingState(2));
        }
    }

    @Override
    public void onHandleServerStatus(boolean isOnline) {
        Log.w(TAG, "Server is online ? :" + isOnline);
        if (isOnline) {
            switchState(new QueryingState(2));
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

}
