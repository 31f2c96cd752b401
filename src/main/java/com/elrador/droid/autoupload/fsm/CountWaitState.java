/*
 * Holds the machine while a background count query runs and reports to the caller's callback; a
 * config intent or settings change moves on to a querying state, and a shutdown cancels the query
 * before terminating.
 */
package com.elrador.droid.autoupload.fsm;

import android.content.Context;
import android.util.Log;

import com.elrador.droid.autoupload.BackGroundQueryTasks;

public class CountWaitState extends AuState{
	public static final String TAG= CountWaitState.class.getSimpleName();
	BackGroundQueryTasks countQuery;
	private FSMContext.QueryCallBack mCountCallBack;
	private Context mContext;
	public CountWaitState(Context context, FSMContext.QueryCallBack callBack)
	{
		mCountCallBack= callBack;
		mContext=context;
	}
	@Override
	public void onStart()
	{
		isWorking=true;
		// Runs the query asynchronously with argument 1; the task reference is kept so that
		// onHandleShutDown can cancel it.
		countQuery = (BackGroundQueryTasks) new BackGroundQueryTasks(mContext,mCountCallBack).execute(1);
	}
	@Override
	public void switchState(AuState newState) {
		Log.w(TAG,"Inside switch state-Switching to:"+newState.toString());
		onStop();
		FSMContext.getInstance().setState(newState);
		FSMContext.getInstance().getState().onStart();

	}

	@Override
	public void onHandleConfigIntent(boolean uploadExisting) {
		// Refreshes mContext from the singleton before handing uploadExisting on to the next
		// querying state.
		mContext=FSMContext.getInstance().getApplicationContext();
		switchState(new QueryingState(5,uploadExisting));
	}

	@Override
	public void onHandleSettingsChange() {
		Log.w(TAG,"state onSettingsChange");
		switchState(new QueryingState(2));

	}
	@Override
	public void onHandleWifiChange(boolean state) {
	}
	@Override
	public void onHandleDatasaverChange(boolean state) {
	}
	@Override
	public void onHandleSDCardMountUnMount(boolean state) {

	}
	@Override
	public void onHandleUmsChanges(boolean onchange) {

	}
	@Override
	public void onHandleShutDown()
	{
		// countQuery stays null if onStart never ran, so the cancel is guarded; cancel(true) may
		// interrupt a task already running.
		if(countQuery!=null)
		{
			countQuery.cancel(true);
		}
		switchState(new TerminateState());
	}
}
