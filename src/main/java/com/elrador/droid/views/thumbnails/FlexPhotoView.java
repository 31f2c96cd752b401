/*
 * Adds a progress spinner to the photo thumbnail view that fades in over a configurable time and
 * can be hidden at once, with a flag recording whether it is currently shown. The fade time is
 * read from the layout attributes during construction and stays 500 ms when no attributes are
 * given. A spinner must be attached with setSpinnerView first; until then showSpinner and
 * hideSpinnerNow do nothing. Each of them also does nothing when the flag already matches the
 * requested state.
 */
package com.elrador.droid.views.thumbnails;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.droid.R;

public class FlexPhotoView extends FlexImageView<ZumoPhoto> {

    final static private String TAG = FlexPhotoView.class.getSimpleName();

    private int mSpinnerFadeTime = 500;
    private boolean mSpinnerIsVisible = false;
    ProgressBar mSpinner;
    ObjectAnimator mShowSpinner, mHideSpinner;

    public FlexPhotoView(Context context) {
        super(context);
        init(null);
    }

    public FlexPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FlexPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Resource names have the form "package:type/entry", so splitting on "/" leaves just the
     * attribute name to look up in the app's own namespace. Any failure to resolve the name is
     * swallowed.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // read in spinner properties
            String mNamespace = "http://schemas.android.com/apk/res/" + getContext().getPackageName();
            String mPropertyName = "";
            try {
                // resource ID of the spinner fade time attribute
                mPropertyName = getContext().getResources().getResourceName(R.attr.spinnerFadeTime);
                mPropertyName = mPropertyName.split("/")[1];
            } catch (Exception ignored) {
            }
            mSpinnerFadeTime = attrs.getAttributeIntValue(mNamespace, mPropertyName, 500);
        }
    }

    /**
     * Only swaps the reference; it logs when a different spinner was already attached.
     */
    public void setSpinnerView(ProgressBar spinner) {
        if (mSpinner != null && mSpinner != spinner) {
            Log.i(TAG, "Referencing new spinner");
        }
        mSpinner = spinner;
    }

    public void showSpinner() {
        if (mSpinner != null && !mSpinnerIsVisible) {
            // Ending a running fade first jumps it to its final alpha, so the new fade starts from
            // a settled state.
            if (mHideSpinner != null && mHideSpinner.isRunning()) {
                mHideSpinner.end();
            }
            if (mShowSpinner != null && mShowSpinner.isRunning()) {
                mShowSpinner.end();
            }
            if (mShowSpinner != null) {
                mShowSpinner.removeAllListeners();
            }
            // Setting the flag before the fade starts makes repeated calls during the fade no-ops.
            mSpinnerIsVisible = true;
            mShowSpinner = ObjectAnimator.ofFloat(mSpinner, "alpha", 0f, 1f);
            mShowSpinner.setDuration(mSpinnerFadeTime);
            mShowSpinner.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator a) {
                    // The spinner is made visible only once the fade actually begins, so it
                    // appears starting at alpha 0.
                    if (mSpinner != null) {mSpinner.setVisibility(VISIBLE);}
                }
            });
            mShowSpinner.start();
        }
    }

    /**
     * Hides with no fade animation, after ending any running show fade.
     */
    public void hideSpinnerNow() {
        if (mSpinner != null && mSpinnerIsVisible) {
            if (mShowSpinner != null && mShowSpinner.isRunning()) {
                mShowSpinner.end();
            }
            if (mHideSpinner != null && mHideSpinner.isRunning()) {
                mHideSpinner.end();
            }
            if (mHideSpinner != null) {
                mHideSpinner.removeAllListeners();
            }
            mSpinnerIsVisible = false;
            mSpinner.setVisibility(GONE);
        }
    }
}
