/*
 * ListView that adds an empty footer at construction, keeps the last measure specs so a padding
 * change re-measures at once, and reports each adapter change to an optional listener. It can also
 * hold a saved scroll position that is reapplied at the start of every layout pass. That position
 * stays in force until clearRestorePosition is called or any touch event reaches the list.
 */
package com.elrador.droid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DownloadListView extends ListView {

    private AdapterChangedListener mAdapterChangedListener = null;
    /**
     * -1 means no pending restore; onLayout tests only the position, so the offset matters only
     * while the position is 0 or more.
     */
    private int mRestorePosition = -1;
    private int mRestoreOffset = -1;
    /**
     * Stays false until the first onMeasure, so setPadding calls made before that skip the
     * re-measure instead of measuring with zero specs.
     */
    private boolean mMeasured = false;
    private int mLastWidthMeasureSpec;
    private int mLastHeightMeasureSpec;
    
    public DownloadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addDefaultFooter();
    }
    
    public DownloadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDefaultFooter();
    }
    
    public DownloadListView(Context context) {
        super(context);
        addDefaultFooter();
    }

    private void addDefaultFooter() {
        // add an empty footer view by default
        View v = new View(getContext());
        addFooterView(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mLastWidthMeasureSpec = widthMeasureSpec;
        mLastHeightMeasureSpec = heightMeasureSpec;
        mMeasured = true;
    }
    
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // re-measure with the last specs so the new padding takes effect
        if (mMeasured)
            super.onMeasure(mLastWidthMeasureSpec, mLastHeightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs before super.onLayout so the rows are laid out at the saved position, and it
        // repeats on every layout because nothing here clears it.
        if (mRestorePosition >= 0) {
            this.setSelectionFromTop(mRestorePosition, mRestoreOffset);
        }
        super.onLayout(changed, l, t, r, b);
    }
    
    public void setRestorePosition(int position, int offset)
    {
        mRestorePosition = position;
        mRestoreOffset = offset;
    }
    
    public void clearRestorePosition() {
        mRestorePosition = -1;
        mRestoreOffset = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch, even a tap, drops the saved position, so later layouts no longer pull the
        // list back from where the user scrolled.
        clearRestorePosition();
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The listener runs after super.setAdapter, so the new adapter is already attached; a null
        // adapter is passed on unchanged.
        if (mAdapterChangedListener != null) {
            mAdapterChangedListener.onAdapterChanged(adapter);
        }
    }
    
    public void setOnAdapterChangedListener(AdapterChangedListener listener) {
        mAdapterChangedListener = listener;
    }

    public static abstract class AdapterChangedListener {
        protected abstract void onAdapterChanged(ListAdapter adapter);
    }

}
