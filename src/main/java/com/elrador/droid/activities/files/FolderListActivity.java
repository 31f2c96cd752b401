/*
 * Hosts one FileListFragment as this screen's content, created through the base activity's
 * createFragment hook, and reports the file category.
 */
package com.elrador.droid.activities.files;

import android.app.Fragment;

import com.elrador.droid.activities.ZumoFragmentActivity;
import com.elrador.droid.interfaces.CategoryInfo;

public class FolderListActivity extends ZumoFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new FileListFragment();
    }

    @Override
    protected CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.FILE;
    }

}
