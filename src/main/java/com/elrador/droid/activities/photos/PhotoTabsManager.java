package com.elrador.droid.activities.photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.ServerTabsManager;
import com.elrador.droid.activities.TabsManager;
import com.elrador.droid.interfaces.CategoryInfo;

/**
 * This class is the Photo Tabs Manager.  It handles the change in fragments from albums to timeline whenever a user
 * chooses either view.  It also has its own alphabetical/chrono/timeline filters and overrides
 * the default getItemPosition as to destroy an already created Fragment and create a new Fragment with the changed data
 * The viewBy filter is more complicated as it tracks the state of the radio buttons and saves the user setting when the
 * album filter is set.
 */
public class PhotoTabsManager extends ServerTabsManager {
    private static final String TAG = PhotoTabsManager.class.getSimpleName();
    /**
     * The key is derived from the class's simple name; renaming the class loses the saved choice.
     */
    private static final String ALBUM_FILTER_PREFERENCE_KEY = TAG + ".ALBUM_FILTER_PREFERENCE";
    Class<? extends PhotoFragmentBase> albumGridFragment = AlbumGridFragment.class;
    Class<? extends PhotoFragmentBase> albumGridTimelineFragment = AlbumGridTimelineFragment.class;

    private AlertDialog mViewByDialog;
    private ViewByFilter mCurrentFilter = ViewByFilter.ALBUM_CHRONO;

    /**
     * Ordinals are stored in preferences and double as the row positions in the view-by dialog (0
     * chrono, 1 alpha, 2 time). Reordering or inserting constants remaps saved choices and dialog
     * rows.
     */
    public enum ViewByFilter {
        ALBUM_CHRONO,
        ALBUM_ALPHA,
        TIME;

        @Override
        public String toString() {
            // Returns the query string for each filter; the last fallback is never reached with
            // the three current constants.
            return this == ALBUM_CHRONO ?
                    "com.elrador.file.PhotoAlbum.QUERY_EVENTS" :
                    this == ALBUM_ALPHA ?
                            "com.elrador.file.PhotoAlbum.QUERY_ALPHABETICAL" :
                            this == TIME ?
                                    "com.elrador.file.PhotoAlbum.QUERY_CALENDAR" :
                                    "com.elrador.file.PhotoAlbum.QUERY_ALPHABETICAL";
        }
    }

    public PhotoTabsManager(String remoteServerId, Activity activity, ViewPager pager, SwipeyTabsView mTabsView) {
        super(CategoryInfo.Category.PHOTO, remoteServerId, activity, pager, mTabsView, AlbumGridFragment.class);
        restoreAlbumFilter();
        setupViewByDialog();
    }

    /**
     * Remote tabs get the fragment class for the current filter. Any existing fragment is flagged
     * and removed so getItemPosition reports it gone and the pager builds the new class. Local
     * tabs keep their album grid. The choice is saved even when no tab changed.
     */
    private void setAlbumFilter() {
        if (mActivity != null) {
            // Update the fragment query for each tab and remove it from the view to allow the tab manager to recreate it.
            for (TabsManager.TabInfo tab : mTabs) {
                if (!LocalContent.isLocal(tab.getServerId())) {
                    Class<? extends PhotoFragmentBase> newFrag;
                    if (mCurrentFilter == ViewByFilter.TIME) {
                        newFrag = albumGridTimelineFragment;
                    } else {
                        newFrag = albumGridFragment;
                    }

                    tab.setClass(newFrag);
                    PhotoFragmentBase frag = (PhotoFragmentBase) tab.getFragment();
                    if (frag != null && frag.getFragmentManager() != null) {
                        frag.setShouldRemove(true);
                        frag.getFragmentManager().beginTransaction().remove(frag).commit();
                        notifyDataSetChanged();
                    }
                }
            }

            saveAlbumFilter();
        }
    }

    private void saveAlbumFilter() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(ALBUM_FILTER_PREFERENCE_KEY, mCurrentFilter.ordinal());
        editor.apply();
    }

    void restoreAlbumFilter() {
        if (mActivity != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The stored int must be a valid ordinal; a value outside 0..2 throws
            // ArrayIndexOutOfBoundsException here.
            mCurrentFilter = ViewByFilter.values()[sharedPrefs.getInt(ALBUM_FILTER_PREFERENCE_KEY,
                    ViewByFilter.ALBUM_CHRONO.ordinal())];
        }
    }

    public ViewByFilter getAlbumFilter() {
        return mCurrentFilter;
    }

    @Override
    protected String getSavedTabPositionKey() {
        return PhotoTabsManager.class.getName() + ".TAB_POSITION_PREFERENCE";
    }

    /**
     * Setup the dialog that will be present with the 'viewBy' option.  It has three radio buttons for alphabetical
     * and chronological albums and album timeline.  The chosen viewBy is stored using the SharedPreference framework
     * when the album filter is set.
     */
    protected void setupViewByDialog() {
        final ArrayAdapter<View> viewByAdapter = new ArrayAdapter<View>(mActivity, R.layout.file_alert_dialog_radiogroup_listitem) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View viewByLayout;
                // Rows are chosen by enum ordinal, not by list order, so they follow the enum as
                // long as getCount matches values().length.
                if (position == ViewByFilter.ALBUM_ALPHA.ordinal()) {
                    viewByLayout = mActivity.getLayoutInflater().inflate(R.layout.file_alert_dialog_radiogroup_listitem, null);
                    TextView tv = (TextView) viewByLayout.findViewById(R.id.display_details);
                    tv.setText(R.string.albums);
                    tv = (TextView) viewByLayout.findViewById(R.id.sub_details);
                    tv.setText(R.string.sort_alpha);
                } else if (position == ViewByFilter.ALBUM_CHRONO.ordinal()) {
                    viewByLayout = mActivity.getLayoutInflater().inflate(R.layout.file_alert_dialog_radiogroup_listitem, null);
                    TextView tv = (TextView) viewByLayout.findViewById(R.id.display_details);
                    tv.setText(R.string.albums);
                    tv = (TextView) viewByLayout.findViewById(R.id.sub_details);
                    tv.setText(R.string.sort_recent);
                } else {
                    viewByLayout = mActivity.getLayoutInflater().inflate(R.layout.file_alert_dialog_radiogroup_listitem2, null);
                    TextView tv = (TextView) viewByLayout.findViewById(R.id.display_details);
                    tv.setText(R.string.timeline_title);
                    tv = (TextView) viewByLayout.findViewById(R.id.sub_details);
                }

                // Set the radio buttons depending on the current filter
                RadioButton radio = (RadioButton) viewByLayout.findViewById(R.id.radioButton);
                // Radio state is read from the current filter at each render, which is why the
                // builder passes -1 as the checked item.
                if (getAlbumFilter().ordinal() == position) {
                    radio.setChecked(true);
                } else {
                    radio.setChecked(false);
                }
                return viewByLayout;
            }

            @Override
            public int getCount() {
                // Must equal ViewByFilter.values().length; a larger count would index past the
                // enum in onClick.
                return 3;
            }
        };


        // Use the custom alert dialog layout with the viewByAdapter
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.view_by));

        builder.setSingleChoiceItems(viewByAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (PhotoTabsManager.this.mActivity != null) {
                    PhotoTabsManager.this.mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (PhotoTabsManager.this.mActivity != null) {
                                int last = PhotoTabsManager.this.getAlbumFilter().ordinal();
                                // which is the row position, used directly as an ordinal.
                                PhotoTabsManager.this.mCurrentFilter = ViewByFilter.values()[which];

                                viewByAdapter.getView(last, null, null);
                                viewByAdapter.getView(which, null, null);

                                // Save the users view by selection
                                setAlbumFilter();

                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
        mViewByDialog = builder.create();
    }

    AlertDialog getViewByDialog() {
        return mViewByDialog;
    }

    /**
     * Destroy and recreate fragments when the viewBy is different.  This is called when calling notifyDataSetChanged
     * on the TabsManager
     */
    @Override
    public int getItemPosition(Object object) {
        // The remove flag is consumed here, so a flagged fragment is dropped only once. Every
        // other fragment reports POSITION_UNCHANGED and survives notifyDataSetChanged.
        if (object instanceof PhotoFragmentBase) {
            PhotoFragmentBase frag = (PhotoFragmentBase) object;
            if (frag.getShouldRemove() == true) {
                frag.setShouldRemove(false);
                return POSITION_NONE;
            }
        }

        return POSITION_UNCHANGED;
    }

    /**
     * Selects the fragment class for a server: local servers and album filters use the album grid, the time filter
     * uses the timeline.
     */
    @Override
    protected Class<?> getFragmentClass(String remoteServerId) {
        // Local servers always use the album grid. Only TIME picks the timeline for remote
        // servers.
        return LocalContent.isLocal(remoteServerId) ? albumGridFragment :
                mCurrentFilter == ViewByFilter.ALBUM_CHRONO ? albumGridFragment :
                        mCurrentFilter == ViewByFilter.ALBUM_ALPHA ? albumGridFragment :
                                albumGridTimelineFragment;
    }

    /**
     * Gets a fragment given a position and sets its tab host to this tabs manager
     */
    @Override
    public Fragment getItem(int position) {
        PhotoFragmentBase f = (PhotoFragmentBase) super.getItem(position);
        // A null from the superclass is passed back unchanged.
        if (f != null) {
            f.setTabHost(this);
        }
        return f;
    }
}
