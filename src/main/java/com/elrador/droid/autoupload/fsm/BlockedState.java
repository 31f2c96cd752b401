/*
 * A state whose settings, wifi, data saver, SD card and UMS handlers do nothing, so only a
 * shutdown moves the machine on, to a TerminateState.
 */
package com.elrador.droid.autoupload.fsm;

import android.content.Context;

/**
 * A blocking state that ignores all events except shutdown
 */

public class BlockedState extends AuState{
	private static final String TAG = QueryingState.class.getSimpleName();
	public BlockedState(Context context) {
	}
	@Override
	public void switchState(AuState newState) {
		// Stops this state before the singleton holds the new one, then starts whatever getState
		// returns, which is the state just set.
		onStop();
		FSMContext.getInstance().setState(newState);
		FSMContext.getInstance().getState().onStart();
	}
	@Override
	public void onHandleSettingsChange() {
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
	public void onHandleShutDown() {
		switchState(new TerminateState());
	}
}
