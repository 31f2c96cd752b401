/*
 * Shutdown state. onStart unregisters FSMContext's observers and receivers, resets the retry
 * duration and clears the user notification. Almost every event is logged and ignored. Only a
 * config intent restarts work: it adjusts the stored timestamp according to uploadAll and then
 * moves to QueryingState with query type 2.
 */
package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrador.droid.autoupload.BackGroundQueryTasks;
import com.elrador.droid.autoupload.NotifyUserActionRequired;

public class TerminateState extends AuState {
    public static final String TAG = TerminateState.class.getSimpleName();
    /**
     * Field initializers run at construction, so FSMContext must already hold an application
     * context when a TerminateState is created.
     */
    private Context mContext = FSMContext.getInstance().getApplicationContext();
    SharedPreferences mPreferences = mContext.getSharedPreferences("ServicePrefs",
            Context.MODE_PRIVATE);

    @Override
    public void onStart() {
        Log.w(TAG, "In Terminate state on start");
        isWorking = true;
        /* Unregistering observers and broadcast receivers */
        FSMContext.getInstance().unregisterObservers();
        FSMContext.getInstance().unregisterReceivers();
        // Resetting here means a later restart begins its retry schedule from the initial
        // duration.
        resetRetryDuration(mContext);
        NotifyUserActionRequired.clearNotiFication(mContext);
    }

    @Override
    public void switchState(AuState newState) {
        onStop();
        FSMContext.getInstance().setState(newState);
        FSMContext.getInstance().getState().onStart();

    }

    @Override
    public void onHandleConfigIntent(boolean uploadAll) {
        // uploadAll picks which of the two BackGroundQueryTasks timestamp helpers runs before
        // querying restarts.
        if (uploadAll) {
            BackGroundQueryTasks.movetimeStampToTop(mContext);
        } else {
            BackGroundQueryTasks.moveTimeStampToBottom(mContext);
        }
        switchState(new QueryingState(2));
    }

    @Override
    public void onHandleChargingStatusChange(boolean isCharging) {
        Log.w(TAG, "In Terminate state- Charging status nothing doing");

    }

    @Override
    public void onHandleHostOffline() {
        Log.w(TAG, "In Terminate state- Host offline nothing doing");

    }

    @Override
    public void onHandleSelectHost() {
        Log.w(TAG, "In Terminate state- Host select intent nothing doing");
    }

    @Override
    public void onHandleSettingsChange() {
        Log.w(TAG, "In Terminate state- setting change nothing doing");

    }

    @Override
    public void onHandleServerStatus(boolean online) {
        Log.w(TAG, "In Terminate state- Server status change nothing doing");

    }

    @Override
    public void onHandleUpdateHostSoftware() {
        Log.w(TAG, "In Terminate state- Server status change nothing doing");

    }

    @Override
    public void onHandleWifiChange(boolean online) {
        Log.w(TAG, "In Terminate state- wifi change nothing doing");

    }

    @Override
    public void onHandleDatasaverChange(boolean restricDataUsage) {
        Log.w(TAG, "In Terminate state-Data saver change nothing doing");

    }

    @Override
    public void onHandleSDCardMountUnMount(boolean isSDcardAvailable) {
        Log.w(TAG, "In Terminate state-SD card change nothing doing");

    }

    @Override
    public void onHandleUmsChanges(boolean inUmsMode) {
        Log.w(TAG, "In Terminate state-ums change nothing doing");
    }

}
