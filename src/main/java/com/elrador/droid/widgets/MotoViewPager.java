package com.elrador.droid.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping by touch can be switched off, e.g. while an action mode is shown.
 * Touches then go to the current page only.
 */
public class MotoViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public MotoViewPager(Context context) {
        super(context);
    }

    public MotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
