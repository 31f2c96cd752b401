/*
 * Song sort orders; getMusicSort turns a stored or passed int back into one.
 */
package com.elrador.constants;

public enum MusicSort {
    NATURAL, TITLE, ARTIST, ALBUM;

    /**
     * Unknown ordinals map to NATURAL.
     */
    public static MusicSort getMusicSort(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            return NATURAL;
        }
        return values()[ordinal];
    }
}
