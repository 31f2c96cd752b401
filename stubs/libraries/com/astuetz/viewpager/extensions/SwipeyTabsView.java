/*
 * Stand-in for SwipeyTabsView of the astuetz ViewPagerExtensions tab-strip library (Apache-2.0).
 * Written for this project from its callers: a scrolling row with one tab per page of the
 * adapter; it follows the ViewPager, colours the current tab, draws an indicator under it and
 * tells the adapter which tab got selected. The look comes from styleable ViewPagerExtensions.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.motocast.app.R;

public class SwipeyTabsView extends RelativeLayout implements ViewPager.OnPageChangeListener {

    // indices into R.styleable.ViewPagerExtensions
    private static final int TEXT_COLOR_CENTER = 1;
    private static final int TEXT_COLOR_SIDE = 2;
    private static final int INDICATOR_COLOR = 3;
    private static final int INDICATOR_HEIGHT = 4;

    private final HorizontalScrollView mScroller;
    private final LinearLayout mStrip;
    private final Paint mIndicatorPaint = new Paint();
    private int mTextColorCenter = Color.WHITE;
    private int mTextColorSide = Color.GRAY;
    private int mIndicatorHeight;
    private TabsAdapter mAdapter;
    private ViewPager mPager;
    private int mCurrent;

    public SwipeyTabsView(Context context) {
        this(context, null);
    }

    public SwipeyTabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeyTabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int indicatorColor = 0xFF33B5E5;
        mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerExtensions);
            mTextColorCenter = a.getColor(TEXT_COLOR_CENTER, mTextColorCenter);
            mTextColorSide = a.getColor(TEXT_COLOR_SIDE, mTextColorSide);
            indicatorColor = a.getColor(INDICATOR_COLOR, indicatorColor);
            mIndicatorHeight = a.getDimensionPixelSize(INDICATOR_HEIGHT, mIndicatorHeight);
            a.recycle();
        }
        mIndicatorPaint.setColor(indicatorColor);

        mScroller = new HorizontalScrollView(context);
        mScroller.setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        mScroller.addView(mStrip, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(TabsAdapter adapter) {
        mAdapter = adapter;
        buildTabs();
    }

    public void setViewPager(ViewPager pager) {
        if (mPager != null) {
            mPager.setOnPageChangeListener(null);
        }
        mPager = pager;
        if (pager != null) {
            pager.setOnPageChangeListener(this);
        }
        buildTabs();
    }

    /**
     * One tab per page of the pager's adapter; nothing without both an adapter and a pager.
     */
    private void buildTabs() {
        mStrip.removeAllViews();
        if (mAdapter == null || mPager == null || mPager.getAdapter() == null) {
            return;
        }
        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
            final int position = i;
            View tab = mAdapter.getView(i);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the pager reports the change through onPageSelected
                    mPager.setCurrentItem(position);
                }
            });
            mStrip.addView(tab);
        }
        highlight(mPager.getCurrentItem());
    }

    private void highlight(int position) {
        mCurrent = position;
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            View tab = mStrip.getChildAt(i);
            tab.setSelected(i == position);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(i == position ? mTextColorCenter : mTextColorSide);
            }
        }
        final View tab = mStrip.getChildAt(position);
        if (tab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mScroller.smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = mStrip.getChildAt(mCurrent);
        if (tab != null) {
            int left = tab.getLeft() - mScroller.getScrollX();
            canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tab.getWidth(), getHeight(),
                    mIndicatorPaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        highlight(position);
        if (mAdapter != null) {
            mAdapter.onTabSelected(position);
        }
    }

    /**
     * Empty in this stub, so the strip moves only once a page is selected; the library's
     * SwipeyTabsView instead shifts its tabs along with the pager while the user drags.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
