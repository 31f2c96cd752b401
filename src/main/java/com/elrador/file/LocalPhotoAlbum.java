/*
 * Builds photo albums from MediaStore images, one per bucket. Aggregate projections return each
 * bucket's id, display name, earliest and latest DATE_TAKEN, and its image ids joined with commas.
 * getPhotoAlbumImage turns each grouped row into a ZumoPhotoAlbum. The listing and single-album
 * queries both build their grouping inside the selection text, and getPhotoAlbumCount counts
 * distinct buckets so callers can page through the albums.
 */
package com.elrador.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.provider.MediaStore;

import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;

import java.util.ArrayList;
import java.util.List;

public class LocalPhotoAlbum {

	/**
	 * The standard Downloads directory name, compared against bucket display names.
	 */
	private static final String DOWNLOAD = Environment.DIRECTORY_DOWNLOADS;

	private static final String[] mImageProjections = { 
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			"min(" + MediaStore.Images.Media.DATE_TAKEN + ") AS earliest_timestamp",
			"max(" + MediaStore.Images.Media.DATE_TAKEN + ") AS latest_timestamp",
			"group_concat(" + MediaStore.Images.Media._ID + ") AS ids" };

	/**
	 * Counting distinct bucket ids gives the number of albums the grouped listing can return.
	 */
	private static final String[] COUNT = {"COUNT(DISTINCT(" + MediaStore.Images.Media.BUCKET_ID + "))"};

	/**
	 * Returns one page of albums ordered by bucket name, with LIMIT and OFFSET appended to the
	 * sort order.
	 */
	public static List<ZumoPhotoAlbum> getPhotoAlbumInfos(Context context, int limit, int offset) 
	{

		String order = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIMIT " + limit + " OFFSET " + offset;
		ContentResolver cr = context.getContentResolver();

		// the selection closes the WHERE clause early to append a GROUP BY
		Cursor c = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				mImageProjections, 
				MediaStore.Images.Media._ID + "=" + MediaStore.Images.Media._ID + ") GROUP BY (" + MediaStore.Images.Media.BUCKET_ID, 
				null, 
				order
				);

		List<ZumoPhotoAlbum> photoAlbums = new ArrayList<ZumoPhotoAlbum>();

		// Camera, Downloads and Screenshots albums are renamed from string resources and moved to
		// the front in the order they are met. Paging happens in the query first, so this
		// reordering applies only within the page. For example, buckets A, Camera, Z come back as
		// Camera, A, Z.
		int position = 0;
		Resources r = ZumoDroid.getInstance().getResources();

		try {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						ZumoPhotoAlbum photoAlbum = getPhotoAlbumImage(c);
						String name = photoAlbum.getName();
						if ("Camera".equals(name)){
							photoAlbum.setName(r.getString(R.string.camera));
							photoAlbums.add(position++, photoAlbum);
						}
						else if (DOWNLOAD.equals(name)) {
							photoAlbum.setName(r.getString(R.string.cloud));
							photoAlbums.add(position++, photoAlbum);
						}
						else if ("Screenshots".equals(name)) {
							photoAlbum.setName(r.getString(R.string.screenshots));
							photoAlbums.add(position++, photoAlbum);
						}
						else {
							photoAlbums.add(photoAlbum);
						}

					} while (c.moveToNext());
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return photoAlbums;
	}

	/**
	 * Runs the same grouped query restricted to one bucket. Returns null when the bucket has no
	 * images.
	 */
	public static  ZumoPhotoAlbum getById(Context context, long bucketId) 
	{
		String where = MediaStore.Images.Media.BUCKET_ID + "=" + bucketId + ") GROUP BY (" + MediaStore.Images.Media.BUCKET_ID;
		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				mImageProjections, 
				where, 
				null, 
				null
				);

		ZumoPhotoAlbum photoAlbum = null;

		try {
			if (c != null) {
				if (c.moveToFirst()) {
					photoAlbum = getPhotoAlbumImage(c);
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return photoAlbum;
	}

	public static long getPhotoAlbumCount(Context context) 
	{	
		ContentResolver cr = context.getContentResolver();

		long count = 0;

		Cursor c = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				COUNT, 
				null, 
				null, 
				null
				);

		try {
			if (c != null) {
				if (c.moveToFirst()) {
					count = c.getLong(0);
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	/**
	 * Splits the comma-joined ids into a list. Its size fills both count arguments and its first
	 * element is passed as the single-image argument.
	 */
	private static ZumoPhotoAlbum getPhotoAlbumImage(Cursor c) 
	{
		ContentValues vals = new ContentValues();

		DatabaseUtils.cursorRowToContentValues(c, vals);
		String keyIds[] = vals.getAsString("ids").split(",");

		long id = vals.getAsLong(MediaStore.Images.Media.BUCKET_ID);

		List<Long> imageIds = new ArrayList<Long>();
		for (String key : keyIds) {
			imageIds.add(Long.valueOf(key));
		}

		return new ZumoPhotoAlbum(
				id, 
				id, 
				"FFFFFFFFFFFFFFFFFFFFFF", 
				vals.getAsString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME), 
				"local", 
				"folder",
				false,
				false,
				imageIds, 
				imageIds.size(), 
				imageIds.size(), 
				imageIds.get(0), 
				vals.getAsLong("earliest_timestamp"),
				vals.getAsLong("latest_timestamp")
				);
	}
}
