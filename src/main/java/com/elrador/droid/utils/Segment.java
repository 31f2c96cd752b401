/*
 * Returns the buffered text with a closing bracket appended, or an empty string when nothing is
 * buffered.
 */
package com.elrador.droid.utils;

public class Segment {
    private static final String TAG = Segment.class.getSimpleName();

    private StringBuffer mBuffer;

    String getSegmentString() {
        if (mBuffer != null && mBuffer.length() > 0) {
            return mBuffer.toString() + "]";
        } else {
            return "";
        }
    }
}
