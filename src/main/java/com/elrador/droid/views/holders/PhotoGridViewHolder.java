/*
 * Holds one photo grid cell plus the data bound to it: the media item, its album, section title,
 * server id, position and a dirty flag. reset finds the child views again and clears per-cell data
 * so the holder can be reused for another position; the constructor calls it first. The photo view
 * is kept only through a WeakReference, so getImage and the getView fallback may return null once
 * it has been collected. The accessors for the media, album and dirty flag are synchronized, so
 * another thread can read or set them under the holder's lock.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.views.thumbnails.FlexImageView;

import java.lang.ref.WeakReference;

public class PhotoGridViewHolder<T extends ZumoIdentifiable> extends ViewHolder {

	protected static final String TAG = PhotoGridViewHolder.class.getSimpleName();
	private WeakReference<FlexImageView<T>> mPhotoView;
	private ProgressBar mProgressBar;
	private ImageView mFolderIcon;
	private TextView mMainText;
	private TextView mSubText;
	private LinearLayout mLabelContainer;
	private ZumoPhotoAlbum mAlbum = null;
	private ImageView mVideoPlayIcon;
	/**
	 * Starts true and goes back to true on every reset, marking the cell as needing fresh content
	 * until a caller clears it.
	 */
	private boolean mIsDirty = true;
	private String mSectionTitle;
	private String mServerID;
	private int mPosition;
	private boolean mAlbumUpdated = false;
	private T mZumoMedia;
	private int mainTextColor;
	private int disabledTextColor;

	public PhotoGridViewHolder(Context context, String serverID, Integer refId, int position) {
		super(context, refId);
		reset(serverID, position);
		mainTextColor = context.getResources().getColor(R.color.gray50);
		disabledTextColor = context.getResources().getColor(R.color.gray80);
	}

	/**
	 * Every lookup runs again on each reset, and all optional overlays end up hidden. The
	 * show/hide helpers check for null, so layouts without a label, folder icon or play icon still
	 * work.
	 */
	public void reset(String serverID, int position) {
		mPosition = position;
		mServerID = serverID;
		mAlbumUpdated = false;
		mIsDirty = true;
		mAlbum = null;
		mSectionTitle = null;
		// The progress bar is hidden outright on reset, and nothing in this class shows it again.
		mProgressBar = (ProgressBar) super.getView().findViewById(R.id.loader_progressbar);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
		mMainText = (TextView) super.getView().findViewById(R.id.text_main);
		mSubText = (TextView) super.getView().findViewById(R.id.text_sub);
		mFolderIcon = (ImageView) super.getView().findViewById(R.id.image_folder_icon);
		mLabelContainer = (LinearLayout) super.getView().findViewById(R.id.text_label_container);
		mVideoPlayIcon = (ImageView) getView().findViewById(R.id.video_play_icon);
		FlexImageView<T> image = (FlexImageView<T>) getView().findViewById(R.id.photo);
		mPhotoView = new WeakReference<FlexImageView<T>>(image);

		hideMainText();
		hideSubText();
		hideFolderIcon();
		hideLabel();
		hideVideoPlayIcon();
	}

	public synchronized FlexImageView<T> getImage() {
		return (mPhotoView == null) ? null : mPhotoView.get();
	};

	// Falls back to the photo view when the base view is missing
	@Override
	public View getView() {
		View v = super.getView();
		if (v == null) {
			return mPhotoView.get();
		} else {
			return v;
		}
	}

	/**
	 * Only a non-null ZumoPhoto whose isVideo returns true gets the play icon, which is brought in
	 * front of the photo and laid out again. Other media leave the icon as reset left it, hidden.
	 */
	public synchronized void setZumoMedia(T photo) {
		mZumoMedia = photo;
		if (photo != null && photo instanceof ZumoPhoto) {
			if (((ZumoPhoto) photo).isVideo()) {
				if (getView() != null) {
					showVideoPlayIcon();
					mVideoPlayIcon.bringToFront();
					mVideoPlayIcon.requestLayout();
				}
			}
		}
	}

	public synchronized void setZumoAlbum(ZumoPhotoAlbum album) {
		mAlbum = album;
	}

	public synchronized T getZumoMedia() {
		return mZumoMedia;
	}

	public synchronized ZumoPhotoAlbum getZumoAlbum() {
		return mAlbum;
	}

	public void setSectionTitle(String mSectionIndex) {
		this.mSectionTitle = mSectionIndex;
	}

	public synchronized void setIsDirty(boolean isDirty) {
		mIsDirty = isDirty;
	}

	public synchronized boolean getIsDirty() {
		return mIsDirty;
	}

	public TextView getMainText() {
		return mMainText;
	}

	public TextView getSubText() {
		return mSubText;
	}

	public String getSectionTitle() {
		return this.mSectionTitle;
	}

	/**
	 * These two need getImage to return the live photo view, since the weak reference may have
	 * been cleared.
	 */
	public void showEnabled() {
		getMainText().setTextColor(mainTextColor);
		getImage().setIsAvailable(true);
	}

	public void showDisabled() {
		getMainText().setTextColor(disabledTextColor);
		getImage().setIsAvailable(false);
	}

	public void showLabel() {
		if (mLabelContainer != null) {
			mLabelContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideLabel() {
		if (mLabelContainer != null) {
			mLabelContainer.setVisibility(View.GONE);
		}
	}

	public void showMainText() {
		if (mMainText != null) {
			mMainText.setVisibility(View.VISIBLE);
		}
	}

	public void hideMainText() {
		if (mMainText != null) {
			mMainText.setVisibility(View.GONE);
		}
	}

	public void showSubText() {
		if (mSubText != null) {
			mSubText.setVisibility(View.VISIBLE);
		}
	}

	public void hideSubText() {
		if (mSubText != null) {
			mSubText.setVisibility(View.GONE);
		}
	}

	public void showFolderIcon() {
		if (mFolderIcon != null) {
			mFolderIcon.setVisibility(View.VISIBLE);
		}
	}

	public void hideFolderIcon() {
		if (mFolderIcon != null) {
			mFolderIcon.setVisibility(View.GONE);
		}
	}

	public void showVideoPlayIcon() {
		if (mVideoPlayIcon != null) {
			mVideoPlayIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the icon's place in the cell layout.
	 */
	public void hideVideoPlayIcon() {
		if (mVideoPlayIcon != null) {
			mVideoPlayIcon.setVisibility(View.INVISIBLE);
		}
	}
}
