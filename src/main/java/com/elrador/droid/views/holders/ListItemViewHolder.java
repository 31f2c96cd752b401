/*
 * Holds a generic two-line list row: it finds the header, thumbnail, frame, main text, arrow,
 * checkbox and icon widgets once, starts with the optional ones hidden, and offers a show/hide
 * call for each. A subclass may pass another layout through the protected constructor. The enabled
 * and disabled looks pair a text colour from resources with the FlexImageView availability flag.
 * They also copy the image's alpha onto its frame so both fade together.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class ListItemViewHolder<T extends ZumoIdentifiable> extends ViewHolder {
	private View header;
	private TextView headerText;
	private TextView headerCount;
	private ImageView checkmark;
	private FlexImageView<T> image;
	private ImageView imageFrame;
	private TextView mainText;
	private FrameLayout rightFrame;
	private TextView arrowText;
	private CheckBox checkBox;
	private ImageView downloadedIcon;
	private ImageView videoPlayIcon;
	private RelativeLayout imageContainer;
	/**
	 * Read once per holder from gray50 and gray80, so showEnabled and showDisabled need no
	 * resource lookups; protected so subclasses can reuse them.
	 */
	protected int mainTextColor;
	protected int disabledTextColor;

	public ListItemViewHolder(Context context) {
		this(context, R.layout.list_item_two_line);
	}
	
	protected ListItemViewHolder(Context context, int resourceID) {
		super(context, resourceID);
		header = getView().findViewById(R.id.layout_header);
		headerText = (TextView) getView().findViewById(R.id.label_header);
		headerCount = (TextView) getView().findViewById(R.id.label_header_count);
		checkmark = (ImageView) getView().findViewById(R.id.image_checkmark);
		image = (FlexImageView<T>) getView().findViewById(R.id.image);
		imageFrame = (ImageView) getView().findViewById(R.id.image_frame);
		mainText = (TextView) getView().findViewById(R.id.text_main);
		rightFrame = (FrameLayout) getView().findViewById(R.id.right_frame);
		arrowText = (TextView) getView().findViewById(R.id.text_arrow);
		checkBox = (CheckBox) getView().findViewById(R.id.checkbox);
		downloadedIcon = (ImageView) getView().findViewById(R.id.image_downloaded_icon);
		videoPlayIcon = (ImageView) getView().findViewById(R.id.play_icon);
		imageContainer = (RelativeLayout) getView().findViewById(R.id.image_container);
		
		mainTextColor = context.getResources().getColor(R.color.gray50);
		disabledTextColor = context.getResources().getColor(R.color.gray80);
		
		// A new row starts with the arrow, checkmark, downloaded icon, header, frame and checkbox
		// hidden, so callers show only what an item needs. The image, right frame and video icon
		// keep whatever visibility the layout gives them.
		hideArrow();
		hideCheckmark();
		hideDownloadedIcon();
		hideHeader();
		hideImageFrame();
		hideCheckBox();
	}
	
	public TextView getHeaderText() {
		return headerText;
	}
	
	public TextView getHeaderCount() {
		return headerCount;
	}
	
	public FlexImageView<T> getImage() {
		return image;
	}
	
	public ImageView getImageFrame() {
		return imageFrame;
	}
	
	public TextView getMainText() {
		return mainText;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public ImageView getDownloadedIcon() {
		return downloadedIcon;
	}

	public void hideArrow() {
		arrowText.setVisibility(View.GONE);
	}
	
	public void showArrow() {
		arrowText.setVisibility(View.VISIBLE);
	}
	
	public void showHeader() {
		header.setVisibility(View.VISIBLE);
	}
	
	public void hideHeader() {
		header.setVisibility(View.GONE);
	}
	
	public void showImageFrame() {
		imageFrame.setVisibility(View.VISIBLE);
	}
	
	public void hideImageFrame() {
		imageFrame.setVisibility(View.GONE);
	}
	
	public void showImage() {
		imageContainer.setVisibility(View.VISIBLE);
		image.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The container stays VISIBLE while only the image goes INVISIBLE, so the row keeps its
	 * indent. removeImage collapses the container instead to take back the space.
	 */
	public void hideImage() {
		imageContainer.setVisibility(View.VISIBLE);
		image.setVisibility(View.INVISIBLE);
	}
	
	public void removeImage() {
		imageContainer.setVisibility(View.GONE);
	}
	
	public void hideCheckmark() {
		checkmark.setVisibility(View.GONE);
	}
	
	public void showCheckBox() {
		checkBox.setVisibility(View.VISIBLE);
	}
	
	public void showVideoPlayIcon() {
		videoPlayIcon.setVisibility(View.VISIBLE);
	}
	
	public void hideCheckBox() {
		checkBox.setVisibility(View.GONE);
	}
	
	public void hideRightFrame() {
		rightFrame.setVisibility(View.GONE);
	}

	public void hideDownloadedIcon() {
		downloadedIcon.setVisibility(View.GONE);
	}

	public void hideVideoPlayIcon() {
		videoPlayIcon.setVisibility(View.GONE);
	}

	/**
	 * Order matters: setIsAvailable runs before the alpha is read, so the frame copies the image's
	 * alpha as it is after the availability change.
	 */
	public void showDisabled() {
		getMainText().setTextColor(disabledTextColor);
		getImage().setIsAvailable(false);
		getImageFrame().setAlpha(getImage().getAlpha());
	}

	/**
	 * Mirror of showDisabled. On a recycled row, calling this after showDisabled restores the
	 * normal text colour and copies the image's new alpha onto the frame.
	 */
	public void showEnabled() {
		getMainText().setTextColor(mainTextColor);
		getImage().setIsAvailable(true);
		getImageFrame().setAlpha(getImage().getAlpha());
	}

}
