package com.elrador.droid.views.thumbnails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrador.api.interfaces.ZumoIdentifiable;

public class FlexImageView<T extends ZumoIdentifiable> extends ImageView {
	
	/**
	 * Resource ID of the default image to use when no thumbnail is
	 * available.
	 */
	protected int defaultImageId;
	
	/**
	 * File which this view should load and display the thumbnail for.
	 */
	
	protected T file;

    private boolean mIsLoading = false;
    private boolean mIsAvailable = true;

	
	public FlexImageView(Context context) {
		super(context);
	}
	
	
	public FlexImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public FlexImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sets the default image to use when the associated file has
	 * no thumbnail.
	 * 
	 * Requires that the resourceID be a valid Android resource ID
	 * for a drawable resource (i.e. android.R.drawable.my_image).
	 * 
	 * If resourceID <= 0, then no default image will be used.
	 * 
	 * @param resourceID drawable resource ID of the default image
	 */
	public void setDefaultImageId(int resourceID) {
		this.defaultImageId = resourceID;
		// The default is shown at once only when no file is bound, so a bound file's thumbnail is
		// not replaced.
		if(file == null) {
			displayDefaultImage();
		}
	}



	/**
	 * Clears the thumbnail this view was associated with
	 */
	public void clearThumbnail() {
		setFile(null);
	}

    void setFile(T file) {
		// The check is by identity, not equals(), so a different object with the same ids still
		// resets the view to the default image. Null always resets, so clearThumbnail() restores
		// the default even when no file was set.
		if (file == null || this.file != file) {
			this.file = file;
			displayDefaultImage();
		}
    }

    public T getFile() {
		return file;
    }
	private void displayDefaultImage() {
		// An ID of zero or less leaves the current drawable as it is rather than clearing it.
		if(this.defaultImageId > 0) {
			setImageResource(defaultImageId);
		}
	}

	@Override
	public void requestLayout() {
		// Intentionally empty: layout requests from this view are ignored
	}

 	 

	@Override
	public String toString() {
		return super.toString() + " DefaultImage=" + defaultImageId + ", File=" + getFile();
	}

    private void updateAlpha() {
        // Either flag dims the view to 0.4, and full opacity needs both to be clear. Each flag is
        // stored separately so that clearing one does not undo the other.
        if (mIsLoading || !mIsAvailable) {
            setAlpha(0.4f);
        } else {
            setAlpha(1.0f);
        }
    }

    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
        updateAlpha();
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setIsAvailable(boolean isAvailable) {
        mIsAvailable = isAvailable;
        updateAlpha();
    }
}
