package com.elrador.droid.interfaces;

/**
 * isDownloadSupported tells whether downloading applies to this context at all.
 * isDownloadAvailable tells whether this item can be marked now.
 */
public interface Downloadable {
	
	/**
	 * Returns whether or not the item in this context
	 * can be marked for downloading.
	 * 
	 * @return
	 * 		Whether or not this item can be marked for
	 *      downloading.
	 */
	boolean isDownloadAvailable();
	/**
	 * Marks the downloadable item for download on the
	 * web service.
	 */
	void download();
	
	/**
	 * Returns whether or not downloading is supported for this
	 * context.
	 */
	boolean isDownloadSupported();
}
