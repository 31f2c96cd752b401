/*
 * Binds one row of the devices list to a server's state: title, summary, status label, enable
 * switch and progress spinner. Unlike the other holders, it wraps a row passed in rather than one
 * it builds. updateViewBasedOnStatus picks a look for each server state. updateStatus may then
 * override that look from the per-server preference and the app's online flag.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.views.SettingPreference;

public class MyDevicesViewHolder {

	TextView mTitle;
	TextView mSummary;
	TextView mStatus;
	Switch mSwitch;
	ProgressBar mProgress;
	Context mContext;

	public MyDevicesViewHolder(Context ctx, View row) {

		mTitle = (TextView) row.findViewById(R.id.text_main);
		mSummary = (TextView) row.findViewById(R.id.text_sub);
		mStatus = (TextView) row.findViewById(R.id.text_status);
		mSwitch = (Switch) row.findViewById(R.id.switch_option);
		mProgress = (ProgressBar) row.findViewById(R.id.loader_progress);
		mContext = ctx;
	}

	/**
	 * The null and isEnabled checks here and in the next setters make the call do nothing when the
	 * row lacks the widget or the widget is disabled.
	 */
	public void setSummary(String text) {
		if (mSummary != null && mSummary.isEnabled()) {
			mSummary.setText(text);
		}
	}

	public void setTitle(String text) {
		if (mTitle != null && mTitle.isEnabled()) {
			mTitle.setText(text);
		}
	}

	public void hideStatus() {
		if (mStatus != null && mStatus.isEnabled()) {
			mStatus.setVisibility(View.INVISIBLE);
		}
	}

	public void hideSwitch() {
		if (mSwitch != null && mSwitch.isEnabled()) {
			mSwitch.setVisibility(View.GONE);
		}
	}

	public void setChecked(boolean status) {
		if (mSwitch != null && mSwitch.isEnabled()) {
			mSwitch.setChecked(status);
		}
	}

	public Switch getSwitch() {
		return mSwitch;
	}

	public void hideProgressBar() {
		mProgress.setVisibility(View.GONE);
	}

	private void updateOfflineView() {
		
		mStatus.setText(mContext.getString(R.string.lib_offline));
		mStatus.setTextColor(mContext.getResources().getColor(R.color.gray40));
		mSummary.setVisibility(View.VISIBLE);
		mSwitch.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
	}

	private void updateSyncView() {
		mStatus.setText(mContext.getString(R.string.lib_sync));
		mStatus.setTextColor(mContext.getResources().getColor(R.color.amaze_green));
		mSummary.setVisibility(View.VISIBLE);
		mSwitch.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	private void updateOnlineView() {
		mStatus.setText(mContext.getString(R.string.online));
		mStatus.setTextColor(mContext.getResources().getColor(R.color.amaze_green));
		mSummary.setVisibility(View.VISIBLE);
		mSwitch.setVisibility(View.VISIBLE);
		
		mProgress.setVisibility(View.GONE);
	}

	private void updateConnView() {
		mStatus.setText(mContext.getString(R.string.conn));
		mStatus.setTextColor(mContext.getResources().getColor(R.color.amaze_green));
		mSummary.setVisibility(View.VISIBLE);
		mSwitch.setVisibility(View.VISIBLE);
		
		mProgress.setVisibility(View.GONE);
	}

	/**
	 * Runs after the state view, so its settings win. The preference key is server_id. plus the
	 * id, and it defaults to true. For example, a server in SYNC whose key is false ends with the
	 * status hidden and the spinner gone. If the key is true but the app is offline, the label
	 * reads lib_disabled in gray40 whatever the state.
	 */
	private void updateStatus(String serverId) {

		if (!SettingPreference.getBoolPreference(mContext, "server_id." + serverId,
				true)) {
			mStatus.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.GONE);
		} else if (!ZumoDroid.isOnline()) {
			mStatus.setText(mContext.getString(R.string.lib_disabled));
			mStatus.setTextColor(mContext.getResources().getColor(R.color.gray40));
			mSummary.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Local content is left untouched. Any state other than OFFLINE, SYNC or CONN, null included,
	 * falls through to the online look. Any exception is caught and dropped, leaving the row as
	 * far as it had been updated.
	 */
	public void updateViewBasedOnStatus(FetchMediaCount.ServerState status, String serverId) {
		try {
			if (!LocalContent.isLocal(serverId)) {
				if (status == FetchMediaCount.ServerState.OFFLINE) {
					updateOfflineView();
				} else if (status == FetchMediaCount.ServerState.SYNC) {
					updateSyncView();
				}
				
				else if (status == FetchMediaCount.ServerState.CONN) {
					updateConnView();
				} else {
					updateOnlineView();
				}
				
				mStatus.setVisibility(View.VISIBLE);
				updateStatus(serverId);
			}

		} catch (Exception e) {
		}
	}
}
