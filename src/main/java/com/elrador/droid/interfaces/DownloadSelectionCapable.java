package com.elrador.droid.interfaces;

/**
 * Interface for Activities, fragments, and views that can
 * mark the selected files for download on the server.
 */
public interface DownloadSelectionCapable {}
