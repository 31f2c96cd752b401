package com.elrador.droid.interfaces;

/**
 * Interface for Activities, fragments, and views that can
 * set the current item to be one of the phones ringtones.
 */
public interface SetRingtoneCapable {}
