/*
 * Sets up the video folder screen. onCreate gives the action bar a blank title, the up button and
 * a custom progress view whose bar starts hidden. The overrides supply a new VideoFolderFragment
 * as the fragment and VIDEO as the category.
 */
package com.elrador.droid.activities.videos;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoFragmentActivity;
import com.elrador.droid.interfaces.CategoryInfo;

public class VideoFolderActivity extends ZumoFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Handle the action bar
        final ActionBar ab = getActionBar();
        ab.setTitle("");
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | 
        					 ActionBar.DISPLAY_SHOW_HOME | 
        					 ActionBar.DISPLAY_SHOW_TITLE);
        ab.setCustomView(R.layout.action_bar_progress);
        // getCustomView returns the view inflated from action_bar_progress just above, so this
        // lookup depends on setCustomView having run first.
        ProgressBar progressBar = (ProgressBar)ab.getCustomView().findViewById(R.id.progress_bar); 
        // The bar is hidden from the start and nothing in this class shows it again.
        progressBar.setVisibility(View.GONE);
        ab.setDisplayHomeAsUpEnabled(true);		
	}

	@Override
	protected Fragment createFragment() {
		return new VideoFolderFragment();
	}

	@Override
	protected CategoryInfo.Category getCategory() {
		return CategoryInfo.Category.VIDEO;
	}
}
