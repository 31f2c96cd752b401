package com.elrador.droid.activities.photos;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.FlexPhotoView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

/** 
 * Fragment that displays a photo gallery sized image.
 */
public class PhotoGalleryFragment extends Fragment {
    private static final String TAG = PhotoGalleryFragment.class.getSimpleName();
    
    /**
     * UNINITIALIZED lasts until loadPreview runs with a photo. LOADING lasts while the
     * full-resolution request is pending. The request callbacks then set READY or FAILED.
     */
    public enum LoadState {
        UNINITIALIZED,
        LOADING,
        READY,
        FAILED
    }
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private PointF mMidPoint;


    private boolean mScaling = false;
    private boolean mZooming = false;
    private boolean mTranslating = false;
    

    /** Content view that draws the image */
    private FlexPhotoView mPhotoView;
    
    /** Image scale factor. */
    private float mScaleFactor;
    
    /**
     * This is amount of padding around the image.
     */
    private float mPadding;


    
    // Position in images list, used by swipe on fragment
    public Integer position = 0;
    public ZumoPhoto mPhoto = null;
    public boolean mInSlideShow = false;
    public LoadState mState = LoadState.UNINITIALIZED;

    
    /**
     * Because the instance is retained, mPhoto, position and mState survive rotation, and onCreate
     * and onDestroy are not called for that change.
     */
    public PhotoGalleryFragment() {
        // Enables saving of the fragment on orientation change
        setRetainInstance(true);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every new instance starts at fit scale with no gesture or animation marked active.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mScaleFactor = 1.0f;
        mScaling = false;
        mZooming = false;
        mTranslating = false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancels the lowres and hires thumbnail requests
        ThumbnailManagerFactory.getInstance().getThumbManager(true).cancelRequest(
                mPhoto,
                ZumoServiceConnection.getInstance());
        
        // The full-resolution request can only still be pending before a callback has set READY or
        // FAILED. After that there is nothing to cancel.
        if(mState != LoadState.FAILED && mState != LoadState.READY)
        {
            ThumbnailManagerFactory.getInstance().getThumbManager(false).cancelRequest(
                    mPhotoView,
                    mPhoto,
                    ZumoServiceConnection.getInstance());
        }
        
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The 18dp padding is converted to pixels for the current density. For example, at density
        // 1.5 it is 27px.
        mPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                18.0f,
                getResources().getDisplayMetrics());
        // The parent does not clip its children, so the frame's content is not cut at its own
        // bounds.
        if (container != null) {
            container.setClipChildren(false);
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setLayoutParams(params);
        mPhotoView = new FlexPhotoView(getActivity()) {
            
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The fit depends on the view's size, so every size change (first layout,
                // rotation) refits the image and drops the zoom back to 1.
                super.onSizeChanged(w, h, oldw, oldh);

                resetImageMatrix();
            }
        };
        mPhotoView.setLayoutParams(params);
        mPhotoView.setDefaultImageId(0);
        mPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
        frame.addView(mPhotoView);
        
        // Setup a spinner
        // This spinner will get shown by mPhotoView
        ProgressBar spinner = new ProgressBar(
                getActivity(),
                null,
                android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminate(true);
        spinner.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));
        spinner.setVisibility(View.GONE);
        mPhotoView.setSpinnerView(spinner);
        frame.addView(spinner);
        
        
        // This must run after mPhotoView is built, because it dereferences the view. mPhoto and
        // mInSlideShow must be set before onCreateView.
        loadPreview();

        // Setup gesture engines
        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureListener());

        mPhotoView.setOnTouchListener(new TouchListener());
        mPhotoView.setScrollContainer(true);

        return frame;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    
    public void addImageTransition()
    {
        if( mPhotoView != null && mPhotoView.getDrawable() != null)
        {
            
            // In a slideshow, the image cross-fades in from a transparent layer over 500ms.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]
                    {new ColorDrawable(Color.TRANSPARENT), mPhotoView.getDrawable()});
            mPhotoView.setImageDrawable(td);
            td.startTransition(500);     
        }
    }
    
    public LoadState getState()
    {
        return mState;
    }
    
    
    public void showSpinner()
    {
        if(mPhotoView != null)
        {
            mPhotoView.showSpinner();
        }
    }
    
    public void hideSpinnerNow()
    {
        if(mPhotoView != null)
        {
            mPhotoView.hideSpinnerNow();
        }
    }

    //================================================================================
    // Loading of media
    //================================================================================
    
    private final void loadPreview() {
        // The low-resolution manager supplies a quick preview for remote photos. The
        // full-resolution manager is always asked for the final image when a photo is set.
        ThumbnailManager lowRezTmbMngr = ThumbnailManagerFactory.getInstance().getThumbManager(true);
        ThumbnailManager hiRezTmbMngr = ThumbnailManagerFactory.getInstance().getThumbManager(false);

        // If displaying photo for the first time, then display a preview if
        // one is available.
        if (mPhoto == null) {
            // Apply the loading overlay so user knows that something is
            // happening.
            mPhotoView.setIsLoading(true);
            // With no photo nothing is requested, so mState stays UNINITIALIZED.
            mPhotoView.setDefaultImageId(R.drawable.default_photo_large);
        } else {
            // Only handle previews for remote photos outside of a slideshow.
            if (!LocalContent.isLocal(mPhoto.getServerId()) && !mInSlideShow) {
                if (!lowRezTmbMngr.hasThumbnailCached(mPhoto)
                        && !lowRezTmbMngr.hasThumbnailFileCached(mPhoto)) {
                    // A cached full-resolution image arrives through the request below, so a
                    // preview fetch would add nothing.
                    if(hiRezTmbMngr.hasThumbnailCached(mPhoto)
                            || hiRezTmbMngr.hasThumbnailFileCached(mPhoto)) {
                        // Skip prefetching if we have a full-rez image cached
                    } else {

                        // If we don't have a preview cached, then fetch the
                        // preview and display the overlay indicating that
                        // something is happening.
                        mPhotoView.setIsLoading(true);
                        mPhotoView.setDefaultImageId(R.drawable.default_photo_large);
                        // No view is passed, so the fetched preview is not bound to mPhotoView
                        // here. The loading overlay stays until the full-resolution callback.
                        lowRezTmbMngr.prefetchThumbnail(mPhoto,
                                                        ZumoServiceConnection.getInstance());
                    }
                } else {
                    // The cached preview is bound to the view. Its size differs from the final
                    // image, so it is refitted when it arrives.
                    lowRezTmbMngr.requestThumbnail(mPhoto,
                                                   mPhotoView,
                                                   ZumoServiceConnection.getInstance(),
                                                   lowRezTmbMngr.new OnImageLoadedDelegate<ZumoPhoto>() {
                                                       @Override
                                                       public void onImageLoaded(ZumoPhoto file,
                                                                                 FlexImageView<ZumoPhoto> image,
                                                                                 Uri path) {
                                                           resetImageMatrix();
                                                       }
                                                    });              
                    mPhotoView.setIsLoading(false);
                }
            } else {
                // Disable the loading overlay since this is either a local
                // photo or we are in a slideshow.
                mPhotoView.setDefaultImageId(0);
            }
            

            // mState is set before the request so that onDestroy cancels it if the fragment goes
            // away first.
            mState = LoadState.LOADING;
            hiRezTmbMngr.requestThumbnail(mPhoto,
                                          mPhotoView,
                                          ZumoServiceConnection.getInstance(),
                                          hiRezTmbMngr.new OnImageLoadedDelegate<ZumoPhoto>() {
                                              @Override
                                              public void onImageLoaded(ZumoPhoto file,
                                                      FlexImageView<ZumoPhoto> image,
                                                      Uri path) {
                                                  // This is true only when the loading overlay was
                                                  // off, meaning a preview was already on screen. Only
                                                  // then is the user's zoom and pan carried over.
                                                  boolean needTransition = !image.isLoading();
                                                  image.setIsLoading(false);
                                                  mState = LoadState.READY;
                                                  
                                                  // The matrix values are read before
                                                  // resetImageMatrix, which refits the matrix and sets
                                                  // mScaleFactor to 1. values[2] and values[5] are the
                                                  // x and y translation.
                                                  Matrix m = mPhotoView.getImageMatrix();
                                                  float[] values = new float[9];
                                                  m.getValues(values);
                                                  float nextScaleFactor = mScaleFactor;
                                                  float oldTransX = values[2];
                                                  float oldTransY = values[5];

                                                  // Home image center
                                                  resetImageMatrix();
                                                  
                                                  // The old zoom is reapplied to the fitted matrix,
                                                  // then the old translation is written back. For
                                                  // example, a preview at 2.5x panned to x=-300 shows
                                                  // the full image at 2.5x with x=-300.
                                                  if (needTransition && nextScaleFactor != 1.0f) {
                                                      setImageScale(nextScaleFactor, 0f, 0f);
                                                      m = mPhotoView.getImageMatrix();
                                                      m.getValues(values);
                                                      values[2] = oldTransX;
                                                      values[5] = oldTransY;
                                                      m.setValues(values);
                                                      // resetImageMatrix cleared mScaleFactor, so the
                                                      // carried-over zoom is stored again.
                                                      mScaleFactor = nextScaleFactor;
                                                      mPhotoView.setImageMatrix(m);
                                                      
                                                      if(nextScaleFactor != 1.0f)
                                                      {
                                                        ((PhotoSwipeActivity)getActivity()).setSwipe(false, position);
                                                      }
                                                  }
                                                  
                                                  if (mInSlideShow) {
                                                      addImageTransition();
                                                  }
                                              }

                                              @Override
                                              public void onImageNotFound(ZumoPhoto file,
                                                                          FlexImageView<ZumoPhoto> image) {
                                                  // FAILED also stops onDestroy from cancelling the
                                                  // full-resolution request.
                                                  Log.w(TAG, PhotoGalleryFragment.this + " Thumbnail failed to load: " + file);
                                                  image.setIsLoading(false);
                                                  mState = LoadState.FAILED;
                                                  resetImageMatrix();
                                              }
                                          });
        }
    }    
    

    //================================================================================
    // Control methods
    //================================================================================
        
    /**
     * Applies the new zoom scale factor to the supplied coordinates
     *
     * @param factor New zoom factor. This value is NOT clamped, cumulative.
     */
    private void setImageScale(float factor, float mx, float my) {
        // Copy the current matrix locally. DO NOT modify the base matrix.
        Matrix im = new Matrix(mPhotoView.getImageMatrix());
        // postScale keeps (mx, my) fixed on screen. The factor multiplies the current matrix, so
        // it is relative. Callers pass new/old scale, not an absolute zoom.
        im.postScale(factor, factor, mx, my);
        
        mPhotoView.setImageMatrix(im);
        mPhotoView.invalidate();
    }

    /**
     * Updates current translations on the canvas. Before using the supplied offsets,
     * this method will ensure that they are properly limited to the current bounding
     * drawable bounds.
     *
     * @param deltaX Translate by this amount
     * @param deltaY Translate by this amount
     */
    private void setImageTranslation(float deltaX, float deltaY) {
        // Normalise the translation offsets to the current boundaries
        RectF dRectF = getScaledBitmapRect();
        // The rect only carries a pair of offsets: left is dx and top is dy. right and bottom are
        // unused.
        RectF scrollRectF = new RectF(deltaX, deltaY, 0, 0);
        boundLimitRect(dRectF, scrollRectF);
        
        // Copy the current matrix and update the translate components
        Matrix im = new Matrix(mPhotoView.getImageMatrix());
        im.postTranslate(scrollRectF.left, scrollRectF.top);
        mPhotoView.setImageMatrix(im);
    }

    /**
     * Resets the bounding matrix to an initial scale that fits the bitmap
     * completely and centers it.
     */
    private void resetImageMatrix() {
        // The reset copy is filled from scratch. It replaces the view's matrix only through
        // setImageMatrix.
        Matrix im = new Matrix(mPhotoView.getImageMatrix());
        im.reset();

        RectF dRectF = getDrawableBounds();
        if (dRectF != null) {
            RectF vRectF = getViewRect();
            // CENTER fits the whole drawable inside the padded view rect, keeps the aspect ratio
            // and centers it. For example, 2000x1000 into a 764x1164 rect gives scale 0.382 and a
            // 764x382 image centered vertically.
            im.setRectToRect(dRectF, vRectF, Matrix.ScaleToFit.CENTER);
        } else {
            // With no drawable, the identity matrix is applied.
            Log.w(TAG, "Drawable bounds are null!");
        }
        
        mPhotoView.setImageMatrix(im);
        mPhotoView.invalidate();
        mScaleFactor = 1.0f;
        
        // Enable swipe
        ((PhotoSwipeActivity)getActivity()).setSwipe(true, position);
        // mMidPoint must be taken after the fitted matrix is set. Zoom-out measures the pan
        // against it.
        mMidPoint = calculateCenterVector();
    }

    /**
     * @return The valid rect within the view.
     */
    private RectF getViewRect() {
        RectF vRectF = new RectF(0, 0, mPhotoView.getWidth(), mPhotoView.getHeight());
        vRectF.inset(mPadding, mPadding);
        return vRectF;
    }

    /**
     * @return The loaded drawable bounds or null if no drawable is present.
     */
    private RectF getDrawableBounds() {
        Drawable drawable = mPhotoView.getDrawable();
        return ((drawable == null)
            ? null
            : new RectF(0.0f, 0.0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
    }

    /**
     * @return The bounds of the current bitmap or null if no bitmap is loaded.
     */
    private RectF getScaledBitmapRect() {
        Drawable drawable = mPhotoView.getDrawable();
        RectF dRectF = null;
        
        if (drawable == null) {
            dRectF = null;
        } else {
            Matrix m = mPhotoView.getImageMatrix();
            dRectF = getDrawableBounds();
            // The inset is applied in drawable pixels before mapping, so on screen it grows with
            // zoom. At scale 2, 18px becomes 36px per side.
            dRectF.inset(mPadding, mPadding);
            m.mapRect(dRectF);
        }
        return dRectF;
    }

    /**
     * Used for constraining image translations to present image to
     * maximum amount of users display area on the screen.
     *
     * @param bitmapRect The rect of the current bitmap.
     * @param scrollXY By ref, the result offsets to apply to match
     * image boundaries.
     */
    private void boundLimitRect(RectF bitmapRect, RectF scrollXY) {
        // Offsets are adjusted so an image larger than the view cannot expose a gap at its edges.
        // Movement along an axis is dropped when the image fits in that direction.
        // Results are truncated to whole pixels. For example, left=-50, right=1000, width 800,
        // dx=80 gives dx=50, so the left edge lands at 0.
        float vWidth = mPhotoView.getWidth();
        float vHeight = mPhotoView.getHeight();

        if (bitmapRect.top >= 0 && bitmapRect.bottom <= vHeight) {
            scrollXY.top = 0;
        }
        if (bitmapRect.left >= 0 && bitmapRect.right <= vWidth) {
            scrollXY.left = 0;
        }
        if (bitmapRect.top + scrollXY.top >= 0
                && bitmapRect.bottom > vHeight) {
            scrollXY.top = (int) (0 - bitmapRect.top);
        }
        if (bitmapRect.bottom + scrollXY.top <= vHeight - 0
                && bitmapRect.top < 0) {
            scrollXY.top = (int) (vHeight - 0 - bitmapRect.bottom);
        }
        if (bitmapRect.left + scrollXY.left >= 0
                && bitmapRect.right > vWidth) {
            scrollXY.left = (int) (0 - bitmapRect.left);
        }
        if (bitmapRect.right + scrollXY.left <= vWidth - 0
                && bitmapRect.left < 0) {
            scrollXY.left = (int) (vWidth - 0 - bitmapRect.right);
        }
    }

    /**
     * Calculates displayed bitmap's center (x,y) coordinates in view space
     *
     * @return The coordinate vector signifying the bitmaps center position
     */
    private PointF calculateCenterVector() {
        RectF dRectF = getScaledBitmapRect();
        PointF point = new PointF(0, 0);
        if (dRectF != null) {
            // The center is that of the inset, mapped rect, which is the same as the center of the
            // drawn image.
            point.x = dRectF.left + (dRectF.right - dRectF.left) * 0.5f;
            point.y = dRectF.top + (dRectF.bottom - dRectF.top) * 0.5f;
        }
        return point;
    }

    /**
     * Animation to zoom image in.
     */
    private void animateZoomIn() {
        if (!canZoom()) {
            // Don't operate animations on top of one another
            return;
        }
        AnimationViewHolder viewHolder = new AnimationViewHolder(mPhotoView.getImageMatrix());

        // Scale goes from 1 to 2.5 with no translation. The end listener then records 2.5 as
        // mScaleFactor.
        PropertyValuesHolder pvScale = PropertyValuesHolder.ofFloat("scale", 1.0f, 2.5f);
        PropertyValuesHolder pvX = PropertyValuesHolder.ofFloat("x", 0.0f, 0.0f);
        PropertyValuesHolder pvY = PropertyValuesHolder.ofFloat("y", 0.0f, 0.0f);
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(viewHolder, pvScale, pvX, pvY);

        // Adjust the animation settings
        scale.setDuration(250L);
        scale.setInterpolator(new LinearInterpolator());
        scale.addListener(new ScaleAnimListener(2.5f));

        scale.start();
    }

    /**
     * Animation to zoom image out.
     */
    private void animateZoomOut() {
        if (!canZoom()) {
            // Don't operate animations on top of one another
            return;
        }
        // The inverse scale returns the image to fit. For example, 2.5 gives 0.4. The pan measured
        // from mMidPoint is scaled by the same factor, which gives x and y end values of -(dx*0.4)
        // and -(dy*0.4).
        float targetScale = 1.0f / mScaleFactor;
        PointF targetTranslate = calculateTranslation();

        AnimationViewHolder viewHolder = new AnimationViewHolder(mPhotoView.getImageMatrix());
        PropertyValuesHolder pvScale = PropertyValuesHolder.ofFloat("scale", 1.0f, targetScale);
        PropertyValuesHolder pvX = PropertyValuesHolder.ofFloat("x", 0.0f, -(targetTranslate.x * targetScale));
        PropertyValuesHolder pvY = PropertyValuesHolder.ofFloat("y", 0.0f, -(targetTranslate.y * targetScale));
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(viewHolder, pvScale, pvX, pvY);

        // Adjust the animation settings
        scale.setDuration(250L);
        scale.setInterpolator(new LinearInterpolator());
        scale.addListener(new ScaleAnimListener(1.0f));

        scale.start();
    }

    /**
     * @return The floating point vector offset of the current bitmap
     * center position and the bitmap center position at the last reset.
     */
    private PointF calculateTranslation() {
        PointF currentCenter = calculateCenterVector();

        Log.i(TAG, "reset midpoint: " + mMidPoint.x + "," + mMidPoint.y);
        Log.i(TAG, "current midpoint: " + currentCenter.x + "," + currentCenter.y);

        currentCenter.offset(-mMidPoint.x, -mMidPoint.y);

        Log.i(TAG, "difference: " + currentCenter.x + "," + currentCenter.y);

        return currentCenter;
    }

    //================================================================================
    // Constraint helpers
    //================================================================================

    private boolean canScale() {
        // Each gesture kind is blocked while either of the other two is active. A kind never
        // blocks itself.
        return (!mZooming && !mTranslating);
    }

    private boolean canZoom() {
        return (!mScaling && !mTranslating);
    }

    private boolean canTranslate() {
        return (!mScaling && !mZooming);
    }

    //================================================================================
    // Inner class definitions
    //================================================================================

    final class AnimationViewHolder {
        final PointF mTranslation = new PointF(0, 0);
        final Matrix mSavedMatrix;

        private float mScale = 1.0f;

        public AnimationViewHolder(Matrix m) {
            mSavedMatrix = new Matrix(m);
        }

        public void setScale(float scale) {
            mScale = scale;
            apply();
        }

        public void setX(float x) {
            mTranslation.x = x;
            apply();
        }

        public void setY(float y) {
            mTranslation.y = y;
            apply();
        }

        private void apply() {
            Matrix m = new Matrix(mSavedMatrix);
            m.postScale(mScale, mScale, mMidPoint.x, mMidPoint.y);
            m.postTranslate(mTranslation.x, mTranslation.y);
            mPhotoView.setImageMatrix(m);
            mPhotoView.invalidate();
        }
    }

    /**
     * mZooming is held for the whole animation. On end, the target scale is committed and swipe is
     * enabled only at scale 1.
     */
    private final class ScaleAnimListener extends AnimatorListenerAdapter {
        private final float mTargetScale;

        public ScaleAnimListener(float targetScale) {
            mTargetScale = targetScale;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            mZooming = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mZooming = false;
            mScaleFactor = mTargetScale;
            
            ((PhotoSwipeActivity)getActivity()).setSwipe(mScaleFactor == 1.0f, position);
        }
    }

    private final class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event, but only the scale detector's result decides whether
            // the event is consumed.
            mGestureDetector.onTouchEvent(event);
            return mScaleGestureDetector.onTouchEvent(event);
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning applies only when zoomed in. At fit scale, drags are left to the swipe
            // container.
            if (mScaleFactor > 1.0f && canTranslate()) {
                setImageTranslation(-distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            if (!canScale()) {
                // Can't scale while an animation is in progress
                return true;
            }
            // Any scale other than 1 zooms out on a double tap, and scale 1 zooms in.
            if (mScaleFactor != 1.0f) {
                animateZoomOut();
            } else {
                animateZoomIn();
            }
            return true;
        }
    }

    private final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!canScale()) {
                // Can't scale while an animation is in progress
                return false;
            }

            // The cumulative zoom is clamped to [0.95, 5]. The step passed on is new/old. For
            // example, 4.0 × 1.5 = 6 clamps to 5, giving a step of 1.25. At the cap the step is 1.
            float targetScale = mScaleFactor * detector.getScaleFactor();
            float oldScale = mScaleFactor;
            // Constrain the overshoot
            mScaleFactor = Math.max(0.95f, Math.min(targetScale, 5.0f));

            setImageScale((mScaleFactor / oldScale), detector.getFocusX(), detector.getFocusY());

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!canScale()) {
                // Can't scale while an animation is in progress
                return false;
            }
            
            ((PhotoSwipeActivity)getActivity()).setSwipe(false, position);
            mScaling = true;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A pinch that ends at or below 1, including the 0.95 overshoot, snaps back to fit and
            // re-enables swipe.
            if (mScaleFactor <= 1.0f) {
                resetImageMatrix();
                ((PhotoSwipeActivity)getActivity()).setSwipe(true, position);
            }
            mScaling = false;
        }
    }
}
