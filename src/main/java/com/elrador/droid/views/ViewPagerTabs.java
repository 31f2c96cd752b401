/*
 * Keeps a horizontal strip of tab views in step with a ViewPager. Tabs and their listeners are
 * kept in two parallel lists, and the index of each is its page position. Page changes, and
 * refreshTabs, tell every listener whether its tab is the centered one, then scroll the strip so
 * that tab sits in the middle. A click handler on each tab moves the pager to that tab's page.
 */
package com.elrador.droid.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elrador.droid.interfaces.ViewPagerTabListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling row of tab views, one per page of a ViewPager. The tab of the current page is told
 * it is centered (the others that they are not) and is scrolled to the middle; tapping a tab
 * shows its page.
 */
public class ViewPagerTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * The only child of the scroll view; it holds the tab views in page order.
     */
    private final LinearLayout mStrip;
    /**
     * Entry i belongs to the tab at strip index i. The two lists must stay aligned, so they are
     * only added to together and cleared together.
     */
    private final List<ViewPagerTabListener> mListeners = new ArrayList<ViewPagerTabListener>();
    private ViewPager mPager;

    public ViewPagerTabs(Context context) {
        this(context, null);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // setOnPageChangeListener keeps a single listener, so any listener set on the pager
        // earlier is replaced.
        pager.setOnPageChangeListener(this);
        refreshTabs();
    }

    public void addTab(View tab, ViewPagerTabListener listener) {
        // The position is fixed when the tab is added and equals the count before it. After
        // removeTabs, the next tab added gets position 0 again.
        final int position = mListeners.size();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab clicked before setViewPager does nothing.
                if (mPager != null) {
                    mPager.setCurrentItem(position);
                }
            }
        });
        mListeners.add(listener);
        mStrip.addView(tab);
    }

    public void removeTabs() {
        mListeners.clear();
        mStrip.removeAllViews();
    }

    /**
     * Marks the tab of the pager's current page as centered.
     */
    public void refreshTabs() {
        // With no pager yet, the first tab is marked as centered.
        onPageSelected(mPager != null ? mPager.getCurrentItem() : 0);
    }

    @Override
    public void onPageSelected(int position) {
        // Every listener is told once per call, so the previous tab is uncentered in the same
        // pass. A position past the last tab uncenters all of them.
        for (int i = 0; i < mListeners.size(); i++) {
            if (i == position) {
                mListeners.get(i).onTabCentered();
            } else {
                mListeners.get(i).onTabUncentered();
            }
        }
        // getChildAt returns null for an index out of range, and no scroll happens then.
        final View tab = mStrip.getChildAt(position);
        if (tab != null) {
            // Posting delays the read of the tab's position and width until the runnable runs on
            // the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab in the visible width. For example, left 300, tab width 100
                    // and view width 400 give 300 + 50 - 200 = 150. HorizontalScrollView clamps
                    // the target to its scroll range, so tabs near the ends scroll only as far as
                    // possible.
                    smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
