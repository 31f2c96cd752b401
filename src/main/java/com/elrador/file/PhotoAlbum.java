package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoPhotoAlbumBase;
import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.utils.ViewFilterHelper;
import com.elrador.sync.SyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.media.PhotoAlbumContentsSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A class representing a photo album and containing a list of
 * PhotoAlbumItems. This object, and its associated photo album
 * items, reflect cached albums stored locally.
 *
 * @see PhotoAlbumItem
 */
public class PhotoAlbum extends DBRow implements ZumoIdentifiable, ZumoPhotoAlbumBase
{
	/** logging tag */
	private static final String TAG = PhotoAlbum.class.getSimpleName();

	/**
	 * get all albums
	 *
	 * @return List<PhotoAlbum> - returns the list of all albums
	 */
	public static List<PhotoAlbum> getAllPhotoAlbums(int startIndex, int limit)
	{
		List<PhotoAlbum> albumList = null;
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getAllPhotoAlbums() for non-existent database.");
			albumList = Collections.<PhotoAlbum>emptyList();
		} else {
			// startIndex and limit are bound in that order for paging.
			albumList = db.getList(PhotoAlbum.class, SQL.PHOTO_ALBUM_GET_ALL_ALBUMS,
					startIndex, limit);
		}
		return albumList;
	}

	/**
	 * gets a photo album by id
	 *
	 * @param id
	 *            - the id to get the photo album by
	 *
	 * @return the PhotoAlbum found for that id, or an empty (new) PhotoAlbum
	 *         if the database is unavailable
	 */
	public static PhotoAlbum getById(long id)
	{
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getById() for non-existent database.");
			// A missing database yields an empty album rather than null, so callers cannot tell it
			// from a found one by a null check.
			return new PhotoAlbum();
		} else {
			return db.getRecord(PhotoAlbum.class, SQL.PHOTO_ALBUM_GET_BY_ID, id);
		}
	}

	/**
	 * Given a ZumoPhotoAlbumBase (which can be a ZumoPhotoAlbum or a
	 * PhotoAlbum), returns the corresponding PhotoAlbum from the local
	 * database. If the given ZumoPhotoAlbumBase is already a PhotoAlbum, the
	 * object is simply returned.
	 *
	 * @param photoAlbum
	 *            the photo album to find
	 * @return the matching PhotoAlbum
	 */
	public static PhotoAlbum getByPhotoAlbum(ZumoPhotoAlbumBase photoAlbum)
	{
		PhotoAlbum ret;
		// A local album is returned as is, with no database query.
		if (photoAlbum instanceof PhotoAlbum) {
			ret = (PhotoAlbum) photoAlbum;
		} else {
			// May be null when the album is not stored locally.
			ret = getByServerId(photoAlbum.getAlbumId(), photoAlbum.getServerId());
		}
		return ret;
	}

	/**
	 * Get the number of albums matching a particular filter.
	 *
	 * @param serverId
	 *            the serverId to filter on if not "all"
	 * @param sortType
	 *            one of QUERY_CALENDAR, QUERY_VIDEO_CALENDAR, QUERY_EVENTS,
	 *            QUERY_ALPHABETICAL, indicating what kind of sort this is
	 * @return the photo album count
	 */
	public static long getPhotoAlbumCountForServer(String serverId,
			String sortType, ViewFilter viewFilter)
	{
		long result = 0;
		Database db = Database.getInstance();

		if (null == db) {
			Log.w(TAG, "Cannot invoke getPhotoAlbumCountForServer for non-existent database.");
		} else {
			String view = "";
			String viewSortString = "";

			if (ViewFilter.isLocalViewFilter(viewFilter)) {
				view = "JOIN photo_album_items ON photo_albums.server_id = photo_album_items.server_id AND photo_albums.album_id = photo_album_items.album_id";
				// This fragment and the app_name ones start with AND, so the query template must
				// already hold a condition before this placeholder. Fragments appear in the same
				// order in every query method.
				viewSortString += "AND photo_album_items.downloaded=1";
			}

			if ("com.elrador.file.PhotoAlbum.QUERY_CALENDAR".equals(sortType)) {
				viewSortString += " AND app_name=\"Calendar\" ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR".equals(sortType)) {
				viewSortString += " AND app_name=\"VCalendar\" ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_ALPHABETICAL".equals(sortType)
					|| "com.elrador.file.PhotoAlbum.QUERY_EVENTS".equals(sortType)) {
				// Alphabetical and event views both exclude calendar albums. An unrecognised
				// sortType adds no app_name condition and counts every album.
				viewSortString += " AND app_name!=\"Calendar\" AND app_name !=\"VCalendar\" ";
			}

			String query = String.format(
					SQL.PHOTO_ALBUM_GET_COUNT_FOR_SERVER.getQuery(),
					view, viewSortString);

			// The server id is the only bound argument; view and sort fragments are formatted into
			// the query text.
			result = db.getRecord(Long.class, query, serverId);
		}
		return result;
	}

	/**
	 * Returns a list of all albums matching a provided filter, sorted by sort.
	 *
	 * @param serverId
	 *            the serverId to filter on or "all"
	 * @param sortType
	 *            one of the query types: QUERY_CALENDAR,
	 *            QUERY_VIDEO_CALENDAR, QUERY_EVENTS, or QUERY_ALPHABETICAL
	 * @param startIndex
	 * @param limit
	 * @return a list of PhotoAlbum objects
	 */
	public static List<PhotoAlbum> getPhotoAlbumInfosByServer(
			String serverId, String sortType, int startIndex, int limit,
			ViewFilter viewFilter)
	{
		List<PhotoAlbum> albums = null;
		Database db = Database.getInstance();
		if (null == db) {
			Log.w(TAG, "Cannot invoke getPhotoAlbumInfosByServer for non-existent database.");
			albums = Collections.<PhotoAlbum>emptyList();
		} else {
			String view = "";
			String viewSortString = "";
			String viewGroupByString = "";
			String sort = "";

			if (ViewFilter.isLocalViewFilter(viewFilter)) {
				view = "JOIN photo_album_items ON photo_albums.server_id = photo_album_items.server_id AND photo_albums.album_id = photo_album_items.album_id";
				viewSortString += "AND photo_album_items.downloaded=1";

				// The join yields one row per downloaded item; grouping collapses these back to
				// one row per album.
				viewGroupByString = " GROUP BY photo_albums.album_id";
			}

			if ("com.elrador.file.PhotoAlbum.QUERY_CALENDAR".equals(sortType)) {
				viewSortString += " AND app_name=\"Calendar\" ";
				sort = " ORDER BY creation_time DESC ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR".equals(sortType)) {
				viewSortString += " AND app_name=\"VCalendar\" ";
				sort = " ORDER BY creation_time DESC ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_EVENTS".equals(sortType)) {
				viewSortString += " AND app_name!=\"Calendar\" AND app_name !=\"VCalendar\" ";
				sort = " ORDER BY creation_time DESC ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_ALPHABETICAL".equals(sortType)) {
				viewSortString += " AND app_name!=\"Calendar\" AND app_name !=\"VCalendar\" ";
				// lower() makes the order case-insensitive.
				sort += " ORDER BY lower(name) ";
			}

			String query = String.format(
					SQL.PHOTO_ALBUM_GET_ALL_BY_SERVER_ID.getQuery(), view, viewSortString, viewGroupByString, sort);
			// Arguments are bound in placeholder order: server id, then start index, then limit.
			albums = db.getList(PhotoAlbum.class, query, serverId, startIndex,
					limit);
		}
		return albums;
	}

	/**
	 * Returns a list of all albums matching a provided filter, sorted by SQL
	 * statement.
	 *
	 * @param serverId
	 *            the serverId to filter on or "all"
	 * @param year
	 *            the year (index) to display by
	 * @param sortType
	 *            one of the query types: QUERY_CALENDAR or
	 *            QUERY_VIDEO_CALENDAR; any other type yields null
	 * @param startIndex
	 * @param limit
	 * @return a list of PhotoAlbum objects
	 */
	public static List<PhotoAlbum> getPhotoAlbumInfosByServerAndYear(
			String serverId, int year, String sortType, int startIndex,
			int limit, ViewFilter viewFilter)
	{
		List<PhotoAlbum> albums = null;
		Database db = Database.getInstance();
		if (null == db) {
			Log.w(TAG, "Cannot invoke getPhotoAlbumInfosByServerAndYear for non-existent database.");
			albums = Collections.<PhotoAlbum>emptyList();
		} else {
			String view = "";
			String viewSortString = "";
			String viewGroupByString = "";
			String sort = "";

			if (ViewFilter.isLocalViewFilter(viewFilter)) {
				view = "JOIN photo_album_items ON photo_albums.server_id = photo_album_items.server_id AND photo_albums.album_id = photo_album_items.album_id";
				viewSortString += "AND photo_album_items.downloaded=1";

				viewGroupByString = " GROUP BY photo_albums.album_id";
			}

			// This placeholder comes after the server id one, so the bind arguments below must
			// keep serverId first and then the year. The year is bound as text because year_index
			// is stored as a string.
			viewSortString += " AND photo_albums.year_index=? ";

			if ("com.elrador.file.PhotoAlbum.QUERY_CALENDAR".equals(sortType)) {
				viewSortString += " AND app_name=\"Calendar\" ";
				sort = " ORDER BY creation_time DESC ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR".equals(sortType)) {
				viewSortString += " AND app_name=\"VCalendar\" ";
				sort = " ORDER BY creation_time DESC ";
			} else {
				// only calendar types are organized by year
				return null;
			}

			String query = String.format(
					SQL.PHOTO_ALBUM_GET_ALL_BY_SERVER_ID.getQuery(), view, viewSortString, viewGroupByString, sort);
			albums = db.getList(PhotoAlbum.class, query, serverId, Integer.toString(year), startIndex,
					limit);
		}
		return albums;
	}

	/**
	 * Returns a list of "index counts", which are counts for each calendar
	 * year in the available photos (for this server).
	 *
	 * @param serverId
	 * @return the list of IndexCounts
	 */
	public static List<IndexCount> getPhotoAlbumIndexCountsByServer(
			String serverId, String type, ViewFilter viewFilter)
	{
		Database db = Database.getInstance();
		if (null == db) {
			Log.w(TAG, "Cannot invoke getByServerid for non-existent database.");
			return Collections.<IndexCount>emptyList();
		} else {

			String view = "";
			String viewSortString = "";

			if (ViewFilter.isLocalViewFilter(viewFilter)) {
				view = "JOIN photo_album_items ON photo_albums.server_id = photo_album_items.server_id AND photo_albums.album_id = photo_album_items.album_id";
				viewSortString += "AND photo_album_items.downloaded=1";
			}

			if ("com.elrador.file.PhotoAlbum.QUERY_CALENDAR".equals(type)) {
				viewSortString += " AND app_name=\"Calendar\" ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR".equals(type)) {
				viewSortString += " AND app_name=\"VCalendar\" ";
			} else if ("com.elrador.file.PhotoAlbum.QUERY_EVENTS".equals(type)) {
				viewSortString += " AND app_name!=\"Calendar\" AND app_name !=\"VCalendar\" ";
			} else {
				// Only calendar and event types have year counts; any other type yields null, not
				// an empty list.
				return null;
			}

			String query = String.format(
					SQL.PHOTO_ALBUM_GET_ALBUM_COUNTS_BY_INDEX.getQuery(), view, viewSortString);

			return IndexUtils.getIndexCounts(db, query, serverId);
		}
	}

	/**
	 * gets a photo album by its server id
	 *
	 * @param photoAlbumId
	 *            - the photo album id to use
	 * @param serverId
	 *            - the server id associated with the photo album
	 *
	 * @return the PhotoAlbum found for that album id and server id pair, or a
	 *         new PhotoAlbum if the database is unavailable
	 */
	public static PhotoAlbum getByServerId(long photoAlbumId, String serverId)
	{
		PhotoAlbum album = null;
		Database db = Database.getInstance();
		if (null == db) {
			Log.w(TAG, "Cannot invoke getByServerid for non-existent database.");
			// As in getById, a missing database gives a new empty album; a missing row gives null.
			return new PhotoAlbum();
		} else {
			album = db.getRecord(PhotoAlbum.class, SQL.PHOTO_ALBUM_GET_BY_SERVER_ID,
					photoAlbumId, serverId);
		}
		return album;
	}

	/**
	 * Returns the album id for the album whose cover is the supplied file id,
	 * if it exists.
	 *
	 * @param fileId
	 *            the file id to look for
	 * @param serverId
	 *            the server id to pair with the file id
	 * @return an album id, or -1 if the database is unavailable or no album
	 *         has that cover
	 */
	public static long getAlbumIdByCoverId(long fileId, String serverId)
	{
		Database db = Database.getInstance();
		// -1 remains the result when the database is missing or no album has this cover.
		long albumId = -1;
		if (null == db) {
			Log.w(TAG, "Cannot invoke getByServerid for non-existent database.");
		} else {
			Long found = db.getRecord(Long.class, SQL.PHOTO_ALBUM_GET_BY_COVER_ID,
					fileId, serverId);
			if (found != null) {
				albumId = found;
			}
		}
		return albumId;
	}

	/**
	 * Picks {@code count} albums from the local store based on the provided
	 * view filter.
	 *
	 * @param count
	 * @param viewFilter
	 * @return a list of photo albums
	 */
	public static List<PhotoAlbum> getRandomPhotoAlbums(int count, ViewFilter viewFilter)
	{
		Database db = Database.getInstance();
		if (null == db) {
			Log.w(TAG, "Cannot invoke getRandomPhotoAlbums() for non-existent database.");
			// Unlike most lookups here, a missing database yields null rather than an empty list.
			return null;
		} else {
			ViewFilterHelper vfh = new ViewFilterHelper(viewFilter);

			String filter = vfh.getRemoteFilterCondition(true);

			// Calendar albums are always excluded from random picks, whatever the view filter
			// allows.
			filter = String.format("WHERE %s %s", filter,
					" AND app_name!=\"Calendar\" AND app_name !=\"VCalendar\" ");

			String query = String.format(SQL.PHOTO_ALBUM_GET_RANDOM_ROWS.getQuery(), filter);

			// count is bound as the only query argument.
			return db.getList(PhotoAlbum.class, query, count);
		}
	}

	/**
	 * given a particular server id and photo id, find the photo albums that
	 * contain that photo id.
	 *
	 * @param serverId - the server id in question
	 * @param photoId - the photo id in question
	 *
	 * @return a list of photo albums that contain that photo id for that server id
	 */
	public static List<PhotoAlbum> getPhotoAlbumsByPhoto(String serverId, long photoId)
	{
		Database db = Database.getInstance();
		if (null == db) {
			Log.w(TAG, "Cannot invoke getPhotoAlbumsByPhoto() for non-existent database.");
			// A missing database yields null rather than an empty list.
			return null;
		} else {
			return db.getList(PhotoAlbum.class,SQL.PHOTO_ALBUM_GET_ALL_BY_PHOTO,
					serverId, photoId);
		}
	}

	/**
	 * Update photo album with information received from the server. This
	 * method may delete the corresponding local photo album if the server
	 * deleted the photo album.
	 *
	 * @param data
	 *            the ZumoPhotoAlbum object
	 * @param suppressPhotoChanges
	 *            not used by this method
	 * @param saveNewEntries
	 *            whether to save new entries
	 * @return the corresponding (updated) PhotoAlbum object if it was not
	 *         deleted; otherwise, return null
	 */
	public static PhotoAlbum updateFromServer(ZumoPhotoAlbum data,
			boolean suppressPhotoChanges, boolean saveNewEntries)
	{
		String serverId = data.getServerId();
		// A missing server id is treated as "", so lookup and stored value use the same key.
		if (serverId == null) {
			serverId = "";
		}
		PhotoAlbum album = getByServerId(data.getAlbumId(),
				serverId);

		boolean delete = data.isDeleted();

		if (delete) {
			// getByServerId returns null when no local row exists, so there may be nothing to
			// delete; callers get null after any delete.
			if (album != null) {
				album.delete();
			}
			album = null;
		} else {
			// No local copy of the album. Create one.
			if (album == null) {
				album = new PhotoAlbum();
			}

			album.setAlbumId(data.getAlbumId());
			album.setFileId(data.getFileId());
			album.setServerId(serverId);
			album.setName(data.getName());
			album.setCoverFileId(data.getCoverFileId());
			// Server values are in seconds and are stored in ms; e.g. 1,300,000,000 s becomes
			// 1,300,000,000,000 ms. This setter also recomputes yearIndex.
			album.setEarliestTimestamp(data.getEarliestTimestamp() * 1000L);
			album.setLatestTimestamp(data.getLatestTimestamp() * 1000L);
			album.setApplicationName(data.getApplicationName());
			album.setAlbumType(data.getAlbumType());
			album.setNumPhotos(data.getPhotoCount());
			album.setTruncated(data.isTruncated());
			// Resetting to 0 makes updateIfNecessary start a contents fetch the next time it is
			// asked.
			album.setLastFetched(0);
			// An album already in the database is always re-saved; a newly created one is saved
			// only when saveNewEntries is true.
			if (!album.isNewRecord() || saveNewEntries) {
				album.save();
			}

			// -1 means the album has no file, so no metadata sync is set up.
			if (album.getFileId() != -1L) {
				new FileMetadataSyncTask(album, FileMetadataSyncTask.Type.BOTH).enqueue();
			}
		}
		return album;
	}

	/** the file id */
	private long fileId;

	/** the server id */
	private String serverId;

	/** the name of this album */
	private String name;

	/** the number of photos in this photo album */
	private int numPhotos;

	/** the album id */
	private long albumId;

	/** the application this photo was taken with */
	private String applicationName;

	/** the type of the photo album */
	private String albumType;

	/**
	 * a list of photos in this album.
	 *
	 * Use getPhotos(true) or retrievePhotos() to trigger lazy initialization.
	 * Setter should only be used to pass in preloaded PhotoAlbums.
	 */
	private List<Long> photos;

	/** the cover image file id */
	private long coverFileId;

	/** earliest time stamp of any photo in album */
	private long earliestTimestamp;

	/** latest time stamp of any photo in album */
	private long latestTimestamp;

	/** Whether this PhotoAlbum is truncated. */
	private boolean truncated;

	/**
	 * Time at which this photo album last received an update from the server.
	 */
	private long lastFetched;

	/**
	 * String index by which to organize Photo albums (the year of the earliest
	 * timestamp).
	 */
	private String yearIndex;

	/**
	 * basic constructor for the PhotoAlbum
	 */
	public PhotoAlbum()
	{
	}

	/**
	 * @return the fileId
	 */
	@Override
	public long getFileId()
	{
		return fileId;
	}

	/**
	 * @param fileId
	 *            the fileId to set
	 */
	public void setFileId(long fileId)
	{
		this.fileId = fileId;
	}

	/**
	 * @return the serverId
	 */
	@Override
	public String getServerId()
	{
		return serverId;
	}

	/**
	 * @param serverId
	 *            the serverId to set
	 */
	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the numPhotos
	 */
	public int getNumPhotos()
	{
		return numPhotos;
	}

	/**
	 * @param numPhotos
	 *            the numPhotos to set
	 */
	public void setNumPhotos(int numPhotos)
	{
		this.numPhotos = numPhotos;
	}

	/**
	 * @return the albumId
	 */
	@Override
	public long getAlbumId()
	{
		return albumId;
	}

	/**
	 * @param albumId
	 *            the albumId to set
	 */
	public void setAlbumId(long albumId)
	{
		this.albumId = albumId;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * @param applicationName
	 *            the applicationName to set
	 */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	/**
	 * @return the albumType
	 */
	public String getAlbumType()
	{
		return albumType;
	}

	/**
	 * @param albumType
	 *            the albumType to set
	 */
	public void setAlbumType(String albumType)
	{
		this.albumType = albumType;
	}

	/**
	 * @return the photos in this album, if already loaded
	 */
	public List<Long> getPhotos()
	{
		return getPhotos(false);
	}

	/**
	 * @param forceRetrieve
	 *            if true, load photo data if necessary
	 *
	 * @return the photos in this album
	 */
	public List<Long> getPhotos(boolean forceRetrieve)
	{
		// Without forceRetrieve this may return null when photos were never loaded.
		if (forceRetrieve) {
			retrievePhotos();
		}
		return photos;
	}

	/**
	 * Sets the photo list. Only use this if the underlying photos are already
	 * known (e.g. if passing in a preloaded PhotoAlbum). Otherwise, use
	 * getPhotos(true) for lazy-loading.
	 */
	public void setPhotos(List<Long> photos)
	{
		this.photos = photos;
	}

	/** trigger lazy initialization of photos */
	public void retrievePhotos()
	{
		// Loads only while the list is null; a loaded empty list is kept, and setPhotos(null)
		// forces a reload on the next call.
		if (this.photos == null) {
			setPhotos(PhotoAlbumItem.getIdsForAlbum(getServerId(),
					getAlbumId()));
		}
	}

	/**
	 * @return the coverFileId
	 */
	public long getCoverFileId()
	{
		return coverFileId;
	}

	/**
	 * @param coverFileId
	 *            the coverFileId to set
	 */
	public void setCoverFileId(long coverFileId)
	{
		this.coverFileId = coverFileId;
	}

	/**
	 * @return the earliestTimestamp
	 */
	public long getEarliestTimestamp()
	{
		return earliestTimestamp;
	}

	/**
	 * @param earliestTimestamp
	 *            the earliestTimestamp to set
	 */
	public void setEarliestTimestamp(long earliestTimestamp)
	{
		this.earliestTimestamp = earliestTimestamp;
		// Date.getYear counts from 1900 and uses the default time zone. For example,
		// 1,300,000,000,000 ms gives 111 and so "2011". Near New Year the year can differ between
		// zones.
		setYearIndex("" + (new Date(earliestTimestamp).getYear() + 1900));
	}

	/**
	 * @return the latestTimestamp
	 */
	public long getLatestTimestamp()
	{
		return latestTimestamp;
	}

	/**
	 * @param latestTimestamp
	 *            the latestTimestamp to set
	 */
	public void setLatestTimestamp(long latestTimestamp)
	{
		this.latestTimestamp = latestTimestamp;
	}

	/**
	 * @return the truncated
	 */
	public boolean isTruncated()
	{
		return truncated;
	}

	/**
	 * @param truncated
	 *            the truncated to set
	 */
	public void setTruncated(boolean truncated)
	{
		this.truncated = truncated;
	}

	/**
	 * @return the lastFetched
	 */
	public long getLastFetched()
	{
		return lastFetched;
	}

	/**
	 * @param lastFetched the lastFetched to set
	 */
	public void setLastFetched(long lastFetched)
	{
		this.lastFetched = lastFetched;
	}

	/**
	 * @return the yearIndex
	 */
	public String getYearIndex()
	{
		return yearIndex;
	}

	/**
	 * @param yearIndex the yearIndex to set
	 */
	public void setYearIndex(String yearIndex)
	{
		this.yearIndex = yearIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTableName()
	{
		return "photo_albums";
	}

	/**
	 * Determines whether we need to detail-fetch this PhotoAlbum (i.e. it has
	 * never been fetched) and starts a detail fetch if necessary.
	 *
	 * @param handler
	 *            response handler to be called upon completion
	 * @return true if we need to detail fetch; false otherwise.
	 */
	public boolean updateIfNecessary(SyncTask.SyncTaskListener handler)
	{
		boolean needUpdate = false;
		// lastFetched is 0 until contents have been fetched, as updateFromServer resets it to 0.
		if (getLastFetched() <= 0) {
			needUpdate = true;
			new PhotoAlbumContentsSyncTask(this.albumId, this.serverId, handler).enqueue();
		}
		return needUpdate;
	}

	/** {@inheritDoc} */
	@Override
	public ContentValues getValues()
	{
		ContentValues values = new ContentValues();
		// Keys must match the photo_albums column names; the same fields are bound by position in
		// performBulkInsert.
		values.put("id", getId());
		values.put("file_id", getFileId());
		values.put("server_id", getServerId());
		values.put("name", getName());
		values.put("cover_image_id", getCoverFileId());
		values.put("creation_time", getEarliestTimestamp());
		values.put("num_photos", getNumPhotos());
		values.put("album_id", getAlbumId());
		values.put("app_name", getApplicationName());
		values.put("album_type", getAlbumType());
		values.put("last_timestamp", getLatestTimestamp());
		values.put("truncated", isTruncated());
		values.put("last_fetched", getLastFetched());
		values.put("year_index", getYearIndex());
		return values;
	}

	/**
	 * @return an insert helper for the photo_albums table, or null if the
	 *         database is unavailable
	 */
	public static DatabaseUtils.InsertHelper getInsertHelper()
	{
		DatabaseUtils.InsertHelper insertHelper = null;
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot create insert helper for non-existent database.");
		} else {
			// The table name must match getTableName.
			insertHelper = new DatabaseUtils.InsertHelper(db.getSQLite(), "photo_albums");
		}
		return insertHelper;
	}

	/** Inserts the given albums, using the insert helper if one is available. */
	public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper,
			List<PhotoAlbum> records)
	{
		// Without an insert helper each album goes through save, one statement per record.
		if (insertHelper == null) {
			// If for some reason we could not get an insert helper, just fall
			// back on saving each record
			for (PhotoAlbum album : records) {
				album.save();
			}
		} else {
			for (PhotoAlbum album : records) {
				insertHelper.prepareForInsert();
				// Bind positions are 1-based and position 1 is the id column, left unbound so the
				// database assigns it. The order below must follow the table's column order, which
				// getValues and initFromCursor also follow.
				int i = 2;
				insertHelper.bind(i++, album.getFileId());
				insertHelper.bind(i++, album.getServerId());
				insertHelper.bind(i++, album.getName());
				insertHelper.bind(i++, album.getCoverFileId());
				insertHelper.bind(i++, album.getEarliestTimestamp());
				insertHelper.bind(i++, album.getNumPhotos());
				insertHelper.bind(i++, album.getAlbumId());
				insertHelper.bind(i++, album.getApplicationName());
				insertHelper.bind(i++, album.getAlbumType());
				insertHelper.bind(i++, album.getLatestTimestamp());
				insertHelper.bind(i++, album.isTruncated());
				insertHelper.bind(i++, album.getLastFetched());
				insertHelper.bind(i++, album.getYearIndex());
				// Returns the new row id, or -1 if the insert failed; either value is handed to
				// the album as its id.
				long id = insertHelper.execute();
				album.setIdDuringInsert(id);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected int initFromCursor(Cursor cur)
	{
		// Columns are read by position, so the query's column order must match this sequence.
		// Returns the number of columns consumed, 14 here.
		int i = 0;
		setId(cur.getLong(i++));
		setFileId(cur.getLong(i++));
		setServerId(cur.getString(i++));
		setName(cur.getString(i++));
		setCoverFileId(cur.getLong(i++));
		setEarliestTimestamp(cur.getLong(i++)); // time is internally represented
												// in ms
		setNumPhotos(cur.getInt(i++));
		setAlbumId(cur.getLong(i++));
		setApplicationName(cur.getString(i++));
		setAlbumType(cur.getString(i++));
		setLatestTimestamp(cur.getLong(i++)); // time is internally represented
												// in ms
		setTruncated(TypeUtils.getBooleanValue(cur.getInt(i++)));
		setLastFetched(cur.getLong(i++));
		// Read after setEarliestTimestamp, which derives a year itself, so the stored year_index
		// wins over the derived one.
		setYearIndex(cur.getString(i++));
		return i;
	}

	/**
	 * Returns this PhotoAlbum as a ZumoPhotoAlbum.
	 *
	 * @return a ZumoPhotoAlbum.
	 */
	public ZumoPhotoAlbum asZumoPhotoAlbum()
	{
		int numPhotos = getNumPhotos();
		// Uses only an already loaded list; getPhotos() here never triggers a database read.
		int cachedPhotos = getPhotos() == null || getPhotos().isEmpty() ? 0
				: getPhotos().size();
		// a loaded photo list overrides the stored count
		if (cachedPhotos > 0) {
			numPhotos = cachedPhotos;
		}
		// The literal false is passed for the deleted flag, since a local album is by definition
		// not deleted.
		ZumoPhotoAlbum ret = new ZumoPhotoAlbum(getAlbumId(),
				getFileId(), getServerId(), getName(),
				getApplicationName(), getAlbumType(), false,
				isTruncated(), getPhotos(), numPhotos, cachedPhotos,
				getCoverFileId(), getEarliestTimestamp(),
				getLatestTimestamp());
		return ret;
	}

	/**
	 * PhotoAlbums are equal if they have equal IDs
	 */
	@Override
	public boolean equals(Object o)
	{
		// Two distinct PhotoAlbum objects with the same id compare equal regardless of their other
		// fields.
		return this == o || (o instanceof PhotoAlbum) &&
				getId() == ((PhotoAlbum) o).getId();
	}

	/**
	 * hashCode for PhotoAlbum, uses the id
	 */
	@Override
	public int hashCode()
	{
		// Equal ids give equal hashes, keeping this consistent with equals. The modulus keeps
		// large ids in int range; e.g. id 2,147,483,648 maps to 1.
		return (int) (getId() % 0x7fffffff);
	}

}
