/*
 * Stand-in for SwipeyTabButton of the astuetz ViewPagerExtensions tab-strip library (Apache-2.0):
 * the button a SwipeyTabsView shows for one page. Written for this project from its callers.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SwipeyTabButton extends Button {

    public SwipeyTabButton(Context context) {
        super(context);
    }

    public SwipeyTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeyTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
