/*
 * Runs one of six numbered media-queue jobs off the main thread and reports the outcome on it.
 * doInBackground performs the job chosen by the first argument and returns that same number, and
 * onPostExecute uses the number to pick the matching completion step. The jobs read and write the
 * Uploads table through DatabaseHelper, query MediaStore for files and ids, and keep watermark
 * timestamps in the "ServicePrefs" preferences. Background steps fill fields such as the waiting
 * count, the outstanding flag and the path and token lists. The completion steps then hand these
 * to a callback, a notification or UploadService as intent actions.
 */
package com.elrador.droid.autoupload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.services.UploadService;

import java.util.ArrayList;

public class BackGroundQueryTasks  extends AsyncTask<Integer, String, Integer> {
	public static final String TAG = BackGroundQueryTasks.class
			.getSimpleName();
	private Context mContext;
	/**
	 * mImages and mVideos hold the counts reported by op 1; their starting value of 1 is replaced
	 * in the background step before the callback reads them.
	 */
	private int mImages = 1;
	private int mVideos = 1;
	/**
	 * Set by getWaitingUploadItems, either in op 3 or inside scanInsertContents, and read by the
	 * completion steps when they build the waiting notification.
	 */
	private int mWaitingItems;
	private SharedPreferences mPreferences;
	private WaitingItemsCallBack mWaitingCallBack;
	private FSMContext.QueryCallBack mCountCallBack;
	/**
	 * Be careful while changing the flag value to true,
	 * Clients expect a particular way of behavior based on this flag 
	 */
	private boolean mSendResult = false;
	/**
	 * Holds handleUpdateQueueEvents' result, which is whether items are outstanding in the queue,
	 * not whether any were inserted; it is only logged.
	 */
	private boolean queueUpdated = false;
	private boolean mItemsOutStanding = false;
	private boolean mUploadExisting = false; // if true start upload from all items else only !uploaded
	/**
	 * True only while op 6 runs: set in its background step, read by queryUploadItemsList to
	 * choose the last-list watermark, and cleared in its completion step.
	 */
	private boolean mListOnProgress = false;
	/**
	 * Parallel lists: entry i of mUriToUpload is a MediaStore file path and entry i of
	 * mTokensToDelete is the Uploads _ID of the row it came from; startQuery adds to both
	 * together.
	 */
	private ArrayList<String> mUriToUpload = new ArrayList<String>();
	private ArrayList<Long> mTokensToDelete = new ArrayList<Long>();

	/**
	 * uploadTheExisting picks the watermark move made by op 5: true resets both to -1 so every
	 * queued row counts as waiting, false moves both to the later queue timestamp.
	 */
	public BackGroundQueryTasks(Context context, boolean uploadTheExisting) {
		mContext = context;
		mUploadExisting = uploadTheExisting;
		mPreferences = context.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
	}

	public BackGroundQueryTasks(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
	}
	/**
	 * The only constructor that sets mCountCallBack, so op 1 needs an instance built this way.
	 */
	public BackGroundQueryTasks(Context context, FSMContext.QueryCallBack callBack) {
		mContext = context;
		mCountCallBack = callBack;
		mPreferences = context.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * The only constructor that sets mWaitingCallBack and mSendResult; with sendToactivity true,
	 * op 3 reports its count to the callback instead of posting a notification.
	 */
	public BackGroundQueryTasks(Context context, WaitingItemsCallBack callBack, boolean sendToactivity) {
		mContext = context;
		mWaitingCallBack = callBack;
		mSendResult = sendToactivity;
		mPreferences = context.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		// Op codes: 1 counts outstanding items, 2 scans MediaStore into the queue, 3 counts
		// waiting items, 4 builds the first upload list, 5 scans and moves the watermarks, 6
		// rebuilds the list during an upload. Any other number does nothing here or in
		// onPostExecute.
		switch (params[0]) {
		case 1:
			onQueryOutStandingCount();
			break;
		case 2:
			scanInsertContents();
			PrepareUploadQ handle = new PrepareUploadQ(mContext);
			mItemsOutStanding = handle.areItemsOutstanding();
			break;
		case 3:
			mWaitingItems = getWaitingUploadItems();
			break;
		case 4:
			try {
				queryUploadItemsList();
			}catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception getting Upload items List");
			}
			break;
		case 5:
			// The waiting count is taken inside scanInsertContents, so it reflects the watermarks
			// as they were before the move below.
			scanInsertContents();
			if(mUploadExisting) {
				movetimeStampToTop(mContext);
			}else {
				moveTimeStampToBottom(mContext);
			}
			PrepareUploadQ queue = new PrepareUploadQ(mContext);
			mItemsOutStanding = queue.areItemsOutstanding();
			break;
		case 6:
			Log.w(TAG, "Fetching new items list");
			mListOnProgress = true;
			scanInsertContents();
			try {
				queryUploadItemsList();
			}catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Query Upload Item List during progress failed");
			}
			break;
		}
		// Returning the op code is what lets onPostExecute, which runs on the main thread, route
		// to the matching completion step.
		return params[0];
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case 1:
			onQueryOutStandingCountComplete();
			break;
		case 2:
			onScanInsertionComplete();
			break;
		case 3:
			if(mSendResult) {
				mWaitingCallBack.onQueryComplete(mWaitingItems);
			}else {
				NotifyUserActionRequired nt = new NotifyUserActionRequired(mContext);
				nt.prepareWaitingNotification(mWaitingItems);
			}
			break;
		case 4:
			onUploadListReady();
			break;
		case 5:
			onScanInsertionComplete();
			break;
		case 6:
			mListOnProgress = false;
			onUploadListUpdate();
			break;
		}
	}
	
	private void onUploadListReady() {
		// An empty list after op 4 still reaches the service, as UPLOAD_ERROR; the tokens travel
		// as a Serializable ArrayList<Long> beside the paths.
		if(mUriToUpload!=null && ! mUriToUpload.isEmpty() ) {
			Intent intent = new Intent("com.elrador.droid.service.autoupload.UPLOAD_LIST_READY" , null , mContext , UploadService.class);
			intent.putStringArrayListExtra("uris", mUriToUpload);
			intent.putExtra("tokens", mTokensToDelete);
			mContext.startService(intent);
		}else {
			Intent errorMsg = new Intent("com.elrador.droid.service.autoupload.UPLOAD_ERROR" , null , mContext , UploadService.class);
			mContext.startService(errorMsg);
		}
	}
	
	private void onUploadListUpdate() {
		Log.w(TAG, "inside list for update");
		// Unlike onUploadListReady, an empty list here sends nothing to the service; the failure
		// is only logged.
		if(mUriToUpload!=null && ! mUriToUpload.isEmpty() ) {
			Log.w(TAG, "Upload sending upload list for update");
			Intent intent = new Intent("com.elrador.droid.service.autoupload.UPLOAD_LIST_UPDATE" , null , mContext , UploadService.class);
			intent.putStringArrayListExtra("uris", mUriToUpload);
			intent.putExtra("tokens", mTokensToDelete);
			mContext.startService(intent);
		}else {
			Log.e(TAG, "Error getting new items list");
		}
	}
	
	private void scanInsertContents() {
		Log.w(TAG, "Scannning and Inserting");
		queueUpdated = handleUpdateQueueEvents();
		if(! queueUpdated) {
			/**
			 * If we are here than we are sure there are no videos and images to 
			 * insert in Queue.
			 * Case:
			 * 1.Items probably are already present in the queue-> In which case service must
			 * be notified to check the queue and begin any outstanding uploads or 
			 * 2.Items are not present in the queue -> In which case we should merely notify 
			 * error
			 */
			Log.w(TAG, "No videos or images found to insert");
		}else {
			Log.w(TAG, "Items in queue updated");
		}
	}
	
	private void onQueryOutStandingCountComplete() {
		Log.w(TAG, "OnQuery outstanding complete");
		mCountCallBack.onQueryComplete(mImages, mVideos);
	}
	
	private void onScanInsertionComplete() {
		Log.w(TAG, "Scanning and insertion complete");
		Log.w(TAG, "Queue updated:" + queueUpdated);
		// mItemsOutStanding was set in the background step by PrepareUploadQ. With items and a
		// passing start condition the service gets SCAN_INSERTION_COMPLETE; with items but a
		// blocking policy the user is notified and the service gets UPLOAD_FAILED or UPLOAD_ERROR;
		// with no items it gets UPLOAD_ERROR.
		if(mItemsOutStanding ) { // New items have been inserted into queue or already present in Queue!
			AUPolicies settings = new AUPolicies(mContext);
			if(settings.startConditionOK()) {
				Log.w(TAG, "Items - found to upload -Begin Upload");
				postToService("com.elrador.droid.service.autoupload.SCAN_INSERTION_COMPLETE");
			}else {
				Log.w(TAG, "Au policy preventing uploads - Preparing notification");
				NotifyUserActionRequired nt = new NotifyUserActionRequired(mContext);
				nt.prepareWaitingNotification(mWaitingItems);
				SharedPreferences preferences = mContext.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
				// attempt_number above 0 makes the service see UPLOAD_FAILED; 0 or a missing key
				// gives UPLOAD_ERROR.
				int attempt = preferences.getInt("attempt_number", 0);
				if(attempt > 0) {
					postToService("com.elrador.droid.service.autoupload.UPLOAD_FAILED");
				}else {
					postToService("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
				}
			}
		}else {
			Log.w(TAG, " No items to upload");
			postToService("com.elrador.droid.service.autoupload.UPLOAD_ERROR");
		}
	}
	
	/**
	 * Each total is the queued Uploads rows of the type plus MediaStore items newer than the
	 * stored queue timestamp, e.g. 3 queued photos and 2 newer ones give mImages 5. The watermarks
	 * are moved to the bottom afterwards.
	 */
	private void onQueryOutStandingCount() {
		mVideos = getOutStandingItems(MediaType.Video);
		mImages = getOutStandingItems(MediaType.Photo);
		int mediaStoreimages = getMediaStoreCount(MediaType.Photo);
		int mediaStroeVideos = getMediaStoreCount(MediaType.Video);
		mImages += mediaStoreimages;
		mVideos += mediaStroeVideos;
		moveTimeStampToBottom(mContext);
	}
	
	/**
	 * Counts Uploads rows whose MIME_TYPE matches the type, with no date filter; an empty result
	 * or any exception gives 0, and the helper is closed on every path.
	 */
	public  int getOutStandingItems(MediaType type) {

		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		Cursor cursor = null;
		boolean hasCursor = false;
		Cursor vidCursor = null;
		try {
			
			cursor = dbHelper.query("Uploads", 
						new String[] {"DATE_TAKEN"},
					    "MIME_TYPE" + "=?", new String[]{type.getMimeType()}, 
					    null);
			
			if (cursor != null && cursor.getCount() > 0) {
				return cursor.getCount();
			}
		} catch (SQLException e) {
			Log.e(TAG, "Sql exception ");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Exception occured in DB Query for outstanding count");
			e.printStackTrace();
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(hasCursor) {
				vidCursor.close();
			}
			if(dbHelper!=null) {
				dbHelper.close();
			}
		}
		return 0;

	}
	/**
	 * Counts Uploads rows newer than each type's watermark: photos after imgTimestamp and videos
	 * after vidTimeStamp, with -1 when a key is unset so every row with a non-negative DATE_TAKEN
	 * counts.
	 */
	public  int getWaitingUploadItems() {
		mPreferences = mContext.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
		long imageTimeStamp = mPreferences.getLong("imgTimestamp", -1);
    	long videoTimeStamp = mPreferences.getLong("vidTimeStamp", -1);
		SQLiteQueryBuilder builder = null;
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
		builder = new SQLiteQueryBuilder();
		
		builder.setTables("Uploads");
		String subQuery1 = "SELECT " + "DISPLAY_NAME" + 
				" FROM " + "Uploads" + 
				" WHERE " + "DATE_TAKEN" + " > " + Long.toString(imageTimeStamp) 
				+ " AND " +  "MIME_TYPE" + "='" + MediaType.Photo.getMimeType() 
				+ "'";
		String subQuery2 = "SELECT " + "DISPLAY_NAME" + 
				" FROM " + "Uploads" + 
				" WHERE " + "DATE_TAKEN" + " > " 
				+ Long.toString(videoTimeStamp) + " AND " +  
				"MIME_TYPE" + "='" + MediaType.Video 
				.getMimeType() + "'";
		
		String[] query = {subQuery1 , subQuery2};
		// buildUnionQuery joins the two selects with UNION, which drops duplicate rows, so rows
		// sharing a DISPLAY_NAME are counted once, even across photo and video.
		String sqlQuery = builder.buildUnionQuery(query , null , null);
		cursor = db.rawQuery(sqlQuery, null);
		
		// An empty result or a thrown exception gives 0.
		if(cursor!=null && cursor.moveToFirst()) {
			Log.w(TAG, "Total items waiting are:" + cursor.getCount());
			return cursor.getCount();
		}else {
			Log.w(TAG, "Either cursor for waiting items count is null or empty");
		}	
		}catch (Exception e) {
			Log.e(TAG, "Exception in getting waiting items");
			e.printStackTrace();
			return 0;
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(dbHelper!=null) {
				dbHelper.close();
			}
			if(db!=null) {
				db.close();
			}
		}
		return 0;
	}
	
	/**
	 * Counts MediaStore items of the type taken after the stored QueueIMGTimeStamp or
	 * QueueVIDTimeStamp, the same keys handleUpdateQueueEvents passes to PrepareUploadQ; -1 when
	 * unset counts every item with a non-negative date.
	 */
	private int getMediaStoreCount(MediaType type) {
		int itemCount = 0;
		String[] projection = {MediaStore.Images.Media._ID};
		Cursor cursor = null;
		mPreferences = mContext.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
		long timeStamp = 0;
		
		if(type == MediaType.Photo) {
    		timeStamp = mPreferences.getLong("QueueIMGTimeStamp", -1);
    	}else {
    		timeStamp = mPreferences.getLong("QueueVIDTimeStamp", -1);
    	}
		cursor = mContext.getContentResolver().query
				(type.getUri(), 
				projection, 
				MediaStore.Images.ImageColumns.DATE_TAKEN + ">?", 
				new String[]{ Long.toString(timeStamp)}, 
				null);
		try {
				if(cursor!=null && cursor.getCount()>0) { 
					itemCount = cursor.getCount();
			}	
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		
		return itemCount;
	}
	/**
	 * Each type is queried only when canUploadBegin for that type and startConditionOK both pass;
	 * both types add to the same path and token lists.
	 */
	private void queryUploadItemsList()
	{
		boolean imageQuery = false, videoQuery = false; 
		long timeStamp;
		AUPolicies policy = new AUPolicies(mContext); 
		if(policy.canUploadBegin(MediaType.Photo)) {
			// The first list starts from the type's own preference key; an update during an upload
			// starts after the DATE_TAKEN that startQuery saved for the previous list.
			if(! mListOnProgress) {
				timeStamp = mPreferences.getLong(MediaType.Photo.getPrefKey(), -1);
			}else {
				timeStamp = mPreferences.getLong("last_img_uploadlist_time", -1); // Sure that on progress update is happening!
			}
			if(policy.startConditionOK()) {
				imageQuery = startQuery(MediaType.Photo , timeStamp);
			}
		}
		if(policy.canUploadBegin(MediaType.Video)) {
			if(! mListOnProgress) {
				timeStamp = mPreferences.getLong(MediaType.Video.getPrefKey(), -1);;
			}else {
				timeStamp = mPreferences.getLong("last_vid_uploadlist_time", -1);
			}
			if(policy.startConditionOK()) {
				videoQuery = startQuery(MediaType.Video , timeStamp);
			}
		}
		// Neither type produced a list. The completion step decides whether the service is told.
		if(! imageQuery && ! videoQuery) {
			Log.w(TAG, "No new items found for either type");
		}
	}

	/**
	 * Asks PrepareUploadQ per type whether items newer than the queue timestamp exist and, if so,
	 * inserts them; the per-type results are only logged. It also refreshes mWaitingItems, and
	 * returns whether anything is outstanding in the queue afterwards.
	 */
	public boolean handleUpdateQueueEvents() {
		mPreferences = mContext.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE);
		boolean imageDone = false;
		boolean vidDone = false;
		long imgTimeStamp = mPreferences.getLong("QueueIMGTimeStamp", -1);
    	long vidTimeStamp = mPreferences.getLong("QueueVIDTimeStamp", -1);
    	
    	PrepareUploadQ handle = new PrepareUploadQ(mContext);
    	
    	if(handle.hasNewItemsToUpdate(MediaType.Photo, imgTimeStamp)) {
    		imageDone = handle.updateItems(MediaType.Photo);
    	}
    	if(handle.hasNewItemsToUpdate(MediaType.Video, vidTimeStamp)) {
    		vidDone = handle.updateItems(MediaType.Video);
    	}
    	Log.w(TAG, "Image done:" + imageDone);
    	Log.w(TAG, "Video done:" + vidDone);
    	mWaitingItems = getWaitingUploadItems();
    	
 		return handle.areItemsOutstanding();
	}
	

	/**
	 * Walks Uploads rows of the type with DATE_TAKEN after timeStamp, in the order the query
	 * returns them, resolving a file path from each MS_ID. Rows that resolve, or whose name maps
	 * to a new MediaStore id, add a path and their _ID token; rows whose file is gone are deleted.
	 * Returns false only when no row matches, otherwise true, even if every row was skipped or
	 * deleted.
	 */
	public boolean startQuery(MediaType type, long timeStamp) throws SQLException {
	
		long lastTimeStampInUploadList = -1;
		DatabaseHelper dBHelper = DatabaseHelper.getInstance();
		Cursor cursor = null;
		try {
		cursor = dBHelper.query("Uploads", null, 
					"MIME_TYPE" + " = ? AND " + "DATE_TAKEN"  + " > ?", 
					new String[] { type.getMimeType() , String.valueOf(timeStamp)}, null);	
			
		if(cursor !=null) {
			Log.w(TAG, "Inside Start Query -Cursor count:" + cursor.getCount());
		}
		
			if(cursor!= null && cursor.moveToFirst()) {
				while(! cursor.isAfterLast()) {
					long id = cursor.getLong(cursor.getColumnIndex("_ID"));
				    long msId = cursor.getLong(cursor.getColumnIndex("MS_ID"));
				    String displayName = cursor.getString(cursor.getColumnIndex("DISPLAY_NAME"));
				    String uri = getFileUri(type, msId);
				    long toDelete = -1;
				    if(uri == null) {
				    			Log.w(TAG,"Uri is null-Filename is:" + 
				    					cursor.getString(cursor.getColumnIndex("DISPLAY_NAME")));
				    			/*There are a few possibilities when uri is null and none of them good
				    			 * news- they all happen when item is still present or we need to update db
				    			 * case 1- user altered file name-check mediastore  
				    			 *         - if file new name present in mediastore show it in  count and
				    			 *           allow upload to proceed-- 
				    			 * Side effect of this is if user then removes the filename from mediastore
				    			 * then AUPolicy will fail! and service will mark them as need upload and notify user
				    			 * case 2-user deleted item from mediastore - in this case both our db and service 
				    			 * will be updated
				    			 * case 3-user issued MTP commands for changing things - not possible even
				    			 * if possible the current behavior is sound
				    			 */
				    			if(isItemPresentInMediaStore(displayName ,  type)) {
				    				Log.w(TAG, "Item still present in mediastore -needs update possibly");
				    				int newId = getNewID(displayName , type);
				    				if(newId == -1) {
				    					// Advancing before continue is required: continue skips
				    					// the moveToNext at the bottom, so without it the loop
				    					// would repeat this row forever.
				    					cursor.moveToNext();
				    					continue;
				    				}else {
				    					// Every Uploads row with the old MS_ID is pointed at the
				    					// new MediaStore id. The token stays the Uploads _ID.
				    					boolean updated = updateID_URI(type, newId , msId);
				    					if(! updated) {
				    						Log.e(TAG, "New id update failed in DB"); 
				    					} // A failed db update is not fatal
					    				toDelete = id;
					    				// Kept from the last row added in cursor order; if no row
					    				// is added it stays -1, and -1 is what gets saved.
					    				lastTimeStampInUploadList = cursor.getLong(cursor.getColumnIndex(
							    				"DATE_TAKEN")); 
					    				uri = getFileUri(type, newId);
					    				mUriToUpload.add(uri);
					    				mTokensToDelete.add(toDelete);
				    				}
				    			}else {
				    				// Reached when zero or several MediaStore items share the
				    				// name, since isItemPresentInMediaStore needs exactly one
				    				// match.
				    				dBHelper.delete("Uploads", 
				    						"_ID" + " = ?", 
				    						new String[]{String.valueOf(id)});
				    				/* Unfortunately we need to do this rare case where user delete's an item from mediastore
				    				 * because else we would be trying to query the item everytime the service runs
				    				 */
				    			}
				    }else {
				    	toDelete = id;
		    			lastTimeStampInUploadList = cursor.getLong(cursor.getColumnIndex(
		    				"DATE_TAKEN"));
				    	mUriToUpload.add(uri);
		    			mTokensToDelete.add(toDelete);
				    }
			 	   cursor.moveToNext();
				}//end while
			}else {
				Log.w(TAG, "In Start Query for upload list - Cursor null or no records for:" + type.getMimeType());
				return false;
			}
		}finally {
			if(dBHelper!=null) {
				dBHelper.close();
			}
			if(cursor!=null) {
				cursor.close();
			}
		}
		// Saved only on the true path; op 6 reads it back as its next lower bound.
		saveLastTimeStampInUploadList(lastTimeStampInUploadList, type);
		return true;
	}
	
	/**
	 * Returns the MediaStore DATA column, a file path, for the given _ID; null when no row matches
	 * or the query throws. The loop body runs at most once because of the break.
	 */
	private String getFileUri(MediaType type, long fileID) {
		String uri = null;
		Cursor cursor = null;
		String[] projection = { MediaStore.Images.ImageColumns._ID ,
									MediaStore.Images.ImageColumns.DATA};
		try {
			cursor = mContext.getContentResolver().query(type.getUri(), projection, 
						MediaStore.MediaColumns._ID + " = ?",
							new String[] { Long.toString(fileID)}, null);
			if(cursor!=null && cursor.getCount()>0 ) {
				while(cursor.moveToFirst()) {
					uri = cursor.getString(cursor.getColumnIndex(
								MediaStore.Images.ImageColumns.DATA));
					break;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error getting file uri");
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		
		return uri;
	}
	
	private boolean isItemPresentInMediaStore(String displayName, MediaType type) {
		boolean itemPresent = false;
		Log.w(TAG, "Checking whether item present in mediastore");
		Cursor cursor = null;
		String[] projection = new String[] {MediaStore.Images.ImageColumns.DISPLAY_NAME};
		try {
			cursor = mContext.getContentResolver().query(type.getUri(), projection, 
					MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{displayName}, null);
			if(cursor !=null && cursor.moveToFirst()) {
				// Exactly one match counts as present; two or more give false, the same as none.
				if(cursor.getCount() == 1) {
					itemPresent = true;
				}
			}
		}catch (SQLException e) {
			e.printStackTrace();
			Log.w(TAG, "Error querying mediastore for present item");
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return itemPresent;
	}
	
	/**
	 * Returns the _ID of the first MediaStore row with this name, read as an int; -1 when no row
	 * matches or the query throws.
	 */
	private int getNewID(String displayName , MediaType type) {
		Log.w(TAG, "Checking for new ID");
		int newID = -1;
		Cursor cursor = null;
		String[] projection = new String[] {MediaStore.Images.ImageColumns._ID};
		try {
			cursor = mContext.getContentResolver().query(type.getUri(), projection, 
					MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{displayName}, null);
			if(cursor !=null && cursor.moveToFirst()) {
				//We should deal with duplicates in other places
				Log.w(TAG, "Found new ID:" + Integer.toString(
						cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))));
				newID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				return newID;
			}
		}catch (SQLException e) {
			e.printStackTrace();
			Log.w(TAG, "Error querying mediastore for present item");
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return newID;
	}
	
	/**
	 * Rewrites MS_ID and MS_URI on every Uploads row that had oldId; MS_URI is the type's content
	 * URI with the new id appended, e.g. ending in /42 for id 42. True means the update did not
	 * throw, whatever number of rows changed.
	 */
	private boolean updateID_URI(MediaType type , int newId , long oldId) {
		Log.w(TAG, "Updating old ID:" + oldId + "-with new:" + newId);
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		try {
			ContentValues values = new ContentValues();
			values.put("MS_ID", newId);
			values.put("MS_URI", ContentUris.withAppendedId(type.getUri(), newId)
					.toString());
			dbHelper.update("Uploads", values, 
					"MS_ID" + "=?", new String[]{Long.toString(oldId)});
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "SQL Exception Updating Database after updating new ID");
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception Updating Database - check adb logs");
		}finally {
			if(dbHelper!=null) {
				dbHelper.close();
			}
		}
		return false;
	}
	
	/**
	 * Resets both waiting watermarks to -1 so getWaitingUploadItems counts every row; preferences
	 * come from FSMContext's application context, and apply() changes them in memory at once and
	 * writes to disk later.
	 */
	public static void movetimeStampToTop(Context context) {
		Log.w(TAG, "Moving watermark to top");
		FSMContext fsm = FSMContext.getInstance();
		SharedPreferences preferences = fsm.getApplicationContext().getSharedPreferences("ServicePrefs", 
																Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("imgTimestamp", -1);
		editor.putLong("vidTimeStamp", -1);
		editor.apply();
	}
	
	public static void moveTimeStampToBottom(Context context) {
		FSMContext fsm = FSMContext.getInstance();
		SharedPreferences preferences = fsm.getApplicationContext().getSharedPreferences("ServicePrefs", 
											Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Log.w(TAG, "Moving Water marks to end");
		long imgTimeStamp = preferences.getLong("QueueIMGTimeStamp", -1);
		long vidTimeStamp = preferences.getLong("QueueVIDTimeStamp", -1);
		// Both watermarks take the later queue timestamp, e.g. photo 1000 and video 1500 give 1500
		// for both, so only rows after that time count as waiting for either type.
		if(imgTimeStamp >= vidTimeStamp) {
			editor.putLong("imgTimestamp", imgTimeStamp);
			editor.putLong("vidTimeStamp", imgTimeStamp);
		}else {
			editor.putLong("imgTimestamp", vidTimeStamp);
			editor.putLong("vidTimeStamp", vidTimeStamp);
		}
		editor.apply();
	}
	
	private void  saveLastTimeStampInUploadList(long timeStamp , MediaType type) {
		FSMContext fsm = FSMContext.getInstance();
		SharedPreferences preferences = fsm.getApplicationContext().getSharedPreferences("ServicePrefs", 
																Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Log.w(TAG, "Saving Last Timestamp in UploadList");
		// Compared by MIME type; any type not matching the photo type is stored under the video
		// key.
		if(type.getMimeType().equals(MediaType.Photo.getMimeType())) {
			editor.putLong("last_img_uploadlist_time", timeStamp);
		}else {
			editor.putLong("last_vid_uploadlist_time", timeStamp);
		}
		editor.apply();
	}
	
	/**
	 * Sends the action as an explicit intent to UploadService, with no extras.
	 */
	private void postToService(String s) {
		Intent intent = new Intent(s, null , mContext , UploadService.class);
		mContext.startService(intent);
	}
	
	/**
	 * Receives op 3's waiting count on the main thread when the instance was built with
	 * sendToactivity true.
	 */
	public static interface WaitingItemsCallBack {
		  public void onQueryComplete(int itemsWaiting) ; 
	}
	
}
