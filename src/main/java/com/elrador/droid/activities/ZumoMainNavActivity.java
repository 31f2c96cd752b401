/*
 * Hosts the category screens as a view pager with swipe tabs, plus an action bar drop-down that
 * lists one TabsManager per category. Choosing a drop-down entry deactivates the current manager,
 * activates the chosen one and installs it as the tab view's adapter. mSelectedCategory indexes
 * mTabManagers and drives activation in onResume and onPause. Intent extras can pick the starting
 * category and a server tab, and action modes hide the tabs and lock paging until they finish.
 */
package com.elrador.droid.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.elrador.droid.R;
import com.elrador.droid.activities.files.FileTabsManager;
import com.elrador.droid.activities.music.MusicTabsManager;
import com.elrador.droid.activities.music.NowPlayingMusicListActivity;
import com.elrador.droid.activities.photos.PhotoTabsManager;
import com.elrador.droid.activities.videos.VideoTabsManager;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.widgets.MotoViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-nav layout.
 *
 * This activity presents the application as a ViewPager with Tabs.
 *
 * <p>
 *     The activity works in collaboration with one instance of {@link TabsManager} per category to configure and
 *     maintain the user interface for the respective category.
 */
public class ZumoMainNavActivity extends NowPlayingMusicListActivity  {
    private static String TAG = ZumoMainNavActivity.class.getSimpleName();

    private SwipeyTabsView mTabsView;
    private MotoViewPager mViewPager;

    /**
     * The list order defines the drop-down positions and the values of mSelectedCategory, with
     * music at index 0.
     */
    private List<TabsManager> mTabManagers;
    private int mSelectedCategory;

    private SpinnerAdapter mCategoryAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = getResources();

        setContentView(R.layout.activity_main_nav);

        mViewPager = (MotoViewPager) findViewById(R.id.pager);
        mTabsView = (SwipeyTabsView) findViewById(R.id.tab_view);
        mTabsView.setViewPager(mViewPager);



        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setTitle("");
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        mTabManagers = new ArrayList<TabsManager>(4);

        mTabManagers.add(new MusicTabsManager(res.getString(R.string.zumo_list_music), this, mViewPager, mTabsView));
        mTabManagers.add(new PhotoTabsManager(res.getString(R.string.zumo_list_photos), this, mViewPager, mTabsView));
        mTabManagers.add(new VideoTabsManager(res.getString(R.string.zumo_list_videos), this, mViewPager, mTabsView));
        mTabManagers.add(new FileTabsManager(res.getString(R.string.zumo_list_files), this, mViewPager, mTabsView));


        // The ArrayAdapter labels each entry with its manager's toString().
        mCategoryAdapter = new ArrayAdapter<TabsManager>(this, android.R.layout.simple_spinner_dropdown_item, mTabManagers);
        actionBar.setListNavigationCallbacks(mCategoryAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(final int position, long itemId) {
                // A drop-down choice never preselects a server tab.
                setTabs(position, null);
                return true;
            }
        });


        // Open the category (and server) requested by the intent, if any
        CategoryInfo.Category startingCategory = CategoryInfo.DEFAULT;
        String startingServer = null;
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // The category extra is accepted only if it is a CategoryInfo.Category. Otherwise the
            // default category stays and the server extra is not read.
            Object newCategory = intentExtras.get("com.elrador.droid.activities.ZumoTabActivity.GoHome");
            if (newCategory instanceof CategoryInfo.Category) {
                startingCategory = (CategoryInfo.Category) newCategory;
                startingServer = intentExtras.getString("com.elrador.constants.ZDConstants.serverId");
            }
        }
        setCategory(startingCategory, startingServer);

        // Saved view filters are restored after the starting category has been set up.
        ViewFilterManagerFactory.getInstance().restoreViewFilters(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the manager of the selected category becomes active.
        mTabManagers.get(mSelectedCategory).setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every manager saves its tab position, but only the selected one is deactivated.
        for(TabsManager tm: mTabManagers) {
            tm.saveTabPosition();
        }

        mTabManagers.get(mSelectedCategory).setActive(false);
    }

    private void setTabs(int selectedCategory, String server) {
        // The old manager must be deactivated before mSelectedCategory changes; afterwards the
        // index would point at the new one.
        mTabManagers.get(mSelectedCategory).setActive(false);
        mSelectedCategory = selectedCategory;
        TabsManager tabsManager = mTabManagers.get(mSelectedCategory);
        tabsManager.setActive(true);
        mTabsView.setAdapter(tabsManager);

        setSpecificServer(server, tabsManager);
        onCategoryChanged();
    }

    /**
     * Selects the first tab whose id equals the server id. If nothing matches, or the server is
     * null, the current tab stays. Any exception during the lookup is caught and ignored.
     */
    private void setSpecificServer(String server, TabsManager tabsManager) {
        try {
            if (server != null) {
                int length = tabsManager.getCount();
                for (int i=0; i<length; i++) {
                    if (server.equals(tabsManager.getTabId(i))) {
                        tabsManager.onTabSelected(i);
                        return;
                    }
                }
            }
        }
        catch (Exception e) {

        }
    }


    private void setCategory(CategoryInfo.Category category, String serverId) {
        int tabPosition = tabsForCategory(category);
        ActionBar actionBar = getActionBar();
        actionBar.setSelectedNavigationItem(tabPosition);
        // With a server id, setTabs is called directly so that server's tab can be selected.
        if (serverId != null) {
            setTabs(tabPosition, serverId);
        }
    }

    /**
     * Finds the list index of the category's manager. An unknown category logs a warning and falls
     * back to index 0.
     */
    private int tabsForCategory(CategoryInfo.Category category) {
        for(int i = 0; i < mTabManagers.size(); i++) {
            if(mTabManagers.get(i).getCategory() == category) {
                return i;
            }
        }

        Log.w(TAG, "Unable to find tab manager for category: " + category);
        return 0;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    // Reset the progress each time the progress dialog is shown
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = DialogManager.createDialog(this, id);

        // Dialog ids are enum ordinals, so the progress type is matched by its ordinal. The
        // progress bar is then reset to 0 every time the dialog is shown.
        if (id == DialogManager.DialogType.PROGRESS.ordinal()) {
            if ( dialog instanceof ProgressDialog ) {

                final ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        progressDialog.setProgress(0);
                    }
                });
            }
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Home/up closes this activity.
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);

        // Standard navigation mode hides the category drop-down during an action mode, and
        // onActionModeFinished restores list mode, the tabs and paging.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mTabsView.setVisibility(View.GONE);
        mViewPager.setPagingEnabled(false);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mTabsView.setVisibility(View.VISIBLE);
        mViewPager.setPagingEnabled(true);
    }

    @Override
    protected CategoryInfo.Category getCategory() {
        // Returns null before onCreate has built the manager list.
        return mTabManagers == null? null : mTabManagers.get(mSelectedCategory).getCategory();
    }
}
