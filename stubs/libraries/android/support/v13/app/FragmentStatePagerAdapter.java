/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter of the Android support-v13
 * library, which is served nowhere as a jar. Written for this project from its callers: pages are
 * android.app.Fragment instances made by getItem, on top of support-v4's PagerAdapter; a page
 * that leaves the pager is removed and its state kept for when the same page comes back.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Per position: "state" (Fragment.SavedState) and "class" (the fragment's class name). A state
     * is only given back to a new fragment of the same class.
     */
    private ArrayList<Bundle> mStates = new ArrayList<Bundle>();
    private Fragment mPrimary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = position < mFragments.size() ? mFragments.get(position) : null;
        if (f != null) {
            return f;
        }
        f = getItem(position);
        Bundle saved = position < mStates.size() ? mStates.get(position) : null;
        if (saved != null && f.getClass().getName().equals(saved.getString("class"))) {
            f.setInitialSavedState((Fragment.SavedState) saved.getParcelable("state"));
        }
        f.setMenuVisibility(false);
        f.setUserVisibleHint(false);
        set(mFragments, position, f);
        transaction().add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        Bundle saved = null;
        if (f.isAdded()) {
            saved = new Bundle();
            saved.putParcelable("state", mFragmentManager.saveFragmentInstanceState(f));
            saved.putString("class", f.getClass().getName());
        }
        set(mStates, position, saved);
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        if (f == mPrimary) {
            mPrimary = null;
        }
        transaction().remove(f);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f != mPrimary) {
            if (mPrimary != null) {
                mPrimary.setMenuVisibility(false);
                mPrimary.setUserVisibleHint(false);
            }
            if (f != null) {
                f.setMenuVisibility(true);
                f.setUserVisibleHint(true);
            }
            mPrimary = f;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // This stub always returns a Bundle, even with no saved states and no added pages, whereas
        // the support library's version returns null in that case; this stub also keeps the states
        // as a list of Bundles rather than the library's array of Fragment.SavedState.
        Bundle state = new Bundle();
        state.putParcelableArrayList("states", mStates);
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null && f.isAdded()) {
                mFragmentManager.putFragment(state, "f" + i, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            ArrayList<Bundle> states = bundle.getParcelableArrayList("states");
            mStates = states != null ? states : new ArrayList<Bundle>();
            mFragments = new ArrayList<Fragment>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        f.setMenuVisibility(false);
                        set(mFragments, Integer.parseInt(key.substring(1)), f);
                    }
                }
            }
        }
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }

    private static <T> void set(ArrayList<T> list, int position, T value) {
        while (list.size() <= position) {
            list.add(null);
        }
        list.set(position, value);
    }
}
