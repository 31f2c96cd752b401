/*
 * Hosts the single fragment returned by createFragment in the R.id.fragment container under the
 * tag "fragment", and hands it the launching intent's extras as arguments. The action bar shows
 * the home-as-up control, which finishes the activity. Subclasses supply only createFragment; the
 * music list behaviour comes from the parent class.
 */
package com.elrador.droid.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.elrador.droid.R;
import com.elrador.droid.activities.music.NowPlayingMusicListActivity;

public abstract class ZumoFragmentActivity extends NowPlayingMusicListActivity {
    private static final String TAG = ZumoFragmentActivity.class.getSimpleName();
    private Fragment mFragment;

    //===========================================
    // Overriden methods

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);

        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Retrieve arguments
        Intent intent = getIntent();
        // Stays null when there is no intent or the intent has no extras, and the fragment then
        // gets null arguments.
        Bundle activityParams = null;
        if (null != intent) {
            activityParams = intent.getExtras();
        }

        FragmentTransaction tran = getFragmentManager().beginTransaction();

        // A fragment already registered under this tag, for example one the fragment manager
        // restored after recreation, is removed in the same transaction that adds the new one, so
        // only one fragment holds the tag.
        Fragment f = getFragmentManager().findFragmentByTag("fragment");

        if (null != f) {
            tran.remove(f);
        }

        mFragment = createFragment();
        Log.i(TAG, "Created fragment " + mFragment);
        mFragment.setArguments(activityParams);

        tran.add(R.id.fragment, mFragment, "fragment").commit();
    }

    protected abstract Fragment createFragment();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the home button is handled here; any other item's result comes from the
        // parent class.
        boolean result = true;

        switch (item.getItemId()) {
            //Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    protected void onDestroy() {
        getFragmentManager().beginTransaction().remove(mFragment);
        mFragment = null;
        super.onDestroy();
    }
}
