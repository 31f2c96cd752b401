/*
 * Serves as the pager adapter and also feeds a swipeable tab strip, from a list of TabInfo entries
 * that each name a fragment class and its arguments. Fragments are created lazily in getItem and
 * held by weak reference, so the selected tab's fragment can be told it is active. The pager and
 * tab strip point at this adapter only while it is active; each change to the tab list ends in
 * notifyDataSetChanged, which rebinds both. The selection can be saved as a tab id under a key a
 * subclass supplies, and a restored id is matched against tab ids when the list next changes.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.elrador.droid.R;
import com.elrador.droid.interfaces.CategoryInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabsManager extends FragmentStatePagerAdapter
    implements TabsAdapter
{

    protected final List<TabInfo> mTabs = new ArrayList<TabInfo>();
    protected final CategoryInfo.Category mCategory;
    protected final String mLabel;
    protected final Activity mActivity;
    protected final ViewPager mViewPager;
    protected final SwipeyTabsView mTabsView;
    /**
     * Index into mTabs; it can lie past the end after the list shrinks, so readers check it
     * against the size.
     */
    protected int mSelectedTab;
    /**
     * Tab id waiting to be selected; it is cleared once a tab with that id appears.
     */
    protected String mSavedTab;
    protected boolean mActive;

    public TabsManager(CategoryInfo.Category category, String label, Activity activity, ViewPager viewPager,
            SwipeyTabsView tabsView) {
        super(activity.getFragmentManager());
        mCategory = category;
        mLabel = label;
        mActivity = activity;
        mViewPager = viewPager;
        mTabsView = tabsView;
        // Only loads the saved id. It is applied on the first addTab or setTabs whose list
        // contains a matching tab.
        restoreTabPosition();
    }

    protected void addTab(String title, Class<?> fragmentClass, Bundle args) {
        TabInfo tab = new TabInfo(title, fragmentClass, args);
        mTabs.add(tab);

        selectSavedTab();
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list, then re-resolves any pending saved id before rebinding.
     */
    protected void setTabs(List<TabInfo> tabs) {
        mTabs.clear();
        mTabs.addAll(tabs);

        selectSavedTab();
        notifyDataSetChanged();
    }

    public void setActive(boolean active) {
        // Repeated calls with the same value do nothing. Deactivating detaches the tab strip from
        // the pager before clearing both adapters.
        if (mActive != active) {
            mActive = active;
            if (mActive) {
                notifyDataSetChanged();
            }
            else {
                mTabsView.setViewPager(null);
                mTabsView.setAdapter(null);
                mViewPager.setAdapter(null);
            }
        }
    }

    public CategoryInfo.Category getCategory() {
        return mCategory;
    }

    //
    // FragmentStatePagerAdapter implementation
    //

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tabInfo = mTabs.get(position);
        // Creates the fragment by class name with the tab's arguments, so fragmentClass must be a
        // Fragment subclass that can be instantiated that way.
        Fragment f = Fragment.instantiate(mActivity, tabInfo.fragmentClass.getName(), tabInfo.args);
        // A weak reference, so this manager does not keep fragments alive after the pager adapter
        // has dropped them.
        tabInfo.fragment = new WeakReference<Fragment>(f);
        // A fragment created for the selected index starts active; all others start inactive.
        tabInfo.setActive(position == mSelectedTab);
        return f;
    }

    //
    // Save/Restore
    //

    protected String getSavedTabPositionKey() {
        // Returning null turns off saving and restoring; a subclass supplies a key to enable them.
        return null;
    }

    protected String getTabId(int position) {
        // In the base class a tab's id is its label, so among tabs with the same label a saved id
        // selects the first.
        return position < mTabs.size() ? mTabs.get(position).label : null;
    }

    public void saveTabPosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String key = getSavedTabPositionKey();
        if (key != null) {
            // Skips saving when the selection lies past the list. apply writes the preference
            // asynchronously.
            if (mSelectedTab < mTabs.size()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, getTabId(mSelectedTab));
                editor.apply();
            }
        }
    }

    public void restoreTabPosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String key = getSavedTabPositionKey();
        if (key != null) {
            mSavedTab = prefs.getString(key, null);
        }
    }

    private void selectSavedTab() {
        if (mSavedTab != null) {
            // Linear scan where the first match wins. With no match, mSavedTab stays set and is
            // tried again on the next list change.
            for (int i = 0; i < mTabs.size(); i++) {
                if (mSavedTab.equals(getTabId(i))) {
                    mSelectedTab = i;
                    mSavedTab = null;
                    break;
                }
            }
        }
    }

    //
    // TabsAdapter implementation
    //

    @Override
    public View getView(int position) {
        // Inflates a new button for each call and labels it with the tab's title.
        TabInfo tab = mTabs.get(position);
        SwipeyTabButton button = (SwipeyTabButton) mActivity.getLayoutInflater()
                .inflate(R.layout.main_tab_button, null);
        button.setText(tab.label);
        return button;
    }

    @Override
    public void onTabSelected(int position) {
        // Reselecting the current tab changes nothing.
        if (mSelectedTab != position) {
            // mSelectedTab may lie past the end of the list after it shrank.
            if (mSelectedTab < mTabs.size()) {
                mTabs.get(mSelectedTab).setActive(false);
            }

            mSelectedTab = position;

            // Assumes the strip only reports positions within the current list.
            mTabs.get(mSelectedTab).setActive(true);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // While inactive, list changes only update mTabs, and binding waits for setActive(true).
        // The order is: detach the strip, give the pager this adapter again, jump without
        // animation to mSelectedTab, then reattach the strip and its adapter. The superclass
        // method is not called.
        if (mActive) {
            mTabsView.setViewPager(null);
            mViewPager.setAdapter(this);
            mViewPager.setCurrentItem(mSelectedTab, false);
            mTabsView.setViewPager(mViewPager);
            mTabsView.setAdapter(this);
        }
    }

    @Override
    public String toString() {
        return mLabel;
    }

    //
    // Helper classes
    //

    protected static final class TabInfo {
        /**
         * Label, fragment class, arguments and an optional server id for one tab. The fragment
         * reference starts empty, so getFragment and setActive are safe before getItem has run.
         */
        final String label;
        Class<?> fragmentClass;
        final String serverId;
        final Bundle args;
        WeakReference<Fragment> fragment;

        TabInfo(String _label, Class<?> _fragClass, Bundle _args) {
            // Tabs built without a server id carry this fixed marker string.
            serverId = "notset";
            label = _label;
            fragmentClass = _fragClass;
            args = _args;
            fragment = new WeakReference<Fragment>(null);
        }

        TabInfo(String _label, Class<?> _fragClass, Bundle _args, String _serverId) {
            serverId = _serverId;
            label = _label;
            fragmentClass = _fragClass;
            args = _args;
            fragment = new WeakReference<Fragment>(null);
        }

        /**
         * Only a ZumoListFragment is notified; other fragment types, and a fragment already
         * collected, are ignored.
         */
        void setActive(boolean active) {
            Fragment f = fragment.get();
            if (f instanceof ZumoListFragment) {
                ((ZumoListFragment) f).setActive(active);
            }
        }

        public Fragment getFragment(){
            return fragment.get();
        }

        public String getServerId() {
            return serverId;
        }

        /**
         * Affects only fragments created by later getItem calls; an existing fragment keeps its
         * class.
         */
        public void setClass(Class<?> newFrag) {
            fragmentClass = newFrag;
        }

    }

}
