/*
 * Builds the auto-upload queue by copying new photo or video entries from the MediaStore into the
 * "Uploads" table of DatabaseHelper. hasNewItemsToUpdate compares the newest MediaStore DATE_TAKEN
 * with a caller-given timestamp. updateItems copies rows newer than a saved per-type timestamp
 * whose path lies under a DCIM folder, and areItemsOutstanding asks whether the table holds rows
 * newer than a stored timestamp. The saved reference lives in the "ServicePrefs" preferences and
 * is advanced only after a batch insert succeeds, so a failed insert leaves those rows eligible
 * for the next query. The two DCIM roots are computed once, when the class loads.
 */
package com.elrador.droid.autoupload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.droid.utils.MotoUtils;
import com.elrador.file.LocalFile;

import java.util.ArrayList;
import java.util.List;

public class PrepareUploadQ {

	public static final String TAG = PrepareUploadQ.class.getSimpleName();
	/**
	 * Holds the per-type queue timestamps and is opened in the constructor from "ServicePrefs",
	 * not from the default preferences.
	 */
	private SharedPreferences mPreferences;
	private Context mContext;
	/**
	 * Both roots are compared lowercase against lowercased MediaStore paths, so if the internal
	 * root is /storage/emulated/0, a path such as /storage/emulated/0/DCIM/Camera/a.jpg matches
	 * whatever its case.
	 */
	public static final String USER_GEN_CONTENT_FIRST = Environment
			.getExternalStorageDirectory().getPath() + "/dcim"; // Internal
																// storage
	public static final String USER_GEN_CONTENT_SECOND = getExtSdCardPath()
			+ "/dcim";// External Sdcard

	public PrepareUploadQ(Context context) {
		mContext = context;

		mPreferences = context.getSharedPreferences("ServicePrefs",
				Context.MODE_PRIVATE);

	}

	/*
	 * ----------------------------------------------------------------------
	 * Check for new content in Media store-needs to be added to queue
	 * -----------------------------------------------------------------------
	 */

	public boolean hasNewItemsToUpdate(MediaType type, long timestamp) {

		// Returns true whenever the newest DATE_TAKEN differs from timestamp, whether it is newer
		// or older: newest 1000 against timestamp 900 reports new items, while 1000 against 1000
		// does not.
		Log.v(TAG, "Checking new " + type.getMimeType());
		String[] imageProjection = { MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };

		String imageQuery = null;

		ContentResolver cr = mContext.getContentResolver();
		// Sorting DESC puts the newest DATE_TAKEN first, so reading only the first row is enough.
		Cursor cursor = cr.query(type.getUri(), imageProjection, imageQuery,
				null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		try {

			// A null or empty cursor falls through to the final false.
			if (cursor != null && cursor.moveToFirst()) {

				long dateTakenLastItem = cursor
						.getLong(cursor
								.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

				if (dateTakenLastItem != timestamp) {
					Log.v(TAG, " Method check- new " + type.getMimeType()
							+ " to insert");
					return true;
				}
			} else
				Log.v(TAG, "New " + type.getMimeType()
						+ " check -Cursor returned no rows");

		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
			Log.e(TAG, "Cursor index out of bound exception - while checking new "+type.getMimeType());
			return false;
		} finally {

			// Closes the cursor on every exit, including the early returns.
			if (cursor != null)
				cursor.close();
		}
		Log.w(TAG, "Method Check-No new " + type.getMimeType() + " to insert");
		return false;

	}

	/*
	 * ----------------------------------------------------------------------
	 * Inserts new records in the database
	 * -----------------------------------------------------------------------
	 */

	public boolean updateItems(MediaType type) {
		// Copies MediaStore rows of the given type taken after the saved timestamp into Uploads,
		// and returns false when no rows came back or an insert failed. DatabaseHelper is fetched
		// only once a row exists, and both it and the cursor are closed in finally.
		String[] imageProjection = { MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

		// The comparison is strictly greater, so the row whose time was saved last is not returned
		// again.
		String imageQuery = MediaStore.Images.Media.DATE_TAKEN + " >? ";

		List<ContentValues> list = new ArrayList<ContentValues>();// holds set of
																	// records for
																	// batch
																	// insertion

		String timekey;
		// Photo uses QueueIMGTimeStamp and every other type uses QueueVIDTimeStamp.
		if (MediaType.Photo == type)
			timekey = "QueueIMGTimeStamp";
		else
			timekey = "QueueVIDTimeStamp";

		// With no saved value the reference is -1, so every row with a non-negative DATE_TAKEN is
		// selected.
		long timestamp = mPreferences.getLong(timekey, -1);

		Log.w(TAG, "Time stamp of " + type.getMimeType() + " is:" + timestamp);

		ContentResolver cr = mContext.getContentResolver();
		String[] dateReference = new String[] { Long.toString(timestamp) };

		// Ascending order makes each saved timestamp the largest queued so far, so a later run
		// resumes after the last inserted batch.
		Cursor cursor = cr.query(type.getUri(), imageProjection, imageQuery,
				dateReference, MediaStore.Images.Media.DATE_TAKEN + " ASC");
		int CurrentRows = 0;
		long lastQueued = timestamp;
		DatabaseHelper database = null;

		try {

			if (cursor != null && cursor.moveToFirst()) {
				Log.w(TAG, "Number of items to insert:" + cursor.getCount());
				database = DatabaseHelper.getInstance();

				while (!cursor.isAfterLast()) {

					Log.w(TAG, "Collecting row info");
					long dateTaken = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
					String displayName = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

					int msid = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					String mimeType = type.getMimeType();
					String mpath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));

					// compare paths case-insensitively
					if (mpath != null)
						mpath = mpath.toLowerCase();
					try {

						// Only items under a DCIM folder on internal storage or the SD card are
						// queued; a null path or any other folder is logged and skipped.
						if ((mpath != null)
								&& (mpath.contains(USER_GEN_CONTENT_FIRST.toLowerCase()) || mpath
										.contains(USER_GEN_CONTENT_SECOND.toLowerCase()))) {

							ContentValues values = new ContentValues();
							Log.w(TAG, "Inserting item in DB:" + displayName);

							values.put("DATE_TAKEN", dateTaken);

							values.put("DISPLAY_NAME",
									displayName);
							values.put("MIME_TYPE",
									mimeType.toString());
							values.put("MS_ID", msid);
							// MS_URI is the type's content URI with the MediaStore _ID appended,
							// so id 42 gives a URI ending in /42.
							Uri data = ContentUris.withAppendedId(type.getUri(),
									msid);

							values.put("MS_URI", data.toString());
							list.add(values);
							// Every 200 queued rows the batch is written and the reference moves
							// to that row's DATE_TAKEN. With 450 matching rows, inserts happen
							// after rows 200 and 400, and the last 50 are written after the loop.
							if (list.size() >= 200) {
								insertDBRecord(database, list);
								list = new ArrayList<ContentValues>();
								// Reached only after insertDBRecord returns, because a failed
								// insert throws before this line and the rows stay selectable next
								// time.
								mPreferences.edit().putLong(timekey, dateTaken).apply();
							}

							CurrentRows++;
							/*
							 * Remember the latest queued timestamp; it is
							 * saved as the reference for the next query once
							 * its batch is inserted.
							 */
							lastQueued = dateTaken;

						} else
							Log.w(TAG,
									"Not user gen content skipping:"
											+ mpath);

					} catch (SQLiteConstraintException se) {

						// A constraint violation while handling this row is logged, and the loop
						// goes on to the next row.
						Log.v(TAG,"Already in database, so allow to go through");

					}
					cursor.moveToNext();

				}// CURSOR LOOP ENDS
				// populate the remaining batch
				if (list.size() > 0) {
					// Rows left below the batch size are written here, and the reference is set to
					// the newest queued row.
					insertDBRecord(database, list);
					mPreferences.edit().putLong(timekey, lastQueued).apply();
				}
			} else {
				Log.w(TAG,
						"Cursor is null while updating new items in DB");
				// A null or empty cursor means nothing is newer than the reference, which is
				// reported as false.
				return false;
			}

		} catch (SQLException sqle) {

			// A failed bulk insert arrives here as SQLException; the stored reference keeps the
			// value from the last successful batch.
			sqle.printStackTrace();
			Log.e(TAG, "Sql Exception while updating image items in queue");
			return false;

		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
			Log.e(TAG, "cursor Exception while updating image items in queue");
			return false;

		} finally {

			if (database != null)
				database.close();
			if (cursor != null)
				cursor.close();

		}

		Log.w(TAG, "Total " + type.getMimeType() + " inserted are:"
				+ CurrentRows);
		// Read back from preferences, so this shows the saved reference rather than lastQueued.
		Log.w(TAG, "Final timestamp of " + type.getMimeType() + "is:"
				+ mPreferences.getLong(timekey, -1));

		return true;
	}

	/*
	 * ----------------------------------------------------------------------
	 * Check for outstanding uploads
	 * -----------------------------------------------------------------------
	 */
	public boolean areItemsOutstanding() {

		// Reports whether Uploads holds any row with DATE_TAKEN above the larger of the
		// imgTimestamp and vidTimeStamp preferences. A query failure counts as nothing
		// outstanding.
		Log.v(TAG, "Inside areItemsOutstanding");
		long imgTimeStamp = mPreferences.getLong("imgTimestamp", -1);
		long vidTimeStamp = mPreferences.getLong("vidTimeStamp", -1);
		DatabaseHelper dbase = DatabaseHelper.getInstance();
		String selection = "DATE_TAKEN" + " > ?";
		long timestamp;
		// With 500 and 700 stored, only rows after 700 count; with both unset the reference is -1.
		if (imgTimeStamp >= vidTimeStamp)
			timestamp = imgTimeStamp;
		else
			timestamp = vidTimeStamp;
		Cursor count = null;
		try {
			count = dbase.query("Uploads",
					new String[] { "DATE_TAKEN" }, selection,
					new String[] { Long.toString(timestamp) }, null);
			// If there are unprocessed items, we have to upload them
			if (count != null && count.getCount() > 0) {
				Log.v(TAG, "Cursor count for outstanding items:"
						+ Integer.toString(count.getCount()));
				return true;
			}

		} catch (SQLException e) {
			Log.e(TAG, "Sql exception -Query upload Queue database");
			e.printStackTrace();
			return false;
		} finally {

			if (dbase != null)
				dbase.close();
			if (count != null)
				count.close();
		}
		Log.w(TAG, "No items outstanding to upload");
		return false;
	}

	/*
	 * ----------------------------------------------------------------------
	 * Insert records in DB
	 * -----------------------------------------------------------------------
	 */

	private void insertDBRecord(DatabaseHelper db, List<ContentValues> values)
			throws SQLException {
		// A false result becomes an SQLException, so the catch in updateItems turns it into a
		// false return.
		boolean result = db.bulkInsert("Uploads", values);
		if (!result) {
			throw new SQLException(
					"Bulk Insertion failed for Auto Upload records");
		}

	}

	/**
	 * Runs during class loading through USER_GEN_CONTENT_SECOND. It prefers the MotoUtils
	 * alternate storage path and falls back to LocalFile when that path is null or empty.
	 */
	public static String getExtSdCardPath() {

		String sdcardPath = null;
		if (MotoUtils.getExternalAltStorageDirectory() != null)
			sdcardPath = MotoUtils.getExternalAltStorageDirectory().getPath();
		Log.v(TAG, "SDCard Path using Motoutils:" + sdcardPath);
		Log.v(TAG, "SDcard Path by programmatically retrieving it:"
				+ LocalFile.getExtSdCardPath(true));
		if (sdcardPath == null || sdcardPath.isEmpty())// fall back when
														// MotoUtils gives
														// no path
			sdcardPath = LocalFile.getExtSdCardPath(true);

		return sdcardPath;

	}

}
