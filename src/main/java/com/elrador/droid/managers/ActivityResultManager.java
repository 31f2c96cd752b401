package com.elrador.droid.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.configuration.DebugSettings;
import com.elrador.droid.R;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Static state about the last file opened in a viewer, shared by every activity, and the routing
 * of activity results into uploads.
 */
public class ActivityResultManager {
	private final static String TAG = ActivityResultManager.class.getSimpleName();
	
	/**
	 * These three fields are read together by activityResult and cleared together by
	 * resetLastState.
	 */
	private static ZumoFile lastOpenedZumoFile;
	private static File lastOpenedFile;
	private static long lastOpenedModificationTime;
	
    /**
     * Last opened ZumoFile
     * 
     * @return last opened ZumoFile
     */
    public static ZumoFile getLastOpenedZumoFile() {
		return lastOpenedZumoFile;
	}

    /**
     * Set the last opened ZumoFile
     * 
     * @param lastOpenedZumoFile the last opened ZumoFile
     */
	public static void setLastOpenedZumoFile(ZumoFile lastOpenedZumoFile) {
		ActivityResultManager.lastOpenedZumoFile = lastOpenedZumoFile;
	}

	/**
	 * Last opened file
	 * 
	 * @return last opened file
	 */
	public static File getLastOpenedFile() {
		return lastOpenedFile;
	}

	 /**
     * Set the last opened file
     * 
     * @param lastOpenedFile last opened file
     */
	public static void setLastOpenedFile(File lastOpenedFile) {
		ActivityResultManager.lastOpenedFile = lastOpenedFile;
	}
	
	/**
	 * Last open modification time
	 * 
	 * @return last open modification time
	 */
	public static long getLastOpenedModificationTime() {
		return lastOpenedModificationTime;
	}

	/**
     * Set the last opened modification time
     * 
     * @param lastModificationTime last modification time
     */
	public static void setLastOpenedModificationTime(long lastModificationTime) {
		ActivityResultManager.lastOpenedModificationTime = lastModificationTime;
	}

	/**
	 * Reset the last opened state
	 */
	public static void resetLastState() {
		setLastOpenedFile(null);
		setLastOpenedZumoFile(null);
		setLastOpenedModificationTime(0);
	}
	
	
	/**
	 * All activity result's pass through the same method.
	 * 
	 * This code checks if a file has been modified and if the
	 * activity is an UploadCapable prompts the user to upload
	 * the file to the server.
	 * 
	 * @param activity	Current activity
	 * @param requestCode Request code from the activity
	 * @param resultCode Result code from the activity
	 * @param imageCapture Intent returned by the activity
	 */
	public static void activityResult(Activity activity, int requestCode, int resultCode, Intent imageCapture){
		
		// Upload a file again if it was modified
		if(ActivityResultManager.getLastOpenedZumoFile() != null){
			// This runs before the reset so the previous viewer's file is compared with its
			// recorded modification time.
			ActivityResultManager.checkSync(activity, ActivityResultManager.getLastOpenedZumoFile(), 
				ActivityResultManager.getLastOpenedFile(), ActivityResultManager.getLastOpenedModificationTime());
		}
		
		// The state is cleared on every result, whatever the request code, so a modified file
		// prompts at most once.
		ActivityResultManager.resetLastState();
		
		// Cancelled or failed results still reach the modified-file check above, but they upload
		// nothing.
		switch(resultCode){
			case Activity.RESULT_OK:
				switch(requestCode){
					// Image capture gets a timestamped name and is moved, not copied. The fixed
					// capture name is then free for the next capture.
					case 5:
						ActivityResultManager.uploadFile(activity, 
							ActivityResultManager.getImageCaptureActivityResult(activity, imageCapture), 
								FileUtils.createFileTimeStampName("image-", ".jpg"), false, true);
						break;
					// Captured and picked media are uploaded in the background under their own
					// names.
					case 7:
						ActivityResultManager.uploadFile(activity, 
							ActivityResultManager.getVideoCaptureActivityResult(activity, imageCapture), false);
						break;
					case 4:
						ActivityResultManager.uploadFile(activity, 
							ActivityResultManager.getImagePickActivityResult(activity, imageCapture), false);
						break;
					case 6:
						ActivityResultManager.uploadFile(activity, 
							ActivityResultManager.getVideoPickActivityResult(activity, imageCapture), false);
					default:
				}
				break;
			default:
		}
	}
	
	/**
	 * If the last opened file was a ZumoFile then ask to upload
	 * that file to the server if it has been modified
	 * 
	 * @param activity			Current activity
	 * @param zumoFile			zumo file that was displayed
	 * @param lastOpenedFile	file that was opened into the viewer
	 * @param lastModified		last modified time of the file
	 */
	private static void checkSync(final Activity activity, final ZumoFile zumoFile, final File lastOpenedFile, long lastModified){
		
		// All conditions must hold. If any fails, the modification is dropped without a prompt.
		if(zumoFile != null && lastOpenedFile != null && 
			activity instanceof UploadCapable && DebugSettings.enableUploads()){
			
			// Check if the file has been modified 
			if(lastOpenedFile.lastModified() >  lastModified){
				DialogManager.setTitle(activity, R.string.uploadoverwrite_title);
				DialogManager.setMessage(activity, R.string.uploadoverwrite_message, zumoFile.getFileName());
				
				// On Yes the edited file is copied, not moved, under the server file's name and
				// uploaded in the foreground. The viewer's file stays in place.
				DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
	                // This method is called when the user clicks "Yes"
	                public void onClick(DialogInterface dialog, int id) {
	                	ActivityResultManager.uploadFile(activity, lastOpenedFile, zumoFile.getFileName(), true, true);
	                }
				});
				
				// DialogManager keeps the title, message and listener in static fields, so they
				// must be set before this call.
				DialogManager.showDialog(activity, DialogManager.DialogType.QUERY);
			}
		}
	}
	
	
	/**
	 * Copy or move a file to the upload location and upload it
	 *  
	 * @param activity		Current activity
	 * @param srcFile		Source file
	 * @param destFileName	Destination filename
	 * @param copy			Copy the file instead of moving it
	 * @param foreground	Whether to upload the file in the foreground
	 */
	
	private static void uploadFile(Activity activity, File srcFile, String destFileName, 
			boolean copy, boolean foreground){
		
		File uploadFolder = Storage.getStorageDirectory(Storage.StorageType.Uploads);
		File destFile = new File(uploadFolder, destFileName);
		
		try {
			
			// mkdir returns false if the folder already exists, and its result is ignored.
			uploadFolder.mkdir();
			
			// renameTo reports failure by returning false rather than throwing, so only the copy
			// path can reach the catch.
			if(copy)
				FileUtils.copyFile(srcFile, destFile);
			else
				srcFile.renameTo(destFile);
			
		} catch (IOException e) {
			Log.e(TAG, "Failed to copy or move: " + srcFile + " to " + destFile, e);
		}
		
		// If the copy/move worked upload that file
		// If it didn't try to upload the original
		if(destFile.exists()){
			uploadFile(activity, destFile, foreground);
		}else{
			uploadFile(activity, srcFile, foreground);
		}
	}
	
	
	/**
	 * Upload a file to a server
	 * 
	 * @param activity		Current activity
	 * @param file			File to upload
	 * @param foreground	Whether to upload the file in the foreground
	 */
	private static void uploadFile(Activity activity, File file, boolean foreground){
		// A null file comes from the pick or capture helpers when they find nothing. It is dropped
		// without notice.
		if(file != null){
			
			// Only upload if the user is still allowed to
			if(activity instanceof UploadCapable ){
				
				UploadCapable uploadActivity = (UploadCapable)activity;
				
				// When uploads are not allowed, the file is skipped without telling the user.
				if(uploadActivity.isUploadAllowed()){
					uploadActivity.uploadFile(file, foreground);
				}
			}	
		}
	}
	
	/**
	 * Extract image file from the intent
	 * 
	 * @param activity	the current activity
	 * @param intent	intent holding the picked image
	 * @return the file on the local device
	 */
	private static File getImagePickActivityResult(Activity activity, Intent intent){
		
		// Stays null when the intent or its data URI is missing.
		File imageFile = null;
		
		if(intent != null){
			Uri photoUri = intent.getData();
			if(photoUri != null){
				String mimeType = intent.getType();
				imageFile = getPathFromImageUri(activity, mimeType, photoUri);
			}
		}
		
		return imageFile;
	}
	
	/**
	 * Extract video file from the intent
	 * 
	 * @param activity	the current activity
	 * @param intent	intent holding the picked video
	 * @return the file on the local device
	 */
	private static File getVideoPickActivityResult(Activity activity, Intent intent){
		
		File videoFile = null;
		
		if(intent != null){
			Uri videoUri = intent.getData();
			if(videoUri != null){
				String mimeType = intent.getType();
				videoFile = getPathFromVideoUri(activity, mimeType, videoUri);
			}
		}
			
		return videoFile;
	}
	
	/**
     * Get the capture image file 
     * 
     * @param activity	the current activity
	 * @param intent the intent associated with the capture activity
	 * @return a handle to the capture image 
	 */
	private static File getImageCaptureActivityResult(Activity activity, Intent intent){
		
    	// The intent is ignored. The result is always this fixed name in the uploads folder.
    	File imageCaptureFile = new File(Storage.getStorageDirectory(Storage.StorageType.Uploads), "tmp_image_capture.jpg");
    	
    	Log.i(TAG, "Image capture file: " + imageCaptureFile);

    	return imageCaptureFile;
    }

	/**
     * Get the captured video that needs to be uploaded
     * 
	 * @param activity	the current activity
	 * @param intent	intent holding the captured video
	 * @return	the captured video file
	 */
	private static File getVideoCaptureActivityResult(Activity activity, Intent intent){
	    
		File videoFile = null;
		
		if(intent != null){
			Uri videoUri = intent.getData();
			
			if(videoUri != null){
				String mimeType = intent.getType();
				videoFile = getPathFromVideoUri(activity, mimeType, videoUri);
			}
		}
		
		return videoFile;
    }
	

	
	/**
     * Finds the real path of the file for an image uri.
     *
     * @param mimeType	mime type of the image
     * @param imageURI	the URI of the image
     * @return a file to the image
     */
    private static File getPathFromImageUri(Activity activity, String mimeType, Uri imageURI){
        // MediaStore's DATA column holds the item's file-system path. managedQuery leaves closing
        // the cursor to the activity.
        String [] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery( imageURI, proj, null, null, null);
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        File file = null;
        
        // A column index of -1 means the provider has no DATA column, and the method then returns
        // null.
        if(column_index >= 0 && cursor.moveToFirst()){
	        String path = cursor.getString(column_index);
	        if(path != null)
	        	file = new File(path);
        }
        
        Log.i(TAG, "Path from Image URI: mimeType=" + mimeType + ", uri=" + imageURI 
        		+ ", File=" + file);

		return file;
	}
    
    /**
     * Finds the real path of the file for a video uri.
     *
     * @param mimeType	mime type of the video
     * @param videoURI	the URI of the video
     * @return	a file to the video
     */
    private static File getPathFromVideoUri(Activity activity, String mimeType, Uri videoURI){
        // Same lookup as getPathFromImageUri, using the video DATA column.
        String [] proj = {MediaStore.Video.Media.DATA};
        Cursor cursor = activity.managedQuery( videoURI, proj, null, null, null);
        int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        File file = null;
        
        if(column_index >= 0 && cursor.moveToFirst()){
	        String path = cursor.getString(column_index);
	        if(path != null)
	        	file = new File(path);
        }
        
        Log.i(TAG, "Path from Video URI: mimeType=" + mimeType + ", uri=" + videoURI 
        		+ ", File=" + file);

		return file;
	}
    
}
