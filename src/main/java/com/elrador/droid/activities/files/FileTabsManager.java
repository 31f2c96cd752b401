package com.elrador.droid.activities.files;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.elrador.droid.activities.ServerTabsManager;
import com.elrador.droid.interfaces.CategoryInfo;

/**
 * Class used to manage file tabs. A thin subclass of {@link ServerTabsManager} whose pages are {@link FileListFragment} instances.
 * 
 */
public class FileTabsManager extends ServerTabsManager {

	/**
	 * Default constructor
	 * 
	 * @param title
	 *            the title to use for the fragment tabs
	 * @param mainActivity
	 *            the current activity
	 * @param viewPager
	 *            the view pager used to show the tab contents
	 * @param tabs
	 *            the tabs used to show the different tabs
	 */
	public FileTabsManager(String title, Activity mainActivity, ViewPager viewPager, SwipeyTabsView tabs) {
		// Fixes the category to FILE and passes FileListFragment.class as the type of every tab
		// page.
		super(CategoryInfo.Category.FILE, title, mainActivity, viewPager, tabs, FileListFragment.class);
	}

	@Override
	protected String getSavedTabPositionKey() {
		// The key is built from this class's fully qualified name, so the saved tab position stays
		// apart from other tab managers; renaming or moving the class loses the stored position.
		return FileTabsManager.class.getName() + ".TAB_POSITION_PREFERENCE";
	}

}
