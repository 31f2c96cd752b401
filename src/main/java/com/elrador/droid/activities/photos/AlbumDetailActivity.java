/*
 * Hosts the album detail screen, giving the base activity an AlbumDetailFragment to show and
 * reporting the photo category.
 */
package com.elrador.droid.activities.photos;

import android.app.Fragment;

import com.elrador.droid.activities.ZumoFragmentActivity;
import com.elrador.droid.interfaces.CategoryInfo;

public class AlbumDetailActivity extends ZumoFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new AlbumDetailFragment();
    }

    @Override
    protected CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.PHOTO;
    }
}
