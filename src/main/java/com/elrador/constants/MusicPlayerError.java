/*
 * Player error kinds in fixed order; getError maps an ordinal back to its constant, or to null if
 * none matches, so reordering the constants changes each mapping.
 */
package com.elrador.constants;

public enum MusicPlayerError
{
    RECOVERABLE_ERROR,
    NETWORK_ERROR,
    MEDIA_ERROR,
    SINGLE_MEDIA_ERROR,
    SONG_DRM_ERROR,
    SONG_SERVER_OFFLINE_ERROR,
    SONG_SERVER_RECONNECTING_ERROR,
    SONG_SEARCHING_ERROR,
    SONG_LONG_SEARCHING_ERROR,
    SONG_SEARCH_FAILURE_ERROR,
    UNKNOWN_ERROR,
    ;

    public static MusicPlayerError getError(int ordinal)
    {
        for (MusicPlayerError error : values())
        {
            if (error.ordinal() == ordinal)
            {
                return error;
            }
        }
        return null;
    }
}
