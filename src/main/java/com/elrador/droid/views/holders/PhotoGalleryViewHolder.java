/*
 * Holds one full-screen gallery page: a FlexImageView and its loading bar, with calls to end
 * loading and reveal the image.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class PhotoGalleryViewHolder<T extends ZumoIdentifiable> extends ViewHolder {
	private FlexImageView<T> image;
	private ProgressBar progressBar;

	public PhotoGalleryViewHolder(Context context) {
		this(context, R.layout.gallery_item);
	}
	
	protected PhotoGalleryViewHolder(Context context, int referenceID) {
		super(context, referenceID);
		image = (FlexImageView<T>) getView().findViewById(R.id.image);
		progressBar = (ProgressBar)getView().findViewById(R.id.loader_progressbar);
		
		// Both layout params are forced to MATCH_PARENT so each page fills the Gallery and the
		// image fills its RelativeLayout parent whatever the XML says. The root needs Gallery
		// params because the Gallery is its parent.
		getView().setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public FlexImageView<T> getImage() {
		return image;
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	public void showImage() {
		image.setVisibility(View.VISIBLE);
	}
}
