/*
 * Starts one BackGroundQueryTasks job for the given query type in onStart, keeps a handle to it,
 * and then reacts to the callbacks its work produces. A ready upload list moves to UploadState
 * with the URIs and tokens carried in the intent, and a completed scan insertion moves to
 * QueryServerState. Upload failure goes to UploadFailedState and an error goes to IdleState.
 * Mass-storage mode, SD removal and shutdown cancel the running job.
 */
package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elrador.droid.autoupload.BackGroundQueryTasks;

import java.util.ArrayList;

/**
 * Runs a BackGroundQueryTasks query of the given type
 * 
 */
public class QueryingState extends AuState {
    public static final String TAG = QueryingState.class.getSimpleName();

    private BackGroundQueryTasks mQueryTask;
    private int mQueryType;
    private boolean mUploadExisting = false;
    private Context mContext;
    /**
     * True only when the two-argument constructor is used; it selects the BackGroundQueryTasks
     * constructor that takes the upload-existing flag.
     */
    private boolean queryExisting = false;

    public QueryingState(int queryType) {
        mQueryType = queryType;
        mContext = FSMContext.getInstance().getApplicationContext();
    }

    public QueryingState(int queryType, boolean uploadExisting) {
        mContext = FSMContext.getInstance().getApplicationContext();
        mQueryType = queryType;
        mUploadExisting = uploadExisting;
        queryExisting = true;
    }

    @Override
    public void onStart() {
        isWorking = true;
        Log.w(TAG, "onstart - startingtask");
        if (queryExisting) {
            // The result of execute is cast back and kept so the SD, UMS and shutdown handlers can
            // cancel the job.
            mQueryTask = (BackGroundQueryTasks) new BackGroundQueryTasks(mContext, mUploadExisting)
                    .execute(mQueryType);
        } else {
            mQueryTask = (BackGroundQueryTasks) new BackGroundQueryTasks(mContext).execute(mQueryType);
        }
    }

    

    @Override
    public void switchState(AuState newState) {
        Log.w(TAG, "Inside querying state - switching to new state:" + newState.toString());
        onStop();
        FSMContext.getInstance().setState(newState);
        FSMContext.getInstance().getState().onStart();
    }

    @Override
    public void onHandleSettingsChange() {
        Log.w(TAG, "Inside setting change - Nothing doing in Querying State");
    }

    @Override
    public void onHandleWifiChange(boolean wificonnected) {
        Log.w(TAG, "On handle wifi change - nothing doing");
    }

    @Override
    public void onHandleDatasaverChange(boolean restricDataUsage) {

    }

    @Override
    public void onHandleSDCardMountUnMount(boolean isSDcardAvailable) {
        /* Sd card removed or absent */
        if (!isSDcardAvailable) {
            // Cancels the job but stays in this state. Like the UMS handler, it assumes onStart
            // has already set mQueryTask.
            mQueryTask.cancel(true);
        }

    }

    @Override
    public void onHandleUmsChanges(boolean inUmsMode) {

        if (inUmsMode) {
            mQueryTask.cancel(true);
            // Cancels first so the job stops before BlockedState starts.
            switchState(new BlockedState(mContext));
        }

    }

    @Override
    public void onHandleScanInsertionComplete() {
        Log.w(TAG, "Scan insertion complete - now switching to find server status");
        // Switches through whatever state FSMContext currently holds rather than through this
        // object.
        FSMContext.getInstance().getState().switchState(new QueryServerState(mContext));
    }

    @Override
    public void onHandleUploadListReady(Intent data) {
        Log.w(TAG, "Upload List Ready");
        Bundle extras = data.getExtras();
        ArrayList<String> uriList = extras.getStringArrayList("uris");
        @SuppressWarnings("unchecked")
        ArrayList<Long> tokenList = (ArrayList<Long>) data.getSerializableExtra("tokens");
        FSMContext.getInstance().getState().switchState(new UploadState(uriList, tokenList));
    }

    @Override
    public void onHandleShutDown() {
        // Guards against shutdown arriving before onStart has created the job.
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
        switchState(new TerminateState());

    }

    @Override
    public void onHandleUploadFailed() {
        Log.v(TAG, "Upload failed intent in:"+this.toString());
        switchState(new UploadFailedState());
    }

    @Override
    public void onHandleErrorInState() {
        switchState(new IdleState(mContext));

    }

}
