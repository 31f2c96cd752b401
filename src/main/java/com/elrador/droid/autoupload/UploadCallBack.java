/*
 * Binder callback that tracks one queue row, held in mToDelete, at a time. Progress is forwarded
 * to UploadService for the notification. On finish, a successful upload removes the row and posts
 * UPLOAD_COMPLETE, while a failed one posts UPLOAD_FAILED and leaves the row in place.
 * setDeleteToken points the same object at the next row, and setLastFlag stops further progress
 * intents.
 */
package com.elrador.droid.autoupload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.services.IZumoServiceUploadProgressCallback;
import com.elrador.droid.services.UploadService;

public class UploadCallBack extends IZumoServiceUploadProgressCallback.Stub {

	public final static String TAG = UploadCallBack.class.getSimpleName();
	private long mToDelete;
	private Context mContext;
	private SharedPreferences mPreferences;
	private boolean cancel = false;

	public UploadCallBack(long toDelete, Context context) {

		mToDelete = toDelete;
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	}

	@Override
	public void onUploadWillBegin(String localFilePath) {
		Log.v(TAG, "Beginning Upload");

	}

	@Override
	public void onUploadProgress(String localFilePath, long bytesTransferredSoFar,
			long totalBytes) {
		
		Log.v(TAG, "On Upload Progress");
		// Forward progress data to the service for the notification
		if (mPreferences.getBoolean("auto_upload", false) && !cancel) {
			
			// Sent only while auto_upload is on in the default preferences and setLastFlag has not
			// been called; each call starts the service with xferedbytes and totalbytes extras.
			Intent intent = new Intent("com.elrador.droid.service.autoupload.UPLOAD_PROGRESS_DATA", null, mContext,
					UploadService.class);
			intent.putExtra("xferedbytes", bytesTransferredSoFar);
			intent.putExtra("totalbytes", totalBytes);
			mContext.startService(intent);
		}

		
		else
			Log.w(TAG,
					"Either Service disabled or upload was cancelled - so preventing notification");

	}
 
	// Call back completed - the task is done
	@Override
	public void onUploadDidFinish(String localFilePath, ZumoFile zumoFile)
			throws RemoteException {
		
		Log.v(TAG, "On Upload Result");

		// A non-null ZumoFile means success. A delete failure is only printed, so UPLOAD_COMPLETE
		// is still posted even if the row remains.
		if (zumoFile != null) {
			// Remove the finished item from the upload queue
			Log.v(TAG, "Deleting file now");
			DatabaseHelper db = DatabaseHelper.getInstance();
			try {

				// Matches on _ID equal to mToDelete, so a token of 17 removes only row 17 of
				// Uploads.
				db.delete("Uploads", "_ID" + " = ?",
						new String[] { String.valueOf(mToDelete) });
			} catch (SQLException e) {

				e.printStackTrace();
			}
			//Close db connection 
			finally{
				
				if (db != null)
			    db.close();
				
				
			}
            //re validate policies and process more uploads.
			postToService("com.elrador.droid.service.autoupload.UPLOAD_COMPLETE");

		} else {
			Log.w(TAG, "Upload failed- file stays in queue");
			
			//re validate policies and process more uploads.
			postToService("com.elrador.droid.service.autoupload.UPLOAD_FAILED");
		}
		Log.v(TAG, "Upload Complete");
	}

	@Override
	// Called when upload was cancelled
	public void onUploadWasCancelled(String arg0) throws RemoteException {

		Log.v("MotoConnect", "Oncancelled");
	}

	/**
	 * Lets the caller reuse this callback for the next queued row without building a new one.
	 */
	public void setDeleteToken(long token) {

		mToDelete = token;
	}
	
	
	public void setLastFlag(){
		
		// suppress further progress notifications
		cancel = true;
		 
	}

	private void postToService(String message) {

		Intent intent = new Intent(message, null, mContext,
				UploadService.class);
		mContext.startService(intent);

	}
		 
}
