/*
 * Keeps the widgets of one download list row so callers can fill the title, icons and info text
 * and toggle the status text and progress bar. A subclass can pass its own layout through the
 * protected constructor, as long as that layout uses the same ids.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;

public class DownloadListItemViewHolder<T extends ZumoIdentifiable> extends ViewHolder {
	
	private ImageView downloadIcon;
	private ImageView actionIcon;
	private TextView downloadTitle;
	private TextView infoText;
	private TextView status;
	private ProgressBar statusProgress;
	
	public DownloadListItemViewHolder(Context context) {
		this(context, R.layout.list_item_download);
	}
	
	protected DownloadListItemViewHolder(Context context, int resourceID) {
		super(context, resourceID);
		
		// Each lookup reads getView() again. If the given layout lacks an id, its field stays null
		// and the matching getter returns null.
		downloadIcon = (ImageView) getView().findViewById(R.id.image_download_icon);
		actionIcon = (ImageView) getView().findViewById(R.id.image_action_icon);
		downloadTitle = (TextView) getView().findViewById(R.id.text_download_title);
		infoText = (TextView) getView().findViewById(R.id.text_info);
		status = (TextView) getView().findViewById(R.id.text_status);
		statusProgress = (ProgressBar) getView().findViewById(R.id.loader_progress);
	}

	public TextView getTitle() {
		
		return downloadTitle;
	}
	
	public ImageView getDownloadIcon() {
		return downloadIcon;
	}
	
	public ImageView getActionIcon() {
		return actionIcon;
	}

	public TextView getInfo() {
		return infoText;
	}

	public TextView getStatus() {
		
		return status;
	}
	
	public void showStatus() {
		status.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE rather than GONE, here and in hideProgress, so the row keeps its space and nearby
	 * views do not shift as the status comes and goes.
	 */
	public void hideStatus() {
		status.setVisibility(View.INVISIBLE);
	}

	public ProgressBar getProgress() {
		
		return statusProgress;
	}
	
	public void showProgress() {
		statusProgress.setVisibility(View.VISIBLE);
	}
	
	public void hideProgress() {
		statusProgress.setVisibility(View.INVISIBLE);
	}
}
