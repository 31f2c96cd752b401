/*
 * Draws a column of letters down the right edge of a FrameLayout that hosts a DownloadListView,
 * plus an indicator marking the section of the first visible row and, while the user drags, a
 * popup bubble showing the touched letter. When a DownloadListView child is added,
 * onChildViewAdded stores it, takes its scroll-listener slot and moves a data-set observer onto
 * each new adapter. That observer and onSizeChanged both call getSections and then
 * showOrHideListAccelerator, which chooses this letter index (mAlphabetList), the platform fast
 * scroller, or neither. Scroll callbacks move the indicator and post SlideFade to fade it after an
 * idle delay. A touch in the strip mIndicatorW wide at the right edge is turned by scrollTo into a
 * letter and a list selection.
 */
package com.elrador.droid.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.views.DownloadListView;

import java.util.Arrays;
import java.util.List;

/**
 * ListAccelerator draws an alphabet index beside a child DownloadListView.
 * It requires the list adapter to be a SectionIndexer.
 */
public class ListAccelerator extends FrameLayout implements ViewGroup.OnHierarchyChangeListener,
        AbsListView.OnScrollListener {
    final String TAG = "ListAccelerator";
    private DownloadListView mList;
    private BaseAdapter mListAdapter;
    private ListAdapter mObservedAdapter;
    private int mListOffset;
    private Object[] mSections;
    private boolean mIndicatorVisible;
    private boolean mDragging;
    private Drawable mCurrentIndicator;
    private int mIndicatorW;
    private int mIndicatorH;
    private int mIndicatorY;
    private int mVisibleItem;
    private boolean mChangedBounds;
    private SlideFade mSlideFade;
    private Paint mPaint;
    private int mNumberOfLetters;
    private char[] mLetterTable = null;
    private boolean[] mLetterStatus = null;
    private boolean mAlphabetList = true;

    /**
     * Popup text size, also used to place the popup vertically in draw and onTouchEvent.
     */
    private int mPopUpSize = 45;
    /**
     * Views no taller than this show no letter index; init sets it to 16 pixels per letter.
     */
    private int mMinHeight = 0;
    /**
     * Gap between letter rows; onSizeChanged recomputes it so the rows fill the height.
     */
    private double mLetterSpacing = 7.8;
    private int mOverlaySize = 104;
    /**
     * Set through setAcceleratorVisible and read only by isAccceleratorEnabled.
     */
    private boolean mVisible = true;

    private String mCurrentSection = "";
    Bitmap mPopUp = null;
    private boolean mDrawOverlay;
	private int mPopUpY;
    private Handler mHandler = new Handler();

    /**
     * An adapter that implements this turns on the letter index and gives the Y offset at which
     * the letter column starts.
     */
    public interface Interface {
        int getTopOffset();
    }

    public ListAccelerator(Context context) {
        super(context);
        init(context);
    }

    public ListAccelerator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListAccelerator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the letter table and its per-letter status array from the displayed alphabet, loads
     * the indicator and popup drawables, and sets up the shared paint. For a 26-letter alphabet
     * mMinHeight is 26 * 16 = 416, 16 being the row height used in every layout formula here.
     */
    private void init(Context context) {
        Resources r = context.getResources();
        String alphabet = IndexUtils.getDisplayedAlphabet(r);
        mLetterTable = alphabet.toCharArray();
        mNumberOfLetters = alphabet.length();
        mLetterStatus = new boolean[mNumberOfLetters];
        
        mMinHeight = mNumberOfLetters * 16;

        setAppropriateIndicator();
        setOnHierarchyChangeListener(this);
        mSlideFade = new SlideFade();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize((mOverlaySize / 2));
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        mPopUp = BitmapFactory.decodeResource(getResources(), R.drawable.s_alphabet_popup,
                opt);
    }

    private void removeIndicator() {
        mIndicatorVisible = false;
        invalidate();
    }

    /**
     * Fades the indicator out once the handler runs it after the idle delay. The first run starts
     * a 200 ms fade and invalidates; draw then keeps invalidating the indicator rectangle while
     * getAlpha is above zero, and whichever of run or draw sees zero first clears mStarted and
     * hides the indicator.
     */
    public class SlideFade implements Runnable {
        long mFadeDuration;
        long mStartTime;
        boolean mStarted;

        void startFade() {
            mFadeDuration = 200;
            mStartTime = SystemClock.uptimeMillis();
            mStarted = true;
        }

        /**
         * Alpha falls linearly from 255 to 0 over mFadeDuration and is 255 before a fade starts.
         * For example, 100 ms into a 200 ms fade gives 255 - 100 * 255 / 200 = 128.
         */
        int getAlpha() {
            if (!mStarted) {
                return 0xFF;
            }
            long now = SystemClock.uptimeMillis();
            if (now > mStartTime + mFadeDuration) {
                return 0;
            }
            return (int) (0xFF - (now - mStartTime) * 0xFF / mFadeDuration);
        }

        public void run() {
            if (!mStarted) {
                startFade();
                invalidate();
            }
            if (getAlpha() > 0) {
                int y = mIndicatorY;
                int viewWidth = getWidth();
                invalidate(viewWidth - mIndicatorW, y, viewWidth, y + mIndicatorH);
            } else {
                mStarted = false;
                removeIndicator();
            }
        }
    }

    /**
     * Paints the children first, so the letters, indicator and popup are drawn on top of the list.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mAlphabetList) {
            drawAlphabetList(canvas);
            if (mIndicatorVisible) {
                int y = mIndicatorY;
                int viewWidth = getWidth();
                int alpha = -1;
                SlideFade scrollFade = mSlideFade;
                if (scrollFade.mStarted) {
                    alpha = scrollFade.getAlpha();
                    // The drawable only turns translucent during the second half of the fade, and
                    // doubling makes it reach 0 together with the fade: alpha 100 gives 200.
                    if (alpha < 0x7F) {
                        mCurrentIndicator.setAlpha(alpha * 2);
                    }
                    // The indicator also narrows while staying anchored to the right edge, so it
                    // seems to slide out; with a 40 px width, alpha 128 leaves 20 px.
                    // mChangedBounds tells onScroll to restore the full bounds.
                    int w = mIndicatorW * alpha / 0xFF;
                    mCurrentIndicator.setBounds(viewWidth - w, 0, viewWidth, mIndicatorH);
                    mChangedBounds = true;
                    mPaint.setAlpha(scrollFade.getAlpha());
                }
                // The indicator bounds start at y 0, so the canvas is moved to mIndicatorY for
                // drawing and moved back afterwards.
                canvas.translate(0, y);
                mCurrentIndicator.draw(canvas);
                canvas.translate(0, -y);
                
                if (mDragging && mDrawOverlay && mAlphabetList) {
                    // Maps mPopUpY from 0..height onto 1.5 * mPopUpSize..height, so the bubble
                    // never rises above the top. With size 45 and height 800, mPopUpY 400 gives 67
                    // + 732 * 400 / 800 = 433.
                    int tempPopUpY = (int) (mPopUpSize * 1.5) + (int) ((getHeight() - (mPopUpSize * 1.5)))
                            * mPopUpY / getHeight();
                    // A one-character section is drawn as is; any other length except a single
                    // space is replaced by the table's last letter first.
                    if (!mCurrentSection.equals(" ")) {
                        if (mCurrentSection.length() == 1) {
                            drawPopUp(canvas, tempPopUpY);
                        } else if (mAlphabetList) {
                            char ch = mLetterTable[mLetterTable.length - 1];
                            mCurrentSection = String.valueOf(ch);
                            drawPopUp(canvas, tempPopUpY);
                        }
                    }
                } else if (alpha == 0) {
                    scrollFade.mStarted = false;
                    removeIndicator();
                } else {
                    invalidate(getWidth() - mIndicatorW, y, getWidth(), y + mIndicatorH);
                }
            }
        }
    }

    /**
     * Draws each letter centred 18 px in from the right edge, with baseline at topOffset + 18 + i
     * * (spacing + 16). With offset 0 and spacing 7.8, row 2 sits at 18 + 47 = 65. The first and
     * last letters are always opaque; the others drop to half alpha when sectionHasItems reports
     * no entries.
     */
    private void drawAlphabetList(Canvas canvas) {
        Paint temp = new Paint();
        temp.setColor(Color.BLACK);
        temp.setStyle(Paint.Style.FILL);
        temp.setAntiAlias(true);
        temp.setTextAlign(Paint.Align.CENTER);
        temp.setTextSize(16);
        temp.setTypeface(Typeface.DEFAULT_BOLD);

        temp.setColor(getResources().getColor(R.color.dark_gray));

        for (int i = 0; i < mNumberOfLetters; i++) {
            temp.setAlpha(255);
            if (!(i == 0 || i == mNumberOfLetters - 1) && !sectionHasItems(mLetterTable[i])) {
                temp.setAlpha(127);
            }
            canvas.drawText(String.valueOf(mLetterTable[i]), canvas.getWidth() - 18,
                    getTopOffset() + 18 + (int) (i * (mLetterSpacing + 16)), temp);
        }
    }

    /**
     * The bubble's left edge is 33 px plus accelerator_popup_size to the left of the indicator
     * strip, and the letter is centred half that size from there. The bitmap top is 16 px above
     * half the size above yPos, and the text baseline is yPos. Setting alpha 200 on the shared
     * paint here overrides the fade alpha that draw set just before.
     */
    private void drawPopUp(Canvas canvas, int yPos) {

        if (mCurrentSection.length() > 0) {
            Paint p = mPaint;
            p.setAlpha(200);
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(mPopUpSize);
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.accelerator_popup_size);
            canvas.drawBitmap(mPopUp, canvas.getWidth() - mIndicatorW - 33 - size, yPos - size / 2
                    - 16, p);
            canvas.drawText(mCurrentSection, canvas.getWidth() - mIndicatorW - 33 - size / 2, yPos,
                    p);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getSections runs first because showOrHideListAccelerator reads mSections.
        getSections();
        showOrHideListAccelerator(h);
        if (mAlphabetList) {
            // Spreads the height left after the offset and the 16 px letter rows evenly over the
            // letters: height 800, offset 0 and 26 letters give (800 - 416) / 26 ≈ 14.8.
            mLetterSpacing = (double) (h - getTopOffset() - (mNumberOfLetters * 16))
                    / mNumberOfLetters;
        }
        if (mCurrentIndicator != null) {
            mCurrentIndicator.setBounds(w - mIndicatorW, 0, w, mIndicatorH);
        }
    }

    /**
     * This view occupies the list's only scroll-listener slot, so the state change is passed on to
     * the adapter when it listens for scrolls.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mListAdapter != null && mListAdapter instanceof AbsListView.OnScrollListener) {
            AbsListView.OnScrollListener listner = (AbsListView.OnScrollListener) mListAdapter;
            listner.onScrollStateChanged(view, scrollState);
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {    	
    	
        if (mAlphabetList) {
            // The indicator only moves when the list has more items than fit on screen.
            if (totalItemCount - visibleItemCount > 0) {
                setAppropriateScrollSettings(firstVisibleItem, visibleItemCount, totalItemCount);
                if (mChangedBounds) {
                    int viewWidth = getWidth();
                    mCurrentIndicator.setBounds(viewWidth - mIndicatorW, 0, viewWidth, mIndicatorH);
                    mChangedBounds = false;
                }
            }
            // A new first visible item makes the indicator fully visible again and restarts the
            // 1500 ms fade timer. No fade is queued while dragging, because ACTION_UP in
            // onTouchEvent posts it.
            if (firstVisibleItem != mVisibleItem) {
                // handle a visible item change -- reveal the scrollbar and
                // enqueue a
                // fade-out task
                mVisibleItem = firstVisibleItem;
                if (!mIndicatorVisible || mSlideFade.mStarted) {
                    mIndicatorVisible = true;
                    mCurrentIndicator.setAlpha(255);
                }
                mHandler.removeCallbacks(mSlideFade);
                mSlideFade.mStarted = false;
                if (!mDragging) {
                    mHandler.postDelayed(mSlideFade, 1500);
                }
            }
        }
    }

    private void setAppropriateScrollSettings(int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mAlphabetList) {
            // The letter row is one less than the section number the adapter returns. For example,
            // section 3 with spacing 14.8 and indicator height 50 gives row 2 and Y = 29 + 32 +
            // offset + 30 = 91 + offset.
            int section = getSectionForPosition(firstVisibleItem) - 1;
            mIndicatorY = (int) (section * mLetterSpacing) + (section * 16)
                    + getTopOffset() + (int) (mIndicatorH * 0.6);
        }
    }

    private void setAppropriateIndicator() {
        mCurrentIndicator = getContext().getResources().getDrawable(
                R.drawable.s_alphabet_list_indicator);
        mIndicatorW = getContext().getResources().getDimensionPixelSize(R.dimen.list_accelerator_alphabetlist_width);
        mIndicatorH = getContext().getResources().getDimensionPixelSize(R.dimen.list_accelerator_alphabetlist_height);
        // Makes the first onScroll set the indicator's full bounds.
        mChangedBounds = true;
        // A ViewGroup is marked as not drawing its own content by default, and then the overridden
        // draw can be skipped.
        setWillNotDraw(false);
    }

    /**
     * The cast relies on getSections storing an adapter in mListAdapter only when it implements
     * SectionIndexer; with no adapter the result is 0.
     */
    private int getPositionForSection(int section) {
        if (mListAdapter != null) {
            SectionIndexer baseAdapter = (SectionIndexer) mListAdapter;
            return baseAdapter.getPositionForSection(section);
        } else {
            return 0;
        }
    }

    private int getSectionForPosition(int position) {
        if (mListAdapter != null) {
            SectionIndexer baseAdapter = (SectionIndexer) mListAdapter;
            return baseAdapter.getSectionForPosition(position);
        } else {
            return 0;
        }
    }

    /**
     * Unwraps a HeaderViewListAdapter and records the number of header rows as mListOffset, so
     * positions can later be shifted past the headers. If the adapter is not both a SectionIndexer
     * and a BaseAdapter, the earlier mListAdapter and mSections are kept.
     */
    private void getSections() {

        if (mList != null) {
        	
            long[] counts = null;
        	Adapter tempAdapter = mList.getAdapter();
        	
        	if (tempAdapter instanceof HeaderViewListAdapter) {
        	    mListOffset = ((HeaderViewListAdapter) tempAdapter).getHeadersCount();
                tempAdapter = ((HeaderViewListAdapter) tempAdapter).getWrappedAdapter();
            }           
            
            if (tempAdapter instanceof SectionIndexer && tempAdapter instanceof BaseAdapter) {
                this.mListOffset = mList.getHeaderViewsCount();
            	this.mListAdapter = (BaseAdapter) tempAdapter;
                this.mSections = ((SectionIndexer) mListAdapter).getSections();
                
            }           
            
            // When mListAdapter is null or not a PagingAdapter, the exception is swallowed and
            // countsList stays null.
            List<IndexCount> countsList = null;
            try {
                countsList = ((PagingAdapter) mListAdapter).getSectionCountsForAccelerator();
            } catch (Exception e) {
            }
            if (countsList != null) {
                counts = new long[mNumberOfLetters];
                Arrays.fill(counts, 0);

                // Letters are matched to index entries ignoring case, and a later matching entry
                // overwrites an earlier one.
                for (int i = 0; i < mNumberOfLetters; i++) {
                    String ch = String.valueOf(mLetterTable[i]);
                    if (ch != null) {                    
                        for (IndexCount indcount : countsList) {
                            
                            if (indcount != null) {
                                String index = indcount.getIndex();                                
                                if (ch.equalsIgnoreCase(index)) {                                	
                                    counts[i] = indcount.getCount();
                                }
                            }
                        }
                    }                                      
                }
            }
            // A letter is marked as having items when its count is positive; without counts every
            // letter is marked as having items.
            for (int i = 0; i < mNumberOfLetters; i++) {
                if (counts != null && i < counts.length) {
                    mLetterStatus[i] = (counts[i] > 0);
                    
                } else {
                    mLetterStatus[i] = true;
                }
            }
        }
    }
    
    public void showOrHideListAccelerator() {
        showOrHideListAccelerator(getHeight());
    }

    /**
     * The letter index is used only when the view is taller than mMinHeight, there is more than
     * one section, the list count exceeds the span of visible positions, and the adapter
     * implements Interface with visibility not turned off. When only the last condition fails, the
     * platform fast scroller is used instead. Right padding of mIndicatorW keeps rows out from
     * under the letter strip.
     */
    private void showOrHideListAccelerator(int height) {
    	int visibleListItems = mList.getLastVisiblePosition() - mList.getFirstVisiblePosition();
        int listCount = mList.getCount();
        int sectionLength = mSections != null ? mSections.length : 0;
        boolean accceleratorEnabled = isAccceleratorEnabled();

        if (height > mMinHeight && sectionLength > 1 && listCount > visibleListItems) {
            if (accceleratorEnabled) {
                mAlphabetList = true;
                mList.setPadding(0, 0, mIndicatorW, 0);
                mList.setFastScrollEnabled(false);
            } else {
                mAlphabetList = false;
                mList.setPadding(0, 0, 0, 0);
                mList.setFastScrollEnabled(true);
            }
        } else {
            mAlphabetList = false;
            mList.setPadding(0, 0, 0, 0);
            mList.setFastScrollEnabled(false);
        }
        invalidate();
    }

    public void onChildViewAdded(View parent, View child) {
        if (child instanceof DownloadListView) {
            mList = (DownloadListView) child;
            // The observer follows the list's current adapter, so data changes on a replaced
            // adapter no longer reach this view.
            mList.setOnAdapterChangedListener(new DownloadListView.AdapterChangedListener() {
                protected void onAdapterChanged(ListAdapter adapter) {
                    if (mObservedAdapter != null) {
                        mObservedAdapter.unregisterDataSetObserver(mListAdapterObserver);
                    }
                    adapter.registerDataSetObserver(mListAdapterObserver);
                    mObservedAdapter = adapter;
                }
            });
            mList.setOnScrollListener(this);
        } else {
            // Any other child type clears the stored list and adapter references, even if a list
            // was added earlier.
            this.mList = null;
            this.mListAdapter = null;
            this.mSections = null;
        }
    }

    public void onChildViewRemoved(View parent, View child) {
        if (child == mList) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterDataSetObserver(mListAdapterObserver);
                mObservedAdapter = null;
            }
            mList = null;
            mListAdapter = null;
            mSections = null;
        }
    }

    /**
     * While the letter index is active, every ACTION_DOWN to the right of width - mIndicatorW is
     * intercepted and starts a drag, so onTouchEvent receives the rest of the gesture instead of
     * the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        if (!mAlphabetList) {
            intercepted = super.onInterceptTouchEvent(ev);
        } else {
            if (mDragging) {
                mDragging = false;
            }
            if (!mAlphabetList) {
                if (!mIndicatorVisible) {
                    return false;
                }

                if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() - mIndicatorW
                        && ev.getY() >= mIndicatorY && ev.getY() <= mIndicatorY + mIndicatorH) {
                    // start drag
                    mDragging = true;
                    intercepted = true;
                }
            } else {
                if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() - mIndicatorW) {
                    // start drag
                    mDragging = true;
                    intercepted = true;
                }
            }
        }
        return intercepted;
    }

    /**
     * position is the fraction of the height below the top offset, and the letter is floor(letters
     * * position): 0.5 with 26 letters gives 13. Values at or below 0 select the first row after
     * the headers. Values at or past the last letter select the adapter's last item. Other values
     * pick a letter and jump to its section.
     */
    private void scrollTo(float position) {
        int item = (int) (mNumberOfLetters * position);
        mDrawOverlay = true;
        if (item <= 0) {
            item = 0;
            mCurrentSection = String.valueOf(mLetterTable[item]);
            mList.setSelection(mListOffset);
        } else if (item < 1 || item >= mNumberOfLetters - 1) {
            if (item >= mNumberOfLetters - 1) {
                mCurrentSection = String.valueOf(mLetterTable[mNumberOfLetters - 1]);
                mList.setSelection(mListAdapter.getCount() - 1 + mListOffset);
            }
        } else {
            mCurrentSection = String.valueOf(mLetterTable[item]);
            int nextPosition = 0;
            // Finds the first table letter that does not sort below the chosen one and uses that
            // table index directly as the SectionIndexer section. An exact match goes to the
            // section's first row; otherwise the row just before it is selected, clamped at the
            // first row after the headers.
            for (int i = 0; i < mLetterTable.length; i++) {
                Character section = (Character) mLetterTable[i];
                String currentSection = section != null ? section.toString() : "";

                if (currentSection.compareTo(mCurrentSection) >= 0) {
                    if (currentSection.equalsIgnoreCase(mCurrentSection)) {
                        nextPosition = getPositionForSection(i);
                        mList.setSelection(nextPosition + mListOffset);
                    } else {
                        nextPosition = getPositionForSection(i);
                        if (nextPosition > 0) {
                            mList.setSelection(nextPosition - 1 + mListOffset);
                        } else {
                            mList.setSelection(mListOffset);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * A synthetic ACTION_CANCEL stops the list's own touch handling and ongoing fling, so a jump
     * chosen from the letter strip is not carried on by momentum.
     */
    private void cancelFling() {
        // canceling fling so that section does not keep scrolling forever
        MotionEvent spoof = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mList.onTouchEvent(spoof);
        spoof.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean ret = true;
        if (!mAlphabetList) {
            ret = super.onTouchEvent(me);
        } else {
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                if (mAlphabetList) {
                	// The popup starts a little above the finger; a touch above the top offset is
                	// not treated as a touch on the strip.
                	mPopUpY = (int)me.getY() - mIndicatorH + 10;
                    if (me.getX() > getWidth() - mIndicatorW && mPopUpY >= getTopOffset()) {
                        // A touch on the strip brings back a hidden or fading indicator at full
                        // size and opacity.
                        if (!mIndicatorVisible || mSlideFade.mStarted) {
                            mSlideFade.mStarted = false;
                            mIndicatorVisible = true;
                            mCurrentIndicator.setAlpha(255);
                            mCurrentIndicator.setBounds(getWidth() - mIndicatorW, 0, getWidth(), mIndicatorH);
                        }

                        if (me.getY() >= mIndicatorY && me.getY() <= mIndicatorY + mIndicatorH) {
                            // start drag
                            mDragging = true;
                        }

                        // canceling fling so that section does not keep
                        // scrolling forever
                        cancelFling();

                        return ret;
                    }
                }
            } else if (me.getAction() == MotionEvent.ACTION_UP) {
                if (mDragging) {
                    mDragging = false;
                    Handler h = mHandler;
                    h.removeCallbacks(mSlideFade);
                    h.postDelayed(mSlideFade, 1500);
                    return ret;
                }
            } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
                if (mDragging) {
                    int viewHeight = getHeight();
                    int h2 = mIndicatorH / 2;
                    // Centres the indicator on the finger and clamps its top between 0 and height
                    // - half its height.
                    mIndicatorY = (int) me.getY() - h2;
                    if (mIndicatorY < 0) {
                        mIndicatorY = 0;
                    } else if (mIndicatorY + h2 > viewHeight) {
                        mIndicatorY = viewHeight - h2;
                    }
                    mPopUpY = (int) me.getY() - mPopUpSize/2;

                    // Converts the finger's Y to a fraction of the height below the offset: height
                    // 800, offset 0, y 400 gives 0.5.
                    scrollTo((me.getY() - getTopOffset()) / (viewHeight - getTopOffset()));
                    invalidate();
                    return ret;
                }
            }
            ret = super.onTouchEvent(me);
        }
        return ret;
    }

    /**
     * Returns the status of the first matching table entry, and false for a character not in the
     * table.
     */
    private boolean sectionHasItems(char letter) {
        for (int i = 0; i < mLetterTable.length; i++) {
            if (mLetterTable[i] == letter) {
                return mLetterStatus[i];
            }
        }
        return false;
    }

    boolean isAccceleratorEnabled() {
        return mListAdapter != null && mListAdapter instanceof ListAccelerator.Interface&& mVisible;
    }

    int getTopOffset() {
        if (mListAdapter != null && mListAdapter instanceof ListAccelerator.Interface) {
            Interface acc_inter = (ListAccelerator.Interface) mListAdapter;
            return acc_inter.getTopOffset();
        } else {
            return 0;
        }
    }

    /**
     * Each data change re-reads the sections and letter counts and then decides the display mode
     * again.
     */
    private DataSetObserver mListAdapterObserver = new DataSetObserver() {
        public void onChanged() {
            getSections();
            if (mList != null) {
                showOrHideListAccelerator();
            }
        }
    };

    /**
     * Takes effect only when the mode is next chosen: on a size change, a data change or a call to
     * showOrHideListAccelerator().
     */
    public void setAcceleratorVisible(boolean visible) {
        mVisible = visible;
    }
}
