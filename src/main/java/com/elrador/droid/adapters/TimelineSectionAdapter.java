/*
 * Builds a vertically stacked timeline of photo or video albums, with one row per section index
 * returned by the service and a nested GridView in each row. Setup runs from the constructor: set
 * picks the service query string for the timeline type, then updateSections fetches index/count
 * pairs and creates one holder, grid and child grid adapter per section. Each child adapter gets a
 * running offset into the flat album list. getView hands back those prebuilt holder views by
 * position, and updateAsTimeline sizes each nested grid so it shows all its cells without
 * scrolling. Child grids report page loading through a shared counter, so one outer listener sees
 * a single start and a single finish.
 */
package com.elrador.droid.adapters;

import android.os.Handler;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.photos.PhotoFragmentBase;
import com.elrador.droid.activities.photos.PhotoTabsManager;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;
import com.elrador.droid.adapters.videos.VideoTimelineGridAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimelineSectionAdapter extends PhotoGridAdapterBase<ZumoPhotoAlbum> {

    private static final String TAG = TimelineSectionAdapter.class.getSimpleName();

    /**
     * Query string passed to every service call in this adapter; set chooses it once from the
     * timeline type.
     */
    protected String mMediaFilter;

    protected PhotoTabsManager.ViewByFilter mViewBy;

    /**
     * Index/count pairs, one per timeline row; row i in mNestedViews and mGridViews is built from
     * entry i, so all three lists must be rebuilt together.
     */
    protected List<IndexCount> mSections;

    /**
     * Receives taps on any cell of any nested grid; updateAsTimeline forwards to it without a null
     * check, so it must be set before a cell can be tapped.
     */
    protected AdapterView.OnItemClickListener mTimelineGridClickListener;

    public enum TimelineType {
        PHOTO, VIDEO
    }

    /**
     * The constructor replaces this value through set, so the VIDEO default only matters before
     * that call.
     */
    private TimelineType mTimelineType = TimelineType.VIDEO;


    public TimelineSectionAdapter(ZumoListFragment fragment, Handler mainHandler,
            String serverID, TimelineType timelineType) {
        super(fragment, mainHandler, serverID);

        set(PhotoTabsManager.ViewByFilter.TIME, timelineType);
    }

    /**
     * Order matters: mMediaFilter and mTimelineType must be assigned before updateSections,
     * because the section query and getViewFilter read both.
     */
    private void set(PhotoTabsManager.ViewByFilter filter, TimelineType timelineType) {
        mViewBy = filter;
        mType = Type.ALBUM;

        mTimelineType = timelineType;

        if ( mTimelineType.ordinal() == TimelineType.PHOTO.ordinal() ) {
            mMediaFilter = "com.elrador.file.PhotoAlbum.QUERY_CALENDAR";
        } else if ( mTimelineType.ordinal() == TimelineType.VIDEO.ordinal() ) {
            mMediaFilter = "com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR";
        }

        updateSections();
    }

    /**
     * Rebuilds every row from scratch. Offsets accumulate the section counts, so with counts 5, 3
     * and 4 the child adapters start at 0, 5 and 8. A null section list yields no rows. If a
     * service call throws, the error is logged and the lists keep whatever rows were added before
     * the failure, which is none if the first call failed.
     */
    protected void updateSections() {
        mNestedViews.clear();
        mGridViews.clear();

        try {
            mSections = getSectionCounts();
            int offset = 0, secCount = mSections != null ? mSections.size() : 0;
            for ( int i = 0; i < secCount; ++i ) {
                int count = mSections.get(i).getCount();
                PhotoGridViewHolder<ZumoPhotoAlbum> viewHolder =
                        new PhotoGridViewHolder<ZumoPhotoAlbum>(
                            getActivity(),
                            mServerID,
                            R.layout.photo_timeline_grid_view,
                            i);

                // Stays null only for a type other than PHOTO or VIDEO, and the enum has no other
                // constant.
                TimelineGridAdapter gridAdapter = null;
                if ( mTimelineType.ordinal() == TimelineType.PHOTO.ordinal() ) {
                    gridAdapter =
                            new TimelineGridAdapter((ZumoListFragment) getFragment(), mMainHandler,
                                    mServerID, mSections.get(i).getIndex(), count, offset);
                } else if ( mTimelineType.ordinal() == TimelineType.VIDEO.ordinal() ) {
                    gridAdapter =
                            new VideoTimelineGridAdapter((ZumoListFragment) getFragment(), mMainHandler,
                                    mServerID, mSections.get(i).getIndex(), count, offset);
                }
                GridView grid = (GridView)viewHolder.getView().findViewById(R.id.grid);
                grid.setAdapter(gridAdapter);
                // The base constructor started a load before the year and count were set.
                gridAdapter.refresh();

                // One counter is shared across all child grids. The outer delegate hears
                // onLoadingStarted only on the step from 0 to 1, and onLoadingFinished only when
                // the count falls back to zero.
                gridAdapter.setOnPageLoadingListener(new OnPageLoadedListener() {
                    @Override
                    public void onLoadingFinished() {
                        --mImageloadingCounter;

                        Log.i(TAG, "Finished loading image, " + mImageloadingCounter + " left to go");
                        if(mImageloadingCounter <= 0) {
                            // Clamps a count that more finish calls than start calls drove below
                            // zero, so the next start is again treated as the first.
                            mImageloadingCounter = 0;

                            if (mOnPageLoadingDelegate != null) {
                                mOnPageLoadingDelegate.onLoadingFinished();
                            }
                        }
                    }

                    @Override
                    public void onLoadingStarted() {
                        ++mImageloadingCounter;
                        if (mOnPageLoadingDelegate != null &&
                            mImageloadingCounter == 1)
                        {
                            mOnPageLoadingDelegate.onLoadingStarted();
                        }
                    }
                });

                // Passes null as the item; updateAsTimeline uses only the position, to read
                // mSections.
                updateAsTimeline(viewHolder, null, i);
                mGridViews.add(grid);
                mNestedViews.add(viewHolder);

                offset += count;
            }
        } catch ( RemoteException e ) {
            Log.e(TAG, "Failed to get timeline sections", e);
        }
    }

    /**
     * The fragment argument is not read; the dimensions come from setImageDimensions alone.
     */
    public void updateImageDimensions(ZumoListFragment fragment) {
        setImageDimensions();
    }

    @Override
    protected void updateView(PhotoGridViewHolder<ZumoPhotoAlbum> viewHolder, ZumoPhotoAlbum item, int position) {
        // Binds the album first, then rebuilds the row in timeline mode, and only then marks the
        // holder clean.
        viewHolder.setZumoAlbum(item);
        updateAsTimeline(viewHolder, item, position);
        viewHolder.setIsDirty(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and always returns the row prebuilt by updateSections, so position
        // must be below the number of sections that were built.
        return mNestedViews.get(position).getView();
    }

    @Override
    protected List<ZumoPhotoAlbum> getAllItems() throws RemoteException {
        ViewFilter filter = getViewFilter();
        // Passes -1 for both page size and offset, where getItemPage passes the caller's values.
        return getZumoService().getPhotoAlbumInfosByServer(mServerID, mMediaFilter, -1, -1, filter);
    }

    @Override
    protected List<ZumoPhotoAlbum> getItemPage(int pageSize, int offset) throws RemoteException {
        ViewFilter filter = getViewFilter();
        return getZumoService().getPhotoAlbumInfosByServer(mServerID, mMediaFilter, pageSize, offset, filter);
    }

    @Override
    protected List<ZumoPhoto> getDownloadedAlbumItemPage(ZumoPhotoAlbum album, int pageSize,
            int offset) {
        ViewFilter filter = getViewFilter();
        // Stays null and is returned as null when the service call throws a RemoteException.
        List<ZumoPhoto> albumPhotos = null;
        try {
            Log.w(TAG, "Number of photos to delete is:" + album.getPhotoCount());
            albumPhotos = getZumoService().getPhotosByAlbum(album, pageSize, offset, filter);
            Log.w(TAG, "Number of photos obtained is:" + albumPhotos.size());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get Zumo photos list " + album, e);
        }
        return albumPhotos;
    }

    @Override
    protected List<IndexCount> getSectionCounts() throws RemoteException {
        return getZumoService().getPhotoAlbumIndexCountsByServer(mServerID, mMediaFilter, getViewFilter());
    }

    /**
     * Counts sections (timeline rows), not albums, so the outer list gets one row per index; it
     * repeats the same service query as getSectionCounts.
     */
    @Override
    protected int getItemCount() throws RemoteException {
        List<IndexCount> indices =
                getZumoService().getPhotoAlbumIndexCountsByServer(mServerID,
                        mMediaFilter, getViewFilter());
        return indices != null ? indices.size() : 0;
    }

    @Override
    protected Integer getItemLayout() {
        return R.layout.photo_timeline_grid_view;
    }

    public void setTimelineGridClicklistener(AdapterView.OnItemClickListener listener) {
        mTimelineGridClickListener = listener;
    }

    /**
     * Switches the holder layout into timeline mode: only the timeline container is visible, and
     * the image and label containers are gone. The item argument is not read.
     */
    protected void updateAsTimeline(PhotoGridViewHolder<ZumoPhotoAlbum> view, ZumoPhotoAlbum item, int position) {
        ViewGroup parent = (ViewGroup)view.getView();
        int count = mSections.get(position).getCount();
        view.getView().setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        LinearLayout timelineContainer = (LinearLayout)parent.findViewById(R.id.timeline_container);
        timelineContainer.setVisibility(View.VISIBLE);

        LinearLayout imageContainer = (LinearLayout)parent.findViewById(R.id.image_container);
        imageContainer.setVisibility(View.GONE);

        LinearLayout labelContainer = (LinearLayout)parent.findViewById(R.id.albumlabel_container);
        labelContainer.setVisibility(View.GONE);

        TextView timeline = (TextView)parent.findViewById(R.id.timeline);
        String sectionYear = mSections.get(position).getIndex();
        String year;
        // Formats the section index as a year in the device's date format. For index "2014",
        // setYear(114) gives the year 2014; the formatter writes a full date, yearField records
        // where the year sits in it, and only that slice is kept. A non-numeric index, or any
        // error while formatting, falls back to the raw index text.
        try {
            Date date = new Date();
            date.setYear(Integer.parseInt(sectionYear) - 1900);

            StringBuffer yearBuf = new StringBuffer();
            FieldPosition yearField = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            DateFormat.getDateFormat(getActivity()).format(date, yearBuf, yearField);

            year = yearBuf.substring(yearField.getBeginIndex(), yearField.getEndIndex());
        } catch ( Exception e ) {
            year = sectionYear;
        }
        timeline.setText(year);

        GridView timelineGrid = (GridView)timelineContainer.findViewById(R.id.grid);
        timelineGrid.setNumColumns(mColCount);
        // Sizes the grid to show every cell without scrolling, taking each row as mImageWidth
        // tall: 7 items in 3 columns gives ceil(7/3) = 3 rows, so the height is 3 * mImageWidth. A
        // section with 0 items still gets 1 row.
        int rowCount = Math.max(1, (int)Math.ceil(count/(float)mColCount));
        timelineGrid.setScrollContainer(false);
        timelineGrid.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                mImageWidth * rowCount));

        timelineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                mTimelineGridClickListener.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * Parallel lists indexed by row position and filled in the same order by updateSections; the
     * grid at index i lives inside the holder view at index i.
     */
    List<GridView>        mGridViews = new ArrayList<GridView>();
    List<PhotoGridViewHolder<ZumoPhotoAlbum>>  mNestedViews = new ArrayList<PhotoGridViewHolder<ZumoPhotoAlbum>>();

    public List<GridView> getNestedGridViews() {
        return mGridViews;
    }

    @Override
    public ViewFilter getViewFilter() {
        // Picks the PHOTO or VIDEO category filter manager from the timeline type; the base filter
        // is returned only for any other type.
        return (mTimelineType.ordinal() == TimelineType.PHOTO.ordinal()) ? ViewFilterManagerFactory
                .getInstance().getViewFilterManager(CategoryInfo.Category.PHOTO).getViewFilter() : (mTimelineType
                .ordinal() == TimelineType.VIDEO.ordinal()) ? ViewFilterManagerFactory
                .getInstance().getViewFilterManager(CategoryInfo.Category.VIDEO).getViewFilter() : super
                .getViewFilter();
    }

    @Override
    public void onDestroy() {
        // Detaches each nested grid's click listener and its loading listener before clearing its
        // adapter, so loads that finish later no longer reach the shared counter. The holder list
        // is left as it is.
        for ( GridView gv : mGridViews ) {
            gv.setOnItemClickListener(null);
            ((PhotoGridAdapterBase)gv.getAdapter()).setOnPageLoadingListener(null);
            PhotoFragmentBase.clearAdapter(gv);
        }
        mGridViews.clear();
    }

}
