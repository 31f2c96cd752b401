package com.elrador.droid.interfaces;

import java.io.File;

/**
 * Implemented by screens that can upload a local file to the folder they show.
 */
public interface UploadCapable {

    public boolean isUploadAllowed();

    /**
     * @param foreground true when the user waits for the upload (progress shown), false to queue it
     */
    public void uploadFile(File file, boolean foreground);
}
