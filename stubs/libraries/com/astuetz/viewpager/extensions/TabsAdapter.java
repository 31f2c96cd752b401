/*
 * Stand-in for TabsAdapter of the astuetz ViewPagerExtensions tab-strip library (Apache-2.0), in
 * the modified form this app uses: besides the tab view it hears which tab got selected.
 * Written for this project from its callers.
 */
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {

    /** The tab view shown for the page at position. */
    View getView(int position);

    /** Called when the tab at position becomes the selected one. */
    void onTabSelected(int position);
}
