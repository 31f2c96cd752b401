package com.elrador.droid.activities.videos;

/**
 * Told by VideoView after each seek.
 */
public interface OnSeekListener {
    public void onSeek();
}
