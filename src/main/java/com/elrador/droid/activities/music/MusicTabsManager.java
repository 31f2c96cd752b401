/*
 * Sets up the music category's swipe tabs: five list fragments (artists, albums, songs, playlists,
 * genres), added in that order with labels from string resources and no arguments. The TabsManager
 * base class runs the pager and tabs, and uses the key below to save the chosen tab position.
 */
package com.elrador.droid.activities.music;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;

import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.elrador.droid.R;
import com.elrador.droid.activities.TabsManager;
import com.elrador.droid.interfaces.CategoryInfo;

public class MusicTabsManager extends TabsManager {

    public MusicTabsManager(String authToken, Activity activity, ViewPager mPager, SwipeyTabsView mTabs) {
        // The category, auth token, activity, pager and tabs go to the base class first, so the
        // tabs can be added right after.
        super(CategoryInfo.Category.MUSIC, authToken, activity, mPager, mTabs);
        Resources res = activity.getResources();
        addTab(res.getString(R.string.music_artists), ArtistListFragment.class, null);
        addTab(res.getString(R.string.albums), AlbumListFragment.class, null);
        addTab(res.getString(R.string.music_songs), SongListFragment.class, null);
        addTab(res.getString(R.string.music_playlists), PlayListFragment.class, null);
        addTab(res.getString(R.string.music_genres), GenreListFragment.class, null);
    }

    /**
     * Using the class name keeps this key separate from other tab managers' keys.
     */
    @Override
    protected String getSavedTabPositionKey() {
        // Key becomes
        // "com.elrador.droid.activities.music.MusicTabsManager.TAB_POSITION_PREFERENCE".
        return MusicTabsManager.class.getName()+".TAB_POSITION_PREFERENCE";
    }


}
