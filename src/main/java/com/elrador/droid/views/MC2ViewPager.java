/*
 * ViewPager whose touch handling is governed by a weakly held listener. Every touch event, whether
 * intercepted or handled, first cancels the listener's slideshow and is fed to a gesture detector
 * that reports single taps. Paging then runs only while the listener allows swiping. With no
 * listener, or once it has been collected, the pager handles no touches at all.
 */
package com.elrador.droid.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class MC2ViewPager extends ViewPager {
    private static final String TAG = MC2ViewPager.class.getSimpleName();
    /**
     * Weak, so the pager does not keep the listener alive. Once the listener is collected, all
     * touches are ignored. It holds no listener until setViewPagerListener runs, so touches are
     * ignored until then as well.
     */
    private WeakReference<ViewPagerListener> mSlideShowListener = new WeakReference<ViewPagerListener>(null);
    private GestureDetector mGestureDetector;

    public MC2ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taps are reported through the same weak reference, so a tap after the listener has been
        // collected is simply ignored.
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.v(TAG, "onSingleTapUp");
                ViewPagerListener listener = mSlideShowListener.get();
                if (listener != null) {
                    listener.onSingleTap();
                }
                return true;
            }
        });
    }
    
    
    public void setViewPagerListener(ViewPagerListener listener) {
        mSlideShowListener = new WeakReference<ViewPagerListener>(listener);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewPagerListener listener = mSlideShowListener.get();
        if ( null == listener) {
            return false;
        }
        // Cancelling comes before the swipe check, so any touch stops the slideshow even when
        // swiping is off.
        listener.cancelSlideShow();
        mGestureDetector.onTouchEvent(ev);
        if ( listener.swipeEnabled() ) {
            // An exception from the superclass intercept is swallowed and treated as not
            // intercepting.
            try {
                return super.onInterceptTouchEvent(ev);
            }
            catch ( Exception e) {}
        }
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ViewPagerListener listener = mSlideShowListener.get();
        if ( null == listener) {
            return false;
        }
        listener.cancelSlideShow();
        mGestureDetector.onTouchEvent(ev);
        if ( listener.swipeEnabled() ) {
            return super.onTouchEvent(ev);
        }
        // With swiping off the event is not consumed, but a tap has already reached the detector
        // and been reported.
        return false;
    }
    
    public interface ViewPagerListener {
        void cancelSlideShow();
        boolean swipeEnabled();
        void onSingleTap();
    }
}
