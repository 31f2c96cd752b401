/*
 * Hosts a SongListFragment under the music category and hands dialog creation and preparation to
 * DialogManager by dialog id.
 */
package com.elrador.droid.activities.music;

import android.app.Dialog;
import android.app.Fragment;

import com.elrador.droid.activities.ZumoFragmentActivity;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.DialogManager;

/**
 *
 * Song list main class
 * <p>
 * Hosts the song list fragment.
 * </p>
 *
 */
public class SongListActivity extends ZumoFragmentActivity  {

    /**
     * Creates the hosted song list fragment
     */
    @Override
    protected Fragment createFragment() {
        return new SongListFragment();
    }

    @Override
    protected CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.MUSIC;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The base preparation runs first, so DialogManager's changes to the dialog are applied
        // last.
        DialogManager.prepareDialog(this, id, dialog);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }
}
