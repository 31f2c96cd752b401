/*
 * A horizontal Gallery for photos that adds a timed slideshow, velocity-dependent fling animation
 * and optional prefetching of off-screen items. A slideshow tick is posted to mSlideShowHandler
 * 3000 ms after the slideshow is turned on, or after onCurrentImageLoaded while it runs; each tick
 * advances one item and posts nothing, so the next tick depends on the caller reporting the newly
 * shown image as loaded. A user fling stops the slideshow. When the maxPrefetch attribute is
 * positive, a hover-exit listener asks mPrefetchAdapter to prefetch up to that many items on each
 * side of the visible range.
 */
package com.elrador.droid.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;

/**
 * This class is for displaying Photo data in a horizontal gallery with (optional)
 * prefetching capabilities and a semblance of slideshow functionality.
 */
public class ZDGallery extends Gallery {

	private static final String TAG = ZDGallery.class.getSimpleName();

	PhotoGridAdapterBase<? extends ZumoIdentifiable> mPrefetchAdapter;
	int mMaxPrefetch = 0;

	/**
	 * Handles only message 1, the slideshow tick. It calls ZDGallery.super.onFling rather than
	 * onFling so the tick is not treated as a user fling, which would stop the slideshow.
	 */
	private Handler mSlideShowHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 1:
				{
					if (mIsSlideShowing && !mDragging)
					{	
						// Drops any duplicate tick that was queued by a second
						// onCurrentImageLoaded call.
						mSlideShowHandler.removeMessages(1);

						if (getSelectedItemPosition() < getCount() - 1)
						{
							View curView = getSelectedView();
							int viewWidth = curView.getRight() - curView.getLeft();
							// Width 100 with deceleration 1000 gives -447.2. The sign is negative,
							// so the gallery moves to the next item.
							double velocity = calculateStartVelocity(viewWidth, mDeceleration);
							
							int intVelocity = (int) velocity;
	
							ZDGallery.super.onFling(null, null, intVelocity, 0);
						}
						else
						{
							// At the last item the slideshow turns itself off instead of flinging
							// past the end.
							mIsSlideShowing = false;
						}
					}
					break;
				}
			}
			
		}
	};

	private boolean mIsSlideShowing = false;
	private boolean mDragging = false;
	private float mDeceleration;

	public ZDGallery(Context context)
	{
		super (context);
		init(null);
		
		// Deceleration scales with screen density and the platform scroll friction, so the start
		// velocity computed from it covers one view width on any screen.
		float displayDPI = context.getResources().getDisplayMetrics().density * 160.0f;
		mDeceleration = displayDPI * 386.0878f * ViewConfiguration.getScrollFriction();
	}
	
	public ZDGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
		
		float displayDPI = context.getResources().getDisplayMetrics().density * 160.0f;
		mDeceleration = displayDPI * 386.0878f * ViewConfiguration.getScrollFriction();
	}

	public ZDGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		init(attrs);
		
		float displayDPI = context.getResources().getDisplayMetrics().density * 160.0f;
		mDeceleration = displayDPI * 386.0878f * ViewConfiguration.getScrollFriction();
	}

	public boolean getSlideShowState()
	{
		return mIsSlideShowing;
	}
	
	public void toggleSlideShowState()
	{
		mIsSlideShowing = !mIsSlideShowing;
		if (mIsSlideShowing)
		{
			Message mMessage = mSlideShowHandler.obtainMessage(1);
			mSlideShowHandler.sendMessageDelayed(mMessage, 3000);
		}
		else
		{
			mSlideShowHandler.removeMessages(1);
		}
	}
	
	/**
	 * Solves v² = 2·d·s for v. For positive width and deceleration the product is negative, so the
	 * result is always -sqrt(2·width·deceleration).
	 */
	private double calculateStartVelocity(double rightEdge, double deceleration)
	{
		double val = -2 * rightEdge * deceleration;
		int sign = 1;
		if (val < 0)
		{
			sign = -1;
			val *= -1;
		}
		return sign * Math.sqrt(val);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		// Resets the animation duration that onFling may have changed.
		setAnimationDuration(600);

		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Stop the Slide Show if it's running
		if (mIsSlideShowing)
		{
			mIsSlideShowing = false;
			mSlideShowHandler.removeMessages(1);
		}
		
		float maxVelocity = 2500;
		float minVelocity = 1000;

		// we set the animation time based on the velocity of the fling, a faster
		// fling gives a shorter animation
		float modSpeed = Math.abs(velocityX);
		if (modSpeed > maxVelocity)
		{
			modSpeed = maxVelocity;
		}
		else if (modSpeed < minVelocity)
		{
			modSpeed = minVelocity;
		}

		// we like this value lower
		modSpeed -= 600;
		// Clamping to 1000..2500 keeps the divisor between 400 and 1900, so durations range from
		// 1250 ms down to 263 ms. For example, a velocity of 2000 becomes 1400 and gives 357 ms.
		modSpeed = 500000 * 1/modSpeed;
		
		// create an animation based on these ad-hoc values
		setAnimationDuration((int)Math.floor(modSpeed));

		// fling the view along
		int whichKey = velocityX > 0.0f ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// Moves exactly one item, like a D-pad press, instead of a free fling. A positive
		// velocityX selects the previous item.
		this.onKeyDown(whichKey, null);
		return true;
	}

	public void onCurrentImageLoaded() {
			if (mIsSlideShowing)
			{	
				Message mMessage = mSlideShowHandler.obtainMessage(1);
				mSlideShowHandler.sendMessageDelayed(mMessage, 3000);
			}
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			String namespace = "http://schemas.android.com/apk/res/" + getContext().getPackageName();
			String attrName = "";
			try {
				// resource id of the maxPrefetch attr
				attrName = getContext().getResources().getResourceName(
						R.attr.maxPrefetch);
				attrName = attrName.split("/")[1];
			} catch (Exception e) {
				// ignore this failure, the app is built without the required
				// attr
			}
			// If the attribute name could not be resolved, attrName stays empty and prefetching
			// stays off with the default of 0.
			mMaxPrefetch = attrs.getAttributeIntValue(namespace, attrName, 0);
		}
		
		if (mMaxPrefetch > 0)
		{
			// Prefetch the neighbouring items when a hover leaves the gallery.
			super.setOnGenericMotionListener(new OnGenericMotionListener() {

				@Override
				public boolean onGenericMotion(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT)
					{
						doPrefetch();
					}
					return false;
				}

			});
		}
	}

	private void doPrefetch() {
		if (mPrefetchAdapter != null)
		{
			int firstPos = getFirstVisiblePosition();
			int lastPos = getLastVisiblePosition();
			// With first visible 5, last visible 7 and mMaxPrefetch 2, this prefetches 4 and 3,
			// then 8 and 9. The lower bound is clamped at 0, but the upper bound is not limited by
			// the item count.
			int fetchFrom = firstPos - mMaxPrefetch;
			if (fetchFrom < 0) { 
				fetchFrom = 0;
			}
			
			for (int i = firstPos - 1; i >= fetchFrom; i--)
			{
				mPrefetchAdapter.prefetchItem(i);
			}
			
			int fetchTo = lastPos + mMaxPrefetch;
			if (fetchTo < 0) {
				fetchTo = 0;
			}
			
			for (int i = lastPos + 1; i <= fetchTo; i++)
			{
				mPrefetchAdapter.prefetchItem(i);
			}
		}
	}

	@Override
	public void setOnGenericMotionListener(OnGenericMotionListener l) {
		// Keeps the prefetch listener that init installed via super from being replaced. Other
		// listeners are dropped with a warning.
		if (mMaxPrefetch > 0 && mPrefetchAdapter != null)
		{
			Log.w(TAG, "cannot use setOnScrollListener when prefetching is enabled");
		}
		else
		{
			super.setOnGenericMotionListener(l);
		}
	}
}
