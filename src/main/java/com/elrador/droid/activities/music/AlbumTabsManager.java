/*
 * Builds one pager page per album of the given artist, each showing an AlbumSongListFragment, with
 * a tab view per album taken from AlbumTabAdapter. When the album adapter reports a change,
 * refreshAlbums rebuilds the tabs and the per-page argument bundles together and then notifies the
 * pager. getItem and getCount read only those bundles, so the pages match the last refresh. The
 * activity forwards its resume and pause here so that listening to server status starts and stops.
 */
package com.elrador.droid.activities.music;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.adapters.music.AlbumTabAdapter;
import com.elrador.droid.views.ViewPagerTabs;
import com.elrador.droid.views.holders.MusicAlbumTabHolder;

import java.util.ArrayList;

public class AlbumTabsManager extends FragmentStatePagerAdapter {

    private AlbumTabAdapter mAlbumTabAdapter = null;

    /**
     * Holds one bundle per album, in tab order, so a bundle's index is its pager position;
     * getCount returns the size of this list.
     */
    private ArrayList<Bundle> mFragmentsArgs = new ArrayList<Bundle>();

    private AlbumListActivity mActivity = null;

    private String mArtistName = null;

    private ViewPagerTabs mTabs = null;

    public AlbumTabsManager(AlbumListActivity activity, ViewPager viewPager, String artistName, ViewPagerTabs tabs) {
        super(activity.getFragmentManager());
        mActivity = activity;
        mArtistName = artistName;
        mTabs = tabs;

        mAlbumTabAdapter = new AlbumTabAdapter(activity, mArtistName);
        // Any change in the album data rebuilds the tabs and pages; onInvalidated is empty, so an
        // invalidation leaves the last tabs in place.
        mAlbumTabAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                //refresh albums cache when new dataset
                refreshAlbums();
            }

            @Override
            public void onInvalidated() {
            }
        });

        mAlbumTabAdapter.startListeningToServerStatus();
    }

    public void onActivityResumed() {
        if (mAlbumTabAdapter != null) {
            mAlbumTabAdapter.startListeningToServerStatus();
        }
    }

    public void onActivityPaused() {
        if (mAlbumTabAdapter != null) {
            mAlbumTabAdapter.stopListeningToServerStatus();
        }
    }

    public void refreshAlbums() {
        int albums = mAlbumTabAdapter.getCount();

        // Tabs and bundles are cleared together so that tab i and page i always describe the same
        // album; for example, 3 albums give tabs 0..2 and bundles 0..2.
        mTabs.removeTabs();
        mFragmentsArgs.clear();

        for (int i = 0; i < albums; i++) {
            ZumoSong song = mAlbumTabAdapter.getItem(i);

            View v = mAlbumTabAdapter.getView(i, null, null);
            // The cast requires the tag of each tab view to be a MusicAlbumTabHolder.
            mTabs.addTab(v, (MusicAlbumTabHolder) v.getTag());

            Bundle args = new Bundle();
            args.putString("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
            // For a null song the AlbumName key is left out, so the fragment reads a null album
            // name.
            if (song != null) {
                String albumName = song.getAlbum();
                args.putString("com.elrador.droid.activities.SongPlayerActivity.AlbumName", albumName);
            }

            mFragmentsArgs.add(args);
        }
        mTabs.refreshTabs();
        // Makes the pager ask getCount and getItem again after the bundles changed.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = mFragmentsArgs.get(position);
        // The page index becomes the group_id, which AlbumSongListFragment uses as its
        // context-menu group to ignore menu items raised by other pages; the stored bundle is
        // changed in place.
        args.putInt("group_id", position);
        return Fragment.instantiate(mActivity, AlbumSongListFragment.class.getName(), args);
    }

    @Override
    public int getCount() {
        return mFragmentsArgs.size();
    }
}
