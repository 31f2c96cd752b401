package com.elrador.droid.interfaces;

/**
 * Interface for Activities, fragments, and views that can
 * mark the current item or state for download on the server.
 */
public interface DownloadCurrentCapable {}
