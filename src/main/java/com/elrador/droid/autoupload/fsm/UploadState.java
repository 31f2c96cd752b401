/*
 * Uploads a batch of content URIs one at a time through the service connection held by FSMContext,
 * pairing each URI with a delete token in a parallel list. onStart calls beginUpload, which
 * enqueues the head item. Each completion removes the head pair and enqueues the next. An empty
 * list moves the machine to IdleState, or to QueryingState if wake intents arrived during the
 * batch. An ongoing notification shows items done and the percentage of the current file. A
 * two-minute freeze timer, restarted on each progress report and each new item, reports
 * UPLOAD_FAILED if it fires, and charging, wifi and settings callbacks cancel the current upload,
 * clear the lists and switch to Idle.
 */
package com.elrador.droid.autoupload.fsm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.droid.R;
import com.elrador.droid.activities.UploadCancelActivity;
import com.elrador.droid.autoupload.AUPolicies;
import com.elrador.droid.autoupload.BackGroundQueryTasks;
import com.elrador.droid.autoupload.NotifyUserActionRequired;
import com.elrador.droid.autoupload.UploadCallBack;
import com.elrador.droid.services.UploadService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Errors are not thrown to callers; they are reported by starting UploadService with an
 * UPLOAD_ERROR or UPLOAD_FAILED action string through postTohandler.
 */
public class UploadState extends AuState {
    private static final String TAG = UploadState.class.getSimpleName();
    private Context mContext;
    private long mBytesTransferred;
    private long mTotalBytes;
    private Timer mTimer;
    /**
     * Batch size captured in beginUpload; the notification shows mTotalItems minus the remaining
     * list size as items done, e.g. 5 at start with 3 left reads as 2 of 5.
     */
    private int mTotalItems = 0 ;
    private PendingIntent mContentIntent;
    private Intent mNotificationIntent;
    public static boolean wakeLockAcquired = false;
    public static boolean querying = false;
    /**
     * Set to the remaining list size in beginUpload and after each completed item.
     */
    public static int currenItemsQueued = 0;
    /**
     * Counts wake intents received while uploading; checked when the list empties to choose
     * QueryingState over IdleState.
     */
    private int mNewUpdatesTriggerReceived = 0;
    /**
     * Index 0 is the item in flight, and entry i pairs with entry i of mTokensTodelete, so both
     * lists must stay the same length.
     */
    private ArrayList<String> mUriToUpload;
    private ArrayList<Long> mTokensTodelete;
    private SharedPreferences mPreferences;
    private Notification mNotification;
    private UploadCallBack mUploadCallBack;
    private NotificationManager mNotificationManager;

    /**
     * The caller's lists are stored, not copied, so the clearing done in onStop and pauseUploads
     * empties the caller's lists too.
     */
    public UploadState(ArrayList<String> uriToUpload,
            ArrayList<Long> tokensTodelete) {
        mContext = FSMContext.getInstance().getApplicationContext();
        mUriToUpload = uriToUpload;
        mTokensTodelete = tokensTodelete;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    }

    @Override
    public void onStart() {
        Log.w(TAG,"Upload State onStart");
        // Removes any waiting-items notification posted by an earlier pause before a new batch
        // starts.
        NotifyUserActionRequired.clearNotiFication(mContext);
        beginUpload();

    }

    /**
     * Runs on every transition out of this state through switchState.
     */
    @Override
    public void onStop() {
        // Cancelling here keeps a timer left from this state from posting UPLOAD_FAILED after
        // another state has taken over.
        cancelFreezeTimer();
        // Id 1 is the progress notification posted by prepareProgressNotification.
        if(mNotificationManager !=null)
            mNotificationManager.cancel(1);
        if( mUriToUpload !=null){
            mUriToUpload.clear();
        }
        if(mTokensTodelete !=null){
            mTokensTodelete.clear();
        }
        try {
            // A RemoteException from FSMContext is only printed, so the stop always finishes and
            // isWorking is still cleared.
            FSMContext.getInstance().clientStopped();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        isWorking=false;
    }

    @Override
    public void switchState(AuState state) {
        Log.w(TAG,"Switching state:"+state.toString());
        this.onStop();
        FSMContext.getInstance().setState(state);
        FSMContext.getInstance().getState().onStart();

    }

    /****Callbacks*****/

    @Override
    public void onHandleSettingsChange() {
        Log.w(TAG,"Inside setting change - Check for wifi and charging restriction");
        AUPolicies policy = new AUPolicies(mContext);
        //Handle charging info, pause uploads if required
        if(policy.isChargingRequired()){
            // pauseUploads(true) already switches to Idle, so this stopped state returns without
            // running the wifi check below.
            if(!AUPolicies.isCharging()){
                // pauseUploads(true) already switches to Idle, so the method returns here and
                // skips the wifi check below.
                pauseUploads(true);
                waitingItemsMessageNotification();
                return;
            }
        }
        //Handle wifi info, pause uploads if required
        if(policy.getWifiRestriction()==1){
            // Only when the wifi restriction setting equals 1 does a lost wifi connection pause
            // the batch.
            if(!AUPolicies.isWifiConnected()){
                pauseUploads(true);
                waitingItemsMessageNotification();
            }
        }
    }

    @Override
    public void onHandleWifiChange(boolean isWifiConnected) {
        Log.i(TAG,"Upload State wifi state");
        AUPolicies policy = new AUPolicies(mContext);
        //If wifi is lost & policy now becomes wifi only, Query AU to move to waiting
        if(!isWifiConnected){
            // Any restriction value other than 2 pauses the batch when wifi drops, after starting
            // a background query.
            if(policy.getWifiRestriction()!= 2){
                BackGroundQueryTasks info = new BackGroundQueryTasks(mContext);
                info.execute(3);
                pauseUploads(true);
            }
        }
    }

    @Override
    public void onHandleDatasaverChange(boolean datSaveStatus) {
    }

    @Override
    public void onHandleErrorInState() {
        waitingItemsMessageNotification();
        switchState(new IdleState(mContext));
    }

    @Override
    public void onHandleSDCardMountUnMount(boolean isSDCardMounted){
    }

    @Override
    public void onHandleUmsChanges(boolean status) {
    }

    /**
     * Precondition: both lists have the same length.
     */
    private void beginUpload(){
        mTotalItems = mUriToUpload.size();
        currenItemsQueued = mUriToUpload.size();
        // With an empty list nothing is enqueued and no timer is started; the machine returns to
        // Idle.
        if (mUriToUpload.size() == 0) {
            // nothing to upload - abort
            Log.w(TAG, "On Handler Query Complete - Uri list is empty - Will signal end of processing");
            switchState(new IdleState(mContext));
        }else{
            String uri=mUriToUpload.get(0);
            final long token = mTokensTodelete.get(0);
            mUploadCallBack = new UploadCallBack(token, mContext);
            // The timer starts before enqueuing, so a call that never completes still ends in
            // UPLOAD_FAILED after 120 s.
            this.freezeWaitTimer();
            try{
                boolean status = enQueueUpload(mUploadCallBack, uri);
                if(status){
                    Log.v(TAG,"Enqueued for upload");
                    prepareProgressNotification();
                }
                // A false result means no upload directory or policy start conditions not met; the
                // error goes through UploadService and the state is not switched here.
                if(!status){
                    Log.w(TAG,"Enqueuing failed");
                    postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
                }
            }catch(Exception e){
                Log.e(TAG,"Exception in begin upload");
                e.printStackTrace();
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
            }
        }
    }

    /**
     * Returns false without contacting the service when the upload directory is null or
     * policy.startConditionOK() is false; otherwise submits the URI to the "UploadQueue" queue
     * with the shared callback and returns true. Exceptions from the service call reach the
     * caller.
     */
    private boolean enQueueUpload(UploadCallBack uploadCallBack, String uri) throws Exception{
        boolean queueUp=false;
        AUPolicies policy = new AUPolicies(mContext);
        Log.w(TAG,"Service enabled - will proceed");
        ZumoFile destinationDir = getUploadDirectory();
        if (destinationDir == null) {
            Log.e(TAG, "Error getting upload directory-upload will not continue");
            return false;
        } else {
            // Both branches run the same start-condition check; only the log line differs between
            // images and other files.
            if (policy.isImageUri(uri)) {
                queueUp = policy.startConditionOK();
                if (queueUp) {
                    Log.w(TAG, "Image Enqueued");
                } else {
                    return false;
                }
            } else {
                queueUp = policy.startConditionOK();
                if (queueUp) {
                    Log.w(TAG, "Video Enqueued");
                } else {
                    return false;
                }
            }
            FSMContext.getInstance().getServiceConnection().getZumoService()
            .uploadFileWithProgress("UploadQueue", uri,
                    destinationDir, true, uploadCallBack);
        }
        return queueUp;
    }

    /**
     * The argument is the URI of the upload to cancel. The cancel is sent only when the
     * "auto_upload" preference is true and the upload directory resolves; the return value reports
     * whether it was sent, and callers ignore it.
     */
    private boolean cancelCurrent(String toString) throws Exception{
        boolean status = false;
        if (!mPreferences.getBoolean("auto_upload",
                false)) {
            Log.v(TAG, "Enqueue Upload failed - Service Disabled");

        } else {
            ZumoFile destinationDir = getUploadDirectory();
            if (destinationDir == null) {
                Log.e(TAG, "Error getting upload directory-upload will not continue");
            } else {
                FSMContext.getInstance().getServiceConnection().getZumoService()
                        .cancelUpload("UploadQueue",
                                toString, destinationDir);
                status = true;
            }
        }
        return status;
    }

    /**
     * Builds and posts the ongoing notification with id 1; tapping it opens UploadCancelActivity.
     * Any exception here is reported as UPLOAD_ERROR instead of aborting the upload already
     * enqueued.
     */
    private void prepareProgressNotification()
    {
        try
        {
            mNotificationManager = (NotificationManager)
            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationIntent = new Intent(mContext, UploadCancelActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // activity.
            mContentIntent = PendingIntent.getActivity(mContext, 0, mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mNotification = new Notification(android.R.drawable.stat_sys_upload, mContext.getResources()
                    .getString(R.string.auto_upload_notification_title), System.currentTimeMillis());
            // With the ongoing flag the user cannot dismiss the notification; only cancel(1)
            // removes it.
            mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT;
            mNotification.setLatestEventInfo(mContext, mContext
                    .getResources()
                    .getString(R.string.auto_upload_notification_title),
                    mContext.getResources().getString(
                            R.string.auto_upload_progress,
                            mTotalItems
                            - mUriToUpload.size(), mTotalItems), mContentIntent);
            mNotification.contentView = new RemoteViews(
                    mContext.getPackageName(),
                    R.layout.notification_upload);
            mNotification.contentIntent = mContentIntent;
            mNotification.contentView.setOnClickPendingIntent(
                    R.id.upload_progress, mContentIntent);
            mNotification.contentView.setOnClickFillInIntent(
                    R.id.upload_progress, mNotificationIntent);
            // At first the bar's maximum is the item count with progress 0; progress updates later
            // rescale it to 0 to 100.
            mNotification.contentView.setProgressBar(R.id.upload_progress,
                    mTotalItems, 0, false);
            mNotification.contentView.setTextViewText(
                    R.id.upload_text,
                    mContext.getResources().getString(
                            R.string.auto_upload_progress,
                            mTotalItems
                            - mUriToUpload.size(), mTotalItems));
            mNotification.contentView.setTextViewText(R.id.upload_percent, "0%");
            mNotificationManager.notify(1,
                    mNotification);
        }catch(ArithmeticException e)
        {
            e.printStackTrace();
            Log.w(TAG,"Arithmatic Exception preparing notification");
            postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
        }catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG,"Exception while preparing notification");
            postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
        }
    }

    @Override
    public void onHandleUploadProgress(Intent intent) {
        // every receipt of this intent means we didn't freeze- Freeze move to failed state.
        Log.v(TAG,"Handler AU Progress upload");
        mBytesTransferred = intent.getLongExtra("xferedbytes", 0);
        // A zero total replaces nothing, so the last non-zero total is kept for the percentage.
        if (intent.getLongExtra("totalbytes", 0) != 0) {
            mTotalBytes = intent.getLongExtra("totalbytes", 0);
        } else {
            Log.w(TAG,"Total Bytes received is zero, persisting old value");
        }

        Log.v(TAG,"Bytes Transferred:"+Long.toString(mBytesTransferred));
        Log.v(TAG,"Total Bytes:"+Long.toString(mTotalBytes));
        Long temp = mBytesTransferred;
        final Long temp1 = mTotalBytes;
        Log.v(TAG,"temp"+Long.toString(temp));
        Log.v(TAG,"temp1"+Long.toString(temp1));
        // If no non-zero total has arrived yet, the notification is left unchanged and the freeze
        // timer is not restarted.
        if(mTotalBytes==0){
            Log.w(TAG,"Total Size of file can't be zero, Notification can't be updated");
        }
        else{
            Log.v(TAG,"Percent Upload:"+ Long.toString((mBytesTransferred*100)/mTotalBytes));
            final Long temp2= mBytesTransferred * 100;
            try{
                // The RemoteViews is rebuilt on each update, so click handling and the items-done
                // text are set again before the percentage.
                mNotification.contentView = new RemoteViews(
                        FSMContext.getInstance().getApplicationContext()
                        .getPackageName(),
                        R.layout.notification_upload);
                mNotification.contentIntent = mContentIntent;
                mNotification.contentView.setOnClickPendingIntent(
                        R.id.upload_progress, mContentIntent);
                mNotification.contentView.setTextViewText(
                        R.id.upload_text,
                        mContext.getResources().getString(
                                R.string.auto_upload_progress,
                                mTotalItems
                                - mUriToUpload.size(), mTotalItems));
            }catch(NullPointerException e){
                e.printStackTrace();
            }
            mNotification.contentView.setTextViewText(R.id.upload_percent, Long
                    .toString(temp2
                            / mTotalBytes)
                            + mContext.getResources().getString(R.string.percent_sign));
            // The progress bar takes ints, so it is given the percentage out of 100.
            mNotification.contentView.setProgressBar(
                    R.id.upload_progress, 100,
                    (int) (temp2 / mTotalBytes), false);
            mNotificationManager.notify(1, mNotification);
            // Restarting the timer on every report means the freeze fires only after 120 s with no
            // progress.
            cancelFreezeTimer();
            this.freezeWaitTimer();
        }
    }

    @Override
    public void onHandleUploadComplete() {
        Log.v(TAG, "UPLOAD COMPLETE");
        //reset retry attempts
        resetRetryDuration(mContext);
        // The head pair is removed only when both lists are non-empty, which keeps their indices
        // aligned.
        if(mUriToUpload.size() > 0 && mTokensTodelete.size() > 0 ){
            mUriToUpload.remove(0);
            mTokensTodelete.remove(0);
            currenItemsQueued = mUriToUpload.size();
        }
        if(mUriToUpload.size() == 0){
            // Clearing the notification and mTotalItems before switching leaves no stale progress
            // for the next batch.
            mNotificationManager.cancel(1);
            mTotalItems = 0 ;
            Log.v(TAG,"Hanlder upload complete- All files uploaded- Sending Intent complete");
            if(mNewUpdatesTriggerReceived> 0 ){
                switchState(new QueryingState(2));
            }else{
                switchState(new IdleState(mContext));
            }

        }else{
            try{
                // The same callback is reused for every item; its delete token is moved to the new
                // head before that item is enqueued.
                mUploadCallBack.setDeleteToken(mTokensTodelete.get(0));
                cancelFreezeTimer();
                this.freezeWaitTimer();
                // Example: with 3 items, the first completion leaves 2 and enqueues the new head;
                // after the third the list is empty and the branch above switches state.
                boolean status = enQueueUpload(mUploadCallBack,mUriToUpload.get(0));
                if(status == false){
                    postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
                }
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
                Log.e(TAG,"Error Getting upload uri or delete token");
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
            }catch(Exception e){
                e.printStackTrace();
                Log.e(TAG,"Error Enqueing upload");
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
            }
        }
    }

    /**
     * The server id comes from the "auto_upload_location" preference and may be null; a null
     * result makes both enqueue and cancel stop without contacting the service.
     */
    private ZumoFile getUploadDirectory() {
        final String serverId = mPreferences.getString(
                "auto_upload_location", null);
        Log.w(TAG, "ServerID:" + serverId);
        // always resolves the photo auto-upload folder, whatever the file's category
        ZumoFile destinationDir = ZumoFile.getAutoUploadFolder(serverId,
                FileCategory.Photo);
        return destinationDir;

    }

    @Override
    public void onHandleUploadFailed() {
        // pause AU
        Log.w(TAG,"Upload failed - Will try after exponential backoff time");
        //clear lists, clear call back.
        pauseUploads(false);
        switchState(new UploadFailedState());
    }

    /**
     * Cancels the in-flight head upload, clears both lists, removes the notification and calls
     * setLastFlag on the callback; with setIdle true it then switches to IdleState.
     */
    private void pauseUploads( boolean setIdle){
        Log.w(TAG,"Pausing Uploads..");
        if(mUriToUpload !=null && mTokensTodelete !=null){
            try{
                if(mUriToUpload.size() > 0 ){
                    cancelCurrent(mUriToUpload.get(0));
                }
            }catch(Exception e){
                e.printStackTrace();
                Log.w(TAG,"exception cancelling current upload");
            }
            mUriToUpload.clear();
            mTokensTodelete.clear();
        }
        if(mNotificationManager !=null)
            mNotificationManager.cancel(1);
        if(mUploadCallBack !=null){
            mUploadCallBack.setLastFlag();
        }
        if(setIdle){
            switchState(new IdleState());
        }

    }

    @Override
    public void onHandleCancelIntent() {
        Log.v(TAG,"Clearing upload list- Moving watermarks");
        //Cancel current upload
        if(mUriToUpload !=null && mUriToUpload.size() > 0 ){
            try {
                cancelCurrent(mUriToUpload.get(0));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"exception cancelling current upload");
            }
        }
        //clear list

        if(mUriToUpload !=null && mTokensTodelete !=null ){
            mUriToUpload.clear();
            mTokensTodelete.clear();
            if(mUploadCallBack !=null){
                mUploadCallBack.setLastFlag();
            }
        }

        //clear callback
        if(mUploadCallBack !=null){
            mUploadCallBack.setLastFlag();
        }
        //clear notification
        if(mNotificationManager !=null)
            mNotificationManager.cancel(1);
        //Set dB to move the Watermarks aggressively
        BackGroundQueryTasks.moveTimeStampToBottom(mContext);
        // and change the state to Idle
        resetRetryDuration(mContext);
        switchState(new IdleState());
    }

    @Override
    public void onHandleChargingStatusChange(boolean status) {
        AUPolicies policy = new AUPolicies(mContext);
        //Handle charging info, pause uploads if required
        if(!status){
            if (policy.isChargingRequired()) {
                pauseUploads(true);
                waitingItemsMessageNotification();
            }
        }
    }

    @Override
    public void onHandleWakeIntent() {
        // The counter is only incremented under this object's lock; it is read in
        // onHandleUploadComplete.
        synchronized (this) {
            mNewUpdatesTriggerReceived++;
        }

    }

    /**
     * Makes a new Timer on each call, so the callers that restart it run cancelFreezeTimer first.
     */
    private void freezeWaitTimer(){
        mTimer = new Timer();
        // run executes on the Timer's own thread, so the timeout is reported through UploadService
        // instead of changing state from that thread.
        mTimer.schedule( new TimerTask(){
            @Override
            public void run() {
                Log.w(TAG,"Upload freeze time out-switching to failed state");
                postTohandler("com.elrador.droid.service.autoupload.UPLOAD_FAILED");
            }
        }, 120000L );
    }

    @Override
    public void onHandleShutDown() {
        this.onHandleCancelIntent();
        switchState(new TerminateState());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onHandleUploadListUpdate(Intent intent) {
        ArrayList<String> urisList = intent.getExtras().getStringArrayList("uris");
        ArrayList<Long> tokenToDelete = (ArrayList<Long>) intent.getSerializableExtra("tokens");
        // Check if both are of same size
        if(urisList.size() != tokenToDelete.size()){
            Log.w(TAG,"Error adding new content in upload list - Will Schedule an attempt once this batch finishes");
        }else{
            Log.w(TAG,"Uri size is before update is:"+ mUriToUpload.size());
            if(urisList !=null && urisList.size()>0){
                mUriToUpload.addAll(urisList);
            }else{
                Log.w(TAG,"No new items to add");
            }
            Log.w(TAG,"Uri size is after update is:"+ mUriToUpload.size());
            Log.w(TAG,"Token size is before update is:"+ mTokensTodelete.size());
            if(tokenToDelete !=null && tokenToDelete.size()>0){
                mTokensTodelete.addAll(tokenToDelete);
            }else{
                Log.w(TAG,"No new tokens to add");
            }
            Log.w(TAG,"Token size is after update is:"+ mTokensTodelete.size());
        }
    }

    private void cancelFreezeTimer()
    {
        Log.v(TAG,"Removing any freeze upload timer");
        if(mTimer!=null)
            mTimer.cancel();
    }

    /**
     * Starts UploadService with the action string, so the report arrives through the service and
     * not as a direct call on this state.
     */
    private void postTohandler( String action ){
        mContext.startService(new Intent(action, null, mContext, UploadService.class));
    }

    /**
     * Runs a background query with a listener; when it reports the count of waiting items, a
     * NotifyUserActionRequired notification shows that count.
     */
    private void waitingItemsMessageNotification(){
        final BackGroundQueryTasks.WaitingItemsCallBack listener = new BackGroundQueryTasks.WaitingItemsCallBack() {
            @Override
            public void onQueryComplete(int new_waiting_items) {
                Log.w(TAG,"Notifying Cause");
                new NotifyUserActionRequired(mContext)
                        .prepareWaitingNotification(new_waiting_items);
            }
        };
        final BackGroundQueryTasks info = new BackGroundQueryTasks(mContext, listener, true);
        info.execute(3);
    }
}
