/*
 * Loads the regular font from the app's assets on first request and caches it in a static field
 * for later calls.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 *
 * Utility class to get the typefaces used across the app.
 *
 */
public class TypefaceUtil {

    private static Typeface boldTypeface = null;
    private static Typeface mediumTypeface = null;
    private static Typeface regularTypeface = null;
    private static Typeface lightTypeface = null;


    public static Typeface getRegularTypeface(Context context){
        // A null context before the first load returns null, and nothing is cached until a
        // non-null context arrives.
        if (regularTypeface == null && context != null) {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-r0602.otf");
        }
        return regularTypeface;
    }

}
