package com.elrador.droid.managers;

import android.content.Context;

import com.elrador.droid.interfaces.CategoryInfo;

public class ViewFilterManagerFactory {

    /**
     * Created eagerly, with one manager per category for the life of the process.
     */
    private static ViewFilterManagerFactory sInstance = new ViewFilterManagerFactory();

    private ViewFilterManager[] mViewFilterManagers;
    private ViewFilterManagerFactory ()  {
        CategoryInfo.Category[] cats = CategoryInfo.Category.values();

        mViewFilterManagers = new ViewFilterManager[cats.length];

        for (int i = 0; i < cats.length; i++)
        {
            // Lookup by ordinal relies on getCategory(i) returning the category whose ordinal is
            // i.
            mViewFilterManagers[i] = new ViewFilterManager(CategoryInfo.Category.getCategory(i));
        }
    }

    public static ViewFilterManagerFactory getInstance()
    {
        return sInstance;
    }

    /**
     * Provides access to the ViewFilterManager for a given category.
     * @param type  Category for which the view manager is needed
     * @return viewFilterManager of the given category
     */
    public ViewFilterManager getViewFilterManager(CategoryInfo.Category type)
    {
        return mViewFilterManagers[type.ordinal()];
    }


    /**
     * Restores the manager filters from the shared preferences associated with the app context.
     * @param appContext -- assumed to be application context for shared preferences access.
     */
    public void restoreViewFilters(Context appContext) {

        // Music restores its saved filter. Every other category is reset to unfiltered.
        for (ViewFilterManager vfm : mViewFilterManagers)
        {
            vfm.restoreViewFilter(appContext);
        }
    }
}
