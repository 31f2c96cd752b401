/*
 * Three download states in fixed order; fromInt maps zero, negatives and too-large numbers to
 * NONE.
 */
package com.elrador.constants;

public enum DownloadState {
    NONE,
    PARTIAL,
    ALL;

    public static DownloadState fromInt(int ordinal)
    {
        if (ordinal <= 0 || ordinal >= values().length)
        {
            return NONE;
        }
        return values()[ordinal];
    }
}
