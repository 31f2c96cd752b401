/*
 * GridView that asks its adapter to prefetch items just outside the visible range, up to a count
 * read from a layout attribute. init installs the grid's own scroll listener, which prefetches on
 * every scroll when the count is above zero and then forwards the event to any listener given
 * through the overridden setOnScrollListener. Prefetching also runs once when the typed setAdapter
 * attaches an adapter. A saved position is reselected at the start of every layout until a touch
 * clears it.
 */
package com.elrador.droid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;

public class MC2GridView extends GridView {

    private static final String TAG = MC2GridView.class.getSimpleName();
    /**
     * Set only by the typed setAdapter; an adapter attached through the inherited
     * setAdapter(ListAdapter) leaves this null, and doPrefetch then does nothing.
     */
    PhotoGridAdapterBase<? extends ZumoIdentifiable> mPrefetchAdapter;
    /**
     * Zero turns off prefetching on scroll; it is set only from the layout attribute in init.
     */
    int mMaxPrefetch = 0;
    private int mRestorePosition = -1;
    private int mRestoreOffset = -1;
    private AbsListView.OnScrollListener mClientScrollListener;

    public MC2GridView(Context context) {
        super(context);
        init(null);
    }
    
    public MC2GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MC2GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    private void init(AttributeSet attrs) {
        // Calls super.setOnScrollListener because the override below only stores the caller's
        // listener and would never install this one.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (null != mClientScrollListener)
                    mClientScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetching runs before the caller's listener is told about the scroll.
                if (mMaxPrefetch > 0)
                    doPrefetch();
                if (null != mClientScrollListener)
                    mClientScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        if (null != attrs) {
            // The attribute is looked up by a namespace built from the app's package name, so it
            // is found only when the layout declares it under that namespace.
            String namespace = "http://schemas.android.com/apk/res/" + getContext().getPackageName();
            String maxPrefetchName = "";
            try {
                // look up the attribute name of the prefetch count resource
                maxPrefetchName = getContext().getResources().getResourceName(R.attr.maxPrefetch);
                // getResourceName returns "package:type/entry", so the part after the slash is the
                // bare attribute name used in XML. If the lookup throws, the name stays empty and
                // the next line falls back to 0.
                maxPrefetchName = maxPrefetchName.split("/")[1];
            } catch (Exception e) {
                // do nothing
            }
            mMaxPrefetch = attrs.getAttributeIntValue(namespace, maxPrefetchName, 0);
        }
    }
    
    public void setAdapter(PhotoGridAdapterBase<? extends ZumoIdentifiable> adapter) {
        mPrefetchAdapter = adapter;
        super.setAdapter(adapter);
        // Prefetching runs here, after the adapter is attached, and again on each scroll.
        doPrefetch();
    }
    
    private void doPrefetch() {
        if (null == mPrefetchAdapter)
            return;
        int firstPos = getFirstVisiblePosition();
        int lastPos = getLastVisiblePosition();
        // Example: visible 10..19 with a count of 5 prefetches 9, 8, 7, 6, 5 and then 20..24; with
        // the first visible item at 2, the start is clamped to 0 and only 1 and 0 are requested.
        int lastFetch = firstPos - mMaxPrefetch;
        if (lastFetch < 0)
            lastFetch = 0;
        // Walks outward from the visible edge, so the nearest items are requested first.
        for (int pos = firstPos-1; pos >= lastFetch && pos >= 0; pos--) {
            mPrefetchAdapter.prefetchItem(pos);
        }
        // No upper clamp against the adapter's item count, so prefetchItem can receive positions
        // past the last item and has to cope with them.
        lastFetch = lastPos + mMaxPrefetch;
        if (lastFetch < 0)
            lastFetch = 0;
        for (int pos = lastPos + 1; pos <= lastFetch; pos++) {
            mPrefetchAdapter.prefetchItem(pos);
        }
    }
    
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The caller's listener is kept and called from the grid's own scroll listener, which
        // also drives prefetching.
        mClientScrollListener = l;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mRestorePosition >= 0) {
            // Only the position is used here; setSelection brings that item into view.
            setSelection(mRestorePosition);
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
        // Any touch drops the saved position so later layouts stop jumping back to it.
        clearRestorePosition();
        return super.onTouchEvent(ev);
    }
}
