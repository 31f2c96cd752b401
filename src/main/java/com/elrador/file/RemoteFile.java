/*
 * Mirrors each server's file tree as rows in the remote_files table. Each row links to its parent
 * twice: by the parent's local row id and by the parent's server file id. A synthetic super root
 * (file id -5, empty server id) parents the server roots and a downloads root (file id -6). Static
 * lookups check a 500-entry in-memory cache before the database, or go to LocalFile when the
 * server id is local. A listing sync runs startUpdateChildren, then updateChildrenPage once per
 * page, then finishUpdateChildren, which deletes the children it never saw. Cache flags carry
 * dirty markers so saves write only the flags that changed. Saves may then broadcast media
 * metadata, and validateResourceCached brings the flags in line with cache files on disk while
 * holding a FileLock.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.MediaSyncResults;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.Storage;
import com.elrador.file.cache.CachedFile;
import com.elrador.file.cache.RemoteFileCache;
import com.elrador.file.cache.Thumbnail;
import com.elrador.filesystem.FileLock;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.media.MetadataSync;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * One file or folder row. Identity for equals and hashCode is the server file id plus the server
 * id, on top of DBRow's own equality. The local row id from getId is separate, and it is what
 * other rows store in parentId.
 */
public class RemoteFile extends DBRow implements ZumoFileBase {
	private static final String TAG = RemoteFile.class.getSimpleName();
	
	/**
	 * Loaded lazily and reset by clearFileCache. The getters check these instances again on each
	 * call, because callers can change the fields of a shared instance.
	 */
	private static RemoteFile superRoot;
	private static RemoteFile userDownloadedRoot;
 	
	/**
	 * Holds up to 500 entries, keyed by file id and server id. getByFileId reads it before the
	 * database, and delete invalidates entries in it.
	 */
	private static RemoteFileCache fileCache = new RemoteFileCache(500);
	
	/**
	 * Drops the two root instances as well, so the next getter reloads them from the database or
	 * recreates them.
	 */
	public static synchronized void clearFileCache() {
		superRoot = null;
		userDownloadedRoot = null;
		if (fileCache != null)
			fileCache.clear();
	}
	
	public static synchronized RemoteFile getSuperRoot() {
		if (superRoot != null) {
			// Discards the held instance if a caller has changed its file id or server id, so the
			// method only returns a record with file id -5 and an empty server id.
			if (superRoot.getFileId() != -5L || !superRoot.getServerId().equals("")) {
				superRoot = null;
			}
		}
    	if (superRoot == null) {
    		superRoot = getByFileId(-5L, "");
		}
    	
        // When no stored row exists, the super root is built and saved here. The row must exist
        // because the server roots and the downloads root store its local id as their parentId.
        if ( superRoot == null ) {
            superRoot = new RemoteFile();
            superRoot.setFileId(-5L);
            superRoot.setServerId("");
            superRoot.setParentId(-9L);
            superRoot.setParentFileId(-9L);
            superRoot.setType("folder");
            superRoot.setFileName(ZumoDroid.getInstance().getResources().getString(R.string.all_locations));
            superRoot.save();
        }
        
        return superRoot;
    }

	/**
	 * Follows the same pattern as getSuperRoot. The downloads root is parented under the super
	 * root, which getSuperRoot creates first if it is missing.
	 */
	public static synchronized RemoteFile getUserDownloadedRoot() {
		if (userDownloadedRoot != null) {
			if (userDownloadedRoot.getFileId() != -6L
					|| !userDownloadedRoot.getServerId().equals("")) {
				userDownloadedRoot = null;
			}
		}
		if (userDownloadedRoot == null) {
			userDownloadedRoot = getByFileId(-6L, "");
		}

		if (userDownloadedRoot == null) {
			userDownloadedRoot = new RemoteFile();
			userDownloadedRoot.setFileId(-6L);
			userDownloadedRoot.setServerId("");
			userDownloadedRoot.setParentId(getSuperRoot().getId());
			userDownloadedRoot.setParentFileId(getSuperRoot().getFileId());
			userDownloadedRoot.setType("folder");
			userDownloadedRoot.setFileName(ZumoDroid.getInstance().getResources().getString(
					R.string.downloads_root));
			userDownloadedRoot.save();
		}

		return userDownloadedRoot;
	}

    /**
     * Scans the super root's children in a linear pass. A null or empty id returns null at once,
     * since the super root itself carries an empty server id.
     */
    public static synchronized RemoteFile getRootWithServerId( String serverId ) {
    	if (serverId == null || serverId.equals(""))
    		return null;
    	
    	RemoteFile superRoot = getSuperRoot();
    	for (RemoteFile child : superRoot.getChildren()) {
    		if (child.getServerId().equals( serverId ))
    			return child;
    	}
    	return null;
    }
    
    /**
     * With no database this returns an unsaved blank record (file id -1) rather than null.
     * Otherwise it returns whatever getRecord yields for the local row id.
     */
    public static RemoteFile getById( long id ) {
    	RemoteFile file = new RemoteFile();
    	
    	Database db = Database.getInstance();
    	
    	if (db == null) {
    		Log.w(TAG, "Cannot invoke getById() for non-existent database.");
    	} else {	
    		file = db.getRecord(RemoteFile.class, SQL.FILE_GET_BY_ID, id);
    	}
    	
    	return file;
    }
    
    /**
     * Get file based on other ZumoIdentifiable object
     */
    public static RemoteFile getByFile( ZumoIdentifiable file ) {
    	// A null argument maps to the super root, the top of the tree.
    	if (file == null)
    		return getSuperRoot();
    	if (file instanceof RemoteFile) {
    		return (RemoteFile) file;
    	} else if (isUserDownloadedRoot(file)) {
    		return getUserDownloadedRoot();
    	} else if (isSpecialLocalServerFolder(file.getServerId(), file.getFileId())) {
    		// these folders are not looked up in the DB, so just return an in-memory copy
    		RemoteFile remoteFile = new RemoteFile();
    		remoteFile.setFileId(file.getFileId());
    		remoteFile.setServerId(file.getServerId());
    		return remoteFile;
    	}
    	return getByFileId(file.getFileId(), file.getServerId());
    }
    
    /**
     * Get file based on the file id of the server
     * 
     * @param fileId
     * @param serverId
     */
    public static RemoteFile getByFileId( long fileId, String serverId ) {
    	// A local server id goes to LocalFile and never touches the cache or the database. File id
    	// -1, the unset default, returns null. A null server id is normalised to "" so it matches
    	// the stored rows.
    	RemoteFile remoteFile = null;
    	
    	if (LocalContent.isLocal(serverId)) {
    		return getByFileIdFromLocal(fileId);
    	} else {
    		Database db = Database.getInstance();
    		
    		if (db == null) {
    			Log.w(TAG, "Cannot invoke getByRemoteId() for non-existent database.");
    			remoteFile = new RemoteFile();
    		} else {
    			if (fileId == -1L)
    				return null;
    			if (serverId == null)
    				serverId = "";
    			remoteFile = fileCache.get(fileId, serverId);
    			if (remoteFile == null)
    				remoteFile = db.getRecord(RemoteFile.class, SQL.FILE_GET_BY_FILE_ID, fileId, serverId);
    		}
    	}
    	
    	return remoteFile;
    }
    
	/**
	 * Get file based on server id and remote string path
	 * Eg.:     /serverName/music/artist/album/01 - song.mp3
	 * 
	 * @param serverId
	 * @param path
	 */
	public static RemoteFile getByPath(String serverId, String path) {
		// StringUtils.split drops empty tokens, so leading, trailing or doubled slashes add no
		// empty names. The server's name is put first because server roots sit under the super
		// root. For example, "/music/a.mp3" on a server named S walks S, music, a.mp3.
		List<String> pathSegments = new LinkedList<String>(Arrays.asList(StringUtils.split(path, "/")));
		RemoteFile file;
		// Add the server name to the list
		ZumoServer server = ZumoManager.getInstance().getServerById(serverId);
		if (server != null) {
			pathSegments.add(0, server.getServerInfo().getServerName());
		} else {
			return null;
		}
		// Walks down from the super root by name. The first segment with no matching child ends
		// the walk, and null is returned.
		file = getSuperRoot();
		for (String name : pathSegments) {
			file = file.getChildByName(name);
			if (file == null) break;
		}
		return file;
	}
	
	/**
	 * File path utility
	 * 
	 * @param parentPath
	 * @param fileName
	 */	
	public static String getRemotePath(String parentPath, String fileName) {
		// Adds "/" unless parentPath already ends with one. For example, ("/a","b") gives "/a/b",
		// ("/a/","b") gives "/a/b", and ("","b") gives "/b" because lastIndexOf returns -1.
		return parentPath + ((parentPath.lastIndexOf("/") == -1 || 
		                      parentPath.lastIndexOf("/") != (parentPath.length()-1)) ? "/" : "") + fileName;
	}
	
	public static List<RemoteFile> getUserDownloads() {
		// Stays an empty immutable list when there is no database.
		List<RemoteFile> files = Collections.emptyList();

		Database db = Database.getInstance();

		if (db == null) {
			Log.w(TAG, "Cannot invoke getUserDownloads() for non-existent database.");
		} else {
			files = db.getList(RemoteFile.class, SQL.FILE_ALL_USER_DOWNLOADS);
		}

		return files;
	}
	
	public static List<RemoteFile> getUserDownloadsOfType(FileCategory type) {
		List<RemoteFile> files;
		if (type == null) {
			files = Collections.emptyList();
		} else {
			Database db = Database.getInstance();

			if (db == null) {
				Log.w(TAG, "Cannot invoke getUserDownloads() for non-existent database.");
				files = Collections.emptyList();
			} else {
				// Category is stored as its enum ordinal, so the query filters by ordinal. A null
				// type yields an empty list without querying.
				files = db.getList(RemoteFile.class, SQL.FILE_USER_DOWNLOADS_OF_TYPE, type.ordinal());
			}
		}

		return files;
	}
	
	/**
	 * A server root is the stored child of the super root with the given server id. getSuperRoot
	 * is called first so that the super root row, and therefore its local id, exists.
	 */
	public static RemoteFile getServerRoot(String serverId) {
		RemoteFile superRoot = getSuperRoot();
		Database db = Database.getInstance();
		if (db == null) {
			return null;
		} else {
			return db.getRecord(RemoteFile.class, SQL.FILE_GET_SERVER_ROOT, superRoot.getId(), serverId);
		}
	}
	
	/**
	 * The parent's local id is set before updateAttributesAndSave, which saves the row. The parent
	 * file id comes from info. Without a parent, parentId stays 0.
	 */
	public static synchronized RemoteFile createFromZumoFile( ZumoFile info, RemoteFile parent ) {
		RemoteFile remoteFile = new RemoteFile();
		
		if (parent != null)
			remoteFile.setParentId(parent.getId());
		remoteFile.updateAttributesAndSave(info);

		return remoteFile;
	}

	/**
	 * Returns the existing child with this name, or a new unsaved record that has only a name,
	 * links and a server id. The caller sets the type and saves it.
	 */
	public RemoteFile findOrCreate(String name) {
		RemoteFile file = getChildByName(name);
		if (file == null) {
			file = new RemoteFile();
			file.setFileName(name);
			file.setParentId(getId());
			file.setParentFileId(getFileId());
			file.setServerId(getServerId());
		}
		return file;
	}
	
	/**
	 * -1 marks an id that is not yet known. getByFileId returns null for it, and getById returns
	 * it in a blank record.
	 */
	private long fileId = -1L;
	// The id of the server this record belongs to
	private String serverId;
	// The reference id of this file in our local database
	private long parentId;
	// Reference to the server's record of its parent file
	private long parentFileId;
	// file name with extension
	private String name;
	private String type;
	private long size;
	/**
	 * Defaults to Other until a ZumoFile or a cursor supplies a category.
	 */
	private FileCategory category = FileCategory.Other;
	
	private String digest;
	private String previewType;
	private String previewUrl;
	
	// last_modified attribute in local db and on server
	private long lastModified;
	// time of last fetch of metadata in local db
	private long lastFetched;
	
	// has content based on digest been cached in local db
	private boolean fileCached;
	private boolean previewCached;
	private boolean thumbnailCached;
	private boolean userDownload;
	
	// remote files table
	private boolean fileCacheDirty = false;
	/**
	 * These dirty flags work together with fileCacheDirty. getValues adds a cache column only when
	 * its flag was set through a setter with setDirty true. A save that did not change cache state
	 * leaves those columns as stored.
	 */
	private boolean previewCacheDirty = false;
	private boolean thumbCacheDirty = false;
	private boolean userDownloadDirty = false;
	/**
	 * True by default. invalidateAllCachedContent overwrites it, and the new value then applies to
	 * every later insert or update of this instance.
	 */
	private boolean shouldSendUpdateBroadcast = true;	

	@Override
	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	@Override
	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	/**
	 * Roots are reloaded through their getters, which recreate them if missing. Other files go
	 * through getByFileId, which may return a cached instance, or null if the row is gone.
	 */
	public RemoteFile reload() {
		if (isSuperRoot()) {
			return getSuperRoot();
		} else if (isUserDownloadedRoot()) {
			return getUserDownloadedRoot();
		} else {
			return getByFileId(getFileId(), getServerId());
		}
	}
	
	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getParentFileId() {
		return parentFileId;
	}

	public void setParentFileId(long parentFileId) {
		this.parentFileId = parentFileId;
	}
	
	public boolean isSuperRoot() {
		return isSuperRoot(this);
	}

	public static boolean isSuperRoot(ZumoIdentifiable file) {
		// A null server id and an empty one both count as belonging to no server.
		return (file.getFileId() == -5L && (file.getServerId() == null || file
				.getServerId().equals("")));
	}

	public boolean isUserDownloadedRoot() {
		return isUserDownloadedRoot(this);
	}
	
	public static boolean isUserDownloadedRoot(ZumoIdentifiable file) {
		return (file.getFileId() == -6L && (file.getServerId() == null || file.getServerId()
				.equals("")));
	}
	
	public static boolean isSpecialLocalServerFolder( String serverId, long fileId ) {
		// True only for a non-empty server id together with file id -100 or -101.
		return !StringUtils.isEmpty(serverId) && (fileId == -101L || fileId == -100L);
	}
	
	public boolean isZumoRoot() {
		return isZumoRoot(this);
	}
	
	public static boolean isZumoRoot(ZumoIdentifiable file) {
		return file.getFileId() == -7L
				&& (file.getServerId() == null || file.getServerId().equals(""));
	}

	public boolean isRoot() {
		// Direct children of the super root, meaning server roots and the downloads root, have
		// parentFileId -5. This check also loads or creates the super root.
		return isSuperRoot() || getParentFileId() == getSuperRoot().getFileId();
	}

	public String getFileName() {
		return name;
	}

	public void setFileName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public long getFileSize() {
		return size;
	}
	
	public void setFileSize(long size) {
		this.size = size;
	}

	@Override
	public FileCategory getCategory() {
		return category;
	}
	
	public void setCategory(FileCategory cat) {
		category = cat;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getPreviewType() {
		return previewType;
	}

	public void setPreviewType(String previewType) {
		this.previewType = previewType;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastFetched() {
		return lastFetched;
	}

	public void setLastFetched(long lastFetched) {
		this.lastFetched = lastFetched;
	}
	
	public boolean isResourceCached(ResourceType rType) {
		boolean isCached = false;

		switch (rType) {
		case PREVIEW:
			isCached = isPreviewCached();
			break;
		case THUMBNAIL:
			isCached = isThumbnailCached();
			break;
		case DOWNLOAD:
		case STREAM:
			isCached = isFileCached();
			break;
		}

		return isCached;
	}

	@Override
	public boolean isFileCached() {
		return fileCached;
	}

	private void setFileCached(boolean fileCached, boolean setDirty) {
		this.fileCached = fileCached;
		fileCacheDirty = setDirty;
	}

	public boolean isPreviewCached() {
		return previewCached;
	}

	protected void setPreviewCached(boolean previewCached, boolean setDirty) {
		this.previewCached = previewCached;
		previewCacheDirty = setDirty; 
	}

	public boolean isThumbnailCached() {
		return thumbnailCached;
	}

	protected void setThumbnailCached(boolean thumbnailCached, boolean setDirty) {
		this.thumbnailCached = thumbnailCached;
		thumbCacheDirty = setDirty;
	}
	
	public boolean isUserDownload() {
		return userDownload;
	}

	private void setUserDownload(boolean downloaded, boolean setDirty) {
		this.userDownload = downloaded;
		userDownloadDirty = setDirty;
	}

	public boolean isDir() {
		// updateAttributesAndSave and zumoToRemote default an empty type to "folder", so only that
		// exact string marks a directory.
		return getType().equals("folder");
	}
	
	public boolean isFile() {
		return !isDir();
	}
	
	public boolean getIsDir() {
		return isDir();
	}
	
	public String getRemotePath() {
		RemoteFile parent = getParent();
		// Recurses up through the local parent ids until getParent returns null, which contributes
		// "". For example, with no stored parent above the super root, a server root X gives "/X"
		// and its child a gives "/X/a".
		return parent != null ? getRemotePath(parent.getRemotePath(), getFileName()) : "";
	}

	public boolean hasMetadata() {
		// A positive lastModified means a server has supplied metadata. A blank record still has
		// 0.
		return getLastModified() > 0;
	}
	
	/*
	 *  Note: If updateChildrenPage or finishUpdateChildren get anything other
	 *  than the returned context, they are no-ops
	 */
	public Object startUpdateChildren() {
		// Takes a snapshot of the current children keyed by server file id. The returned object is
		// the token that the other two update calls require.
		UpdateContext context = new UpdateContext(getChildren());
		return context;
	}
	
	public void updateChildrenPage(List<ZumoFile> children, Object updateContext) {
		
		// Any other object makes the call do nothing.
		if (!(updateContext instanceof UpdateContext)) return;
		
		UpdateContext context =  (UpdateContext) updateContext;
		
		for( ZumoFile info : children ) {
			if( info == null) continue;
			// Tests this folder's own server id: an empty one skips every entry unless
			// ServerSettings.includeZumoDrive is on.
			if (StringUtils.isEmpty(serverId) && !ServerSettings.includeZumoDrive()) continue;
			// a root without a file id takes it from its children
			if (isRoot() && this.getFileId() == 0L && !isSuperRoot()) {
				setFileId(info.getParentFileId());
				save();
			}
		
			RemoteFile child = context.getFileWithId(info.getFileId());
			
			if (null == child) {
				child = new RemoteFile();
			}
			// early skip if there is no update
			if (info.getLastModified() == child.getLastModified()) {
				Log.i(TAG, "Skipping because not modified: " + info);
				context.markFileUpdated(child);
				 continue;
			}
			
			FileLock lock = null;
			// Only rows that already exist are locked. A new record has no row to contend for.
			if( !child.isNewRecord() ) {
				lock = new FileLock(child);
				lock.acquire();
			}
		
			try {
				// updateAttributesAndSave saves once, but info carries no local parent id. The
				// parent links are set afterwards and saved a second time.
				child.updateAttributesAndSave(info);
				child.setParentId(getId());
				child.setParentFileId(getFileId());
				
				child.save();
			} finally {
				if( lock != null ) {
					lock.release();
				}
			}
			// Marks the child as seen, so finishUpdateChildren keeps it.
			context.markFileUpdated(child);
		}

		
	}
	
	/**
	 * Deletes each snapshot child whose file id was never marked. Deleting a cached user download
	 * reparents it under the downloads root instead.
	 */
	public void finishUpdateChildren(Object updateContext) {
		if (!(updateContext instanceof UpdateContext)) return;
		UpdateContext context =  (UpdateContext) updateContext;
		
		List<RemoteFile> files = context.getDeletedChildren();
		for (RemoteFile f : files)
			f.delete();
	}
	
	/**
	 * Process a list of children presumed to be from a single list operation
	 * 
	 * @param children List of children from a single listChildren operation.
	 */
	@Deprecated
	public void processChildren(List<ZumoFile> children) {
		// Matches children by file id first, then by name within this folder. Stale children are
		// found by name: any existing child whose name was not in the list is deleted.
		Set<String> childNames = new HashSet<String>();
		List<RemoteFile> remoteList = getChildren();
		
		for( ZumoFile info : children ) {
			if( info == null) continue;
			
			childNames.add(info.getFileName());
			long remoteId = info.getFileId();
			String sId = info.getServerId();
			
			// Unlike updateChildrenPage, this filter tests each entry's own server id rather than
			// this folder's.
			if (StringUtils.isEmpty(sId) && !ServerSettings.includeZumoDrive()) continue;
			
			// a root without a file id takes it from its children
			if (isRoot() && this.getFileId() == 0L && !isSuperRoot()) {
				setFileId(info.getParentFileId());
				save();
			}

			// Looks the child up by server file id, then by name under this folder, and finally
			// creates a new record.
			RemoteFile child = getByFileId( remoteId, sId );
			
			if(child == null) {
				child = getChildByName(info.getFileName());
			}
			
			if(child == null) {
				child = new RemoteFile();
			}
			child.setParentId(getId());
			child.setParentFileId(getFileId());
			FileLock lock = null;
			if( !child.isNewRecord() ) {
				lock = new FileLock(child);
				lock.acquire();
			}
			
			try {
				// Reloads under the lock so the fields reflect the stored row. If the row is gone,
				// reload returns null and the entry is skipped; the finally block still releases
				// the lock.
				if( !child.isNewRecord() ) {
					child = child.reload();
				}
				if (child == null) continue;
				child.updateAttributesAndSave(info);
				child.setParentId(getId());
				child.setParentFileId(getFileId());
				
				child.save();
			} finally {
				if( lock != null ) {
					lock.release();
				}
			}
		}
		
		// Delete entries that no longer exist.
		List<RemoteFile> fList = new ArrayList<RemoteFile>();
		
		for (RemoteFile kid : remoteList) {
			if (!childNames.contains(kid.getFileName())) {
				fList.add(kid);
			}
		}
		
		// The downloads root is a child of the super root but is not among server-listed children,
		// so it is exempt from this deletion pass.
		if (isSuperRoot() && fList.contains(getUserDownloadedRoot())) {
			fList.remove(getUserDownloadedRoot());
		}
		
		for(RemoteFile file : fList) {
			file.delete();
		}
	}

	@Override
	public String getTableName() {
		return "remote_files";
	}

	@Override
	public ContentValues getValues() {
		// Writes the cache columns only when their dirty flag is set.
		return getValues(true, false);
	}

	public ContentValues getValues(boolean emptyStrings, boolean forceIncludeCaches) {
		ContentValues v = new ContentValues();

		// Root display names are re-read from resources on every save, so the stored name follows
		// the current resource strings and brand name.
		if (isSuperRoot()) {
			setFileName(ZumoDroid.getInstance().getResources().getString(R.string.all_locations));
		} else if (isUserDownloadedRoot()) {
			setFileName(ZumoDroid.getInstance().getResources()
					.getString(R.string.downloads_root));
		} else if (isZumoRoot()) {
			setFileName(
					ZumoDroid.getInstance().getResources()
							.getString(R.string.my_drive, BrandSettings.getZumoDriveBrandName()));
		}

		v.put("id", getId());
		v.put("file_id", getFileId());
		v.put("server_id", valueForString(getServerId(), emptyStrings));
		v.put("parent_id", getParentId());
		v.put("parent_file_id", getParentFileId());
		v.put("file_name", valueForString(getFileName(), emptyStrings));
		v.put("type", valueForString(getType(), emptyStrings));
		v.put("size", getFileSize());
		v.put("category", getCategory().ordinal());
		v.put("digest", valueForString(getDigest(), emptyStrings));
		v.put("preview_type", valueForString(getPreviewType(), emptyStrings));
		v.put("preview_url", valueForString(getPreviewUrl(), emptyStrings));
		v.put("last_modified", getLastModified());
		v.put("last_fetched", getLastFetched());

		// Each cache column is included only when forced or when its setter marked it dirty.
		if (forceIncludeCaches || fileCacheDirty)
			v.put("file_cached", isFileCached());
		if (forceIncludeCaches || previewCacheDirty)
			v.put("preview_cached", isPreviewCached());
		if (forceIncludeCaches || thumbCacheDirty)
			v.put("thumbnail_cached", isThumbnailCached());
		if (forceIncludeCaches || userDownloadDirty)
			v.put("user_downloaded", isUserDownload());

		return v;
	}

	public ZumoFile asZumoFile() {
		// Forcing the cache columns gives the ZumoFile every flag. Roots other than the super root
		// also get a platform value: "Downloaded" for the downloads root, the LocalServer's
		// platform for a server root, or a fixed default string when no LocalServer matches.
		ContentValues v = getValues(false, true);
		if (isRoot() && !isSuperRoot()) {
			String platform = "Windows";
			if (isUserDownloadedRoot()) {
				platform = "Downloaded";
			} else {
				LocalServer server = LocalServer.getByServerId(getServerId());
				if (server != null) {
					platform = server.getServerInfo().getPlatform();
				}
			}
			
			v.put("platform", platform);
		}
		ZumoFile zFile = new ZumoFile(v);
		
		return zFile;
	}

	@Override
	protected int initFromCursor(Cursor c) {
		// Reads columns by position, so the order must match the SELECT used by the SQL queries.
		// lastFetched comes after the three cache flags here, and 18 columns are read in all.
		// Flags are set with setDirty false so that loaded values are not written back.
		int index = 0;
		
		setId( c.getLong( index++ ) );
		setFileId( c.getLong( index++ ) );
		setServerId(c.getString(index++));
		setParentId( c.getLong( index++ ) );
		setParentFileId( c.getLong( index++ ) );
		setFileName( c.getString( index++ ) );
		setType( c.getString( index++ ) );
		setFileSize( c.getLong( index++ ) );
		setCategory(FileCategory.getFileType(c.getInt( index++ )));
		setDigest( c.getString( index++ ) );
		setPreviewType( c.getString( index++ ) );
		setPreviewUrl( c.getString( index++ ) );
		
		setLastModified(c.getLong( index++ ) );
		
		setFileCached(TypeUtils.getBooleanValue(c.getInt(index++)), false);
		setPreviewCached(TypeUtils.getBooleanValue(c.getInt(index++)), false);
		setThumbnailCached(TypeUtils.getBooleanValue(c.getInt(index++)), false);
		setLastFetched(c.getLong( index++ ) );
		
		setUserDownload(TypeUtils.getBooleanValue(c.getInt(index++)), false);
		
		return index;
		
	}
	
    @Override
    public void delete() {
    	Log.d(TAG, "Deleting remote file reference");
    	// A user download whose content is still cached is moved under the downloads root and kept
    	// rather than deleted. Cached content here means a full file, or a cached preview for a
    	// photo.
    	if (isUserDownload() && ((getCategory().equals(FileCategory.Photo) && isPreviewCached()) || isFileCached())) {
    		RemoteFile userDownloadedFolder = getUserDownloadedRoot();
    		setParentId(userDownloadedFolder.getId());
    		setParentFileId(userDownloadedFolder.getFileId());
    		save();
    	} else {
	    	// Children are deleted depth first before this row, and each child applies the same
	    	// keep rule.
	    	if (isDir()) {
	    		for (RemoteFile child : getChildren()) {
	    			child.delete();
				}
	    	}
	    	
	    	// Delete all related CachedFiles before this record, without letting them
			// update their reference to this RemoteFile.
			List<CachedFile> cachedFiles = CachedFile.getAllByLocalFileId(getId());
			for (CachedFile cachedFile : cachedFiles) {
				cachedFile.deleteSkipUpdate();
			}
	    	
	        super.delete();
	        
	        // The cache entry is invalidated after the row is deleted, so a later getByFileId
	        // falls through to the database and finds nothing.
	        fileCache.invalidate(getFileId(), getServerId());
    	}
    }
    
    public List<RemoteFile> getChildren() {
		return getChildren( -1, -1 );
	}

	/**
	 * getChildren() passes -1 for both page and page size. The downloads root has no stored
	 * children; its children are the rows returned by the user-downloads query.
	 */
	public List<RemoteFile> getChildren( int page, int pageSize ) {
		List<RemoteFile> files = Collections.emptyList();
		
		if (isUserDownloadedRoot()) {
			files = getUserDownloads();
		} else {
			Database db = Database.getInstance();
			
			if (db == null) {
				Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
			} else {			
				// An unsaved record (id -1) cannot be anyone's parent, so it returns an empty list
				// without querying.
				if( getId() == -1 ) {
					return files;
				}
				// Both placeholders in the query are filled with "", so no filter clause and no
				// ordering clause are added.
				files = db.getList(RemoteFile.class, String.format(SQL.FILE_GET_CHILDREN.getQuery(), "", ""), getId(), page, pageSize);
			}
		}
		
		return files;
	}

	public List<RemoteFile> getChildrenOfType(FileCategory type) {
		List<RemoteFile> files;

		// For a local server id, lists the matching files from LocalFile under this fileId.
		if (LocalContent.isLocal(serverId)) {
			return getChildrenOfTypeFromLocal(type);
		} else if (isUserDownloadedRoot()) {
			return getUserDownloadsOfType(type);
		} else {
			Database db = Database.getInstance();

			if (db == null) {
				Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
				files = Collections.emptyList();
			} else {
				if (getId() == -1) {
					files = Collections.emptyList();
				} else {
					files = db.getList(RemoteFile.class, SQL.FILE_GET_CHILDREN_OF_TYPE, getId(), type.ordinal());
				}
			}
		}

		return files;
	}
    
    public long getNumChildren() {
	   return getNumChildren(ViewFilter.getUnfilteredViewFilter());
	}

	/**
	 * Returns -1 when there is no database. The local view filter keeps folders, plus user
	 * downloads that are cached as a full file or, for photos, as a preview; this is the same rule
	 * delete uses to keep a row.
	 */
	public long getNumChildren(ViewFilter filter) {
		long count = -1;
		
		if (isUserDownloadedRoot()) {
			return getChildren().size();
		} else {
			Database db = Database.getInstance();
			
			if (db == null) {
				Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");
			} else {
				StringBuilder filterBuilder = new StringBuilder();
				if (ViewFilter.isLocalViewFilter(filter)) {
					filterBuilder.append("AND (type='");
					filterBuilder.append("folder");
					filterBuilder.append("' OR (");
					filterBuilder.append("user_downloaded=1 AND (file_cached=1 OR (");
					filterBuilder.append("category=").append(FileCategory.Photo.ordinal());
					filterBuilder.append(" AND preview_cached=1))))");
				}
				count = db.getRecord(Long.class, String.format(SQL.FILE_GET_NUM_CHILDREN.getQuery(), filterBuilder.toString()), getId());
			}
		}
		
		return count;
	}

    public long getNumDownloadedChildren(boolean cached) {
        // Picks the cached-children or the downloaded-children count query.
        SQL sql = cached ? SQL.FILE_GET_NUM_CACHED_CHILDREN
                : SQL.FILE_GET_NUM_DOWNLOADED_CHILDREN;
        return Database.getInstance().getRecord(Long.class, sql, getId());
    }

	public RemoteFile getChildByName( String name ) {
		RemoteFile file = null;
		
		Database db = Database.getInstance();
		
		if (db == null) {
			Log.w(TAG, "Cannot invoke getChildByName() for non-existent database.");
			file = new RemoteFile();
		} else {
			// With no database this returns a blank record, not null, so getByPath and
			// findOrCreate receive a non-null result.
			file = db.getRecord(RemoteFile.class, SQL.FILE_GET_CHILD_BY_NAME, getId(), name);
		}

		return file;
	}

	public List<RemoteFile> getSortedChildren(int page, int pageSize, ViewFilter viewFilter) {
		List<RemoteFile> files = Collections.emptyList();
		RemoteFile userDownloaded = null;
		
		if (isUserDownloadedRoot()) {
			return getUserDownloads();
		} else {
			Database db = Database.getInstance();
			
			if (db == null) {
				Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
			} else {						
				if( getId() == -1 ) {
					return files;
				}
				
				String filterClause = "";
				if (ViewFilter.isLocalViewFilter(viewFilter)) {
					StringBuilder filterBuilder = new StringBuilder("AND (type='");
					filterBuilder.append("folder");
					filterBuilder.append("' OR (");
					filterBuilder.append("user_downloaded=1 AND (file_cached=1 OR (");
					filterBuilder.append("category=").append(FileCategory.Photo.ordinal());
					filterBuilder.append(" AND preview_cached=1))))");
					filterClause = filterBuilder.toString();
				}
				
				// Adds the optional local-view filter, sorts by type descending and then by name
				// case-insensitively, and applies the paging values.
				files = db.getList(RemoteFile.class,
						String.format(SQL.FILE_GET_CHILDREN.getQuery(), 
								filterClause, 
								" ORDER BY type DESC, file_name COLLATE NOCASE "), getId(), page, pageSize);
				
				// On the first page (page 0 or below), the super root also lists the downloads
				// root if it is missing. The contains check relies on equals.
				if( isSuperRoot() ) {
					
					userDownloaded = getUserDownloadedRoot();
					
					if (page <= 0) {
						if (!files.contains(userDownloaded)) files.add(userDownloaded);
					}
					
				}
				
			}
		}
		return files;
	}

	public boolean updateIfNecessary(SyncTask.SyncTaskListener handler) {
		// The refresh window is 10 seconds, cut to 2 ms when the folder has no children. For
		// example, if the folder was fetched 5 s ago and has children, it returns false. If it has
		// none, a task is queued and it returns true.
		long refreshTime = 1000 * 10;
		
		if (getNumChildren() == 0)
			refreshTime = 2;
		
		if (System.currentTimeMillis() - this.getLastFetched() < refreshTime
				|| this.isUserDownloadedRoot())
			return false;
		
		if (isSuperRoot()) {
			// The super root refreshes server info instead of listing children. When no task was
			// queued, the handler is told at once that the work finished (null task, false) so it
			// does not wait.
			if (!LocalServerInfoSyncTask.enqueueIfNecessary(handler)) {
				handler.onTaskDidFinish(null, false);
			}
		} else {
			FileMetadataSyncTask metadataTask = new FileMetadataSyncTask(this,
					FileMetadataSyncTask.Type.CHILDREN, handler);
			metadataTask.enqueue();
		}

		return true;
	}

	public RemoteFile getParent() {
		return getById(getParentId());
	}
	
	public static void validateResourceCached(CachedFile cFile) {
		validateResourceCached(cFile, false);
	}
	
	/*
	 * The forceUncached parameter should only be set when the caller has already removed the
	 * cached file or otherwise knows that it is no longer valid.
	 */
	public static void validateResourceCached(CachedFile cFile, boolean forceUncached) {
		// A null cached file, or one with no remote file, does nothing. Otherwise every change
		// happens while holding the remote file's lock.
		RemoteFile file = cFile == null ? null : cFile.getRemoteFile();
		
		if( file != null ) {
			FileLock lock = new FileLock(file);
			lock.acquire();
		
			try {
				// check whether the cached resource exists on disk
				boolean isFileCached = ( ( !forceUncached && cFile.getCachePath() != null ) ?
						cFile.getCachePath().exists() : false );

				// If both digests are non-empty and differ, the cached copy is from older content
				// and counts as uncached.
				if (isFileCached && !StringUtils.isEmpty(file.getDigest()) &&
						!StringUtils.isEmpty(cFile.getDigest()) && 
						!StringUtils.equals(file.getDigest(), cFile.getDigest())) {
					isFileCached = false;
				}

				// special-case for streaming
				if (!isFileCached && file.getCategory().equals( FileCategory.Video ) && 
						cFile.getType().equals( ResourceType.STREAM ) && cFile.isStreamCached()) {
					isFileCached = true;
				}

				// early skip if we have nothing to do
				if (isFileCached || Storage.isExternalStorageAvailable()) {
					// get the current record from the DB for this file
					RemoteFile rFile = getByFileId(file.getFileId(), file.getServerId());
					boolean save = false;
					boolean updateMediaInfo = false;

					if (rFile != null) {
						switch (cFile.getType()) {
						case PREVIEW:
							if (isFileCached != rFile.isPreviewCached()) {
								rFile.setPreviewCached(isFileCached, true);
								save = true;
							}
							break;
						case THUMBNAIL:
							if (isFileCached != rFile.isThumbnailCached()) {
								rFile.setThumbnailCached(isFileCached, true);
								save = true;
							}
							break;
						case DOWNLOAD:
						case STREAM:
							if (isFileCached != rFile.isFileCached()) {
								rFile.setFileCached(isFileCached, true);
								save = true;
							}

							// When the file is cached and the two user-download flags differ, the
							// row's flag is set to true in either direction. When the file is not
							// cached, a set flag is cleared.
							if (isFileCached
									&& cFile.isUserDownload() != rFile.isUserDownload()) {
								rFile.setUserDownload(true, true);
								save = true;
							} else if (!isFileCached && rFile.isUserDownload()) {
								rFile.setUserDownload(false, true);
								save = true;
							}
							// Media tables are touched only when a download or stream entry
							// changed the row.
							updateMediaInfo = save;
							break;
						}

						// An uncached entry loses its path and completion flag, so it is treated
						// as not fetched.
						if( !isFileCached && cFile != null ) {
							cFile.resetCachePath();
							cFile.setComplete(false);
							cFile.save();
						}

						if (save) {	
							rFile.save();
						}
						
						if (updateMediaInfo) {
							// Copies the row's flags into the category's media records so their
							// download state matches.
							if (rFile.getCategory() == FileCategory.Video) {
								VideoNode node = VideoNode.getByFile(rFile);
								if (node != null) {
									node.setFileCached( rFile.isFileCached() );
									node.setUserDownload( rFile.isUserDownload() );
									node.save();
								}								
								
								PhotoInfo photo = PhotoInfo.getByFile(rFile);
								if (photo != null) {
									photo.setFileCached(rFile.isFileCached());
									photo.setUserDownload(rFile.isUserDownload());
									photo.save();
								}
								
								List<PhotoAlbumItem> items = PhotoAlbumItem.getByFile(rFile);
								if (items != null) {
									for (PhotoAlbumItem item : items) {
										item.setIsDownloaded(rFile.isFileCached());
										item.save();
									}
								}
								
							} else if (rFile.getCategory() == FileCategory.Music) {
								SongInfo song = SongInfo.getByFile(rFile, false);
								if (song != null) {
									song.setFileCached(rFile.isFileCached());
									song.setUserDownload(rFile.isUserDownload());
									song.save();
								}
							} else if (rFile.getCategory() == FileCategory.Photo) {
								PhotoInfo photo = PhotoInfo.getByFile(rFile);
								if (photo != null) {
									photo.setUserDownload(rFile.isUserDownload());
									photo.save();
								}
								
								List<PhotoAlbumItem> items = PhotoAlbumItem.getByFile(rFile);
								if (items != null) {
									for (PhotoAlbumItem item : items) {
										item.setIsDownloaded(rFile.isUserDownload());
										item.save();
									}
								}
							}
						}
					}
				}
			} finally {
				lock.release();
			}
		}
	}
	
	public void updateAttributesAndSave(ZumoFile info) {
		
		// A null server id becomes "", an empty name becomes "no name", and an empty type becomes
		// "folder"; zumoToRemote applies the same defaults.
		setFileId( info.getFileId());
		String id = info.getServerId();
		setServerId(id == null ? "" : id );
		setParentFileId( info.getParentFileId() );
		String name = info.getFileName();
		setFileName( StringUtils.isEmpty(name) ? "no name" : name);
		String type = info.getType();
		setType(StringUtils.isEmpty(type) ? "folder" : type);
		setCategory(info.getCategory());

		// Compared before the fields are overwritten. For example, a size change from 100 to 120
		// forces invalidation even when the digest is unchanged.
		boolean invalidate = ( (info.getLastModified() != getLastModified()) || (info.getFileSize() != getFileSize()) );
		setLastModified(info.getLastModified());
		setFileSize( info.getFileSize() );
		setPreviewType( info.getPreviewType() );
		setPreviewUrl(info.getPreviewURL());
		
		String curDigest = getDigest();
		String newDigest = info.getDigest();
		// A null or empty digest is stored as "".
		if (StringUtils.isEmpty(newDigest))
			newDigest = "";
		setDigest(newDigest);
		
		// invalidate cached content when file content or metadata has changed
		if ( (!StringUtils.isEmpty(curDigest) && 
				!StringUtils.isEmpty(newDigest) && 
				!StringUtils.equals(curDigest, newDigest)) ||
			invalidate ) {
			invalidateAllCachedContent(true);
		} else {
			save();
		}
	}
	
	public void invalidateAllCachedContent(boolean shouldSendBroadcast) {
		// Stored on the instance, so it governs this save and every later save of the instance.
		shouldSendUpdateBroadcast = shouldSendBroadcast;
		
		FileLock lock = new FileLock(this);
		lock.acquire();
		
		try {
			// The cached-file records are invalidated, and the user-download flag cleared, only
			// when some content was cached.
			if (isFileCached() || isThumbnailCached() || isPreviewCached() ) {
				CachedFile.invalidate(this);
				setUserDownload(false, true);
			}
			
			// the remote & cached table have been invalidated, so mark the remote as invalidated
			if (isFileCached()) {
				setFileCached(false, true);
			}
			
			// the remote & cached table have been invalidated, so mark the remote as invalidated
			if (isThumbnailCached()) {
				setThumbnailCached(false, true);
			}
			
			// the remote & cached table have been invalidated, so mark the remote as invalidated
			if (isPreviewCached()) {
				setPreviewCached(false, true);
			}
			// Saved while holding the lock. The dirty flags set above make the cleared columns get
			// written.
			save();
		} finally {
			lock.release();
		}
		
		// delete the thumbnails derived from this file
		List<Thumbnail> thumbs = Thumbnail.getAllForFile(this);
		for (Thumbnail thumb: thumbs) {
			thumb.delete();
		}
	}
		
	// Tracks which existing children were seen during an update, so the rest can be deleted
	private static class UpdateContext {
		/**
		 * Both maps are keyed by server file id, so two children with the same id collapse into
		 * the last one.
		 */
		Map<Long, RemoteFile> existingChildren;
		Map<Long, Boolean> marker;
		
		UpdateContext(List<RemoteFile> children) {
			existingChildren = new HashMap<Long, RemoteFile>(children.size());
			marker =  new HashMap<Long, Boolean>(children.size());
			for (RemoteFile f: children) {
				marker.put(f.getFileId(), false);
				existingChildren.put(f.getFileId(), f);
			}
		}
		
		RemoteFile getFileWithId(long fileId) {
			return existingChildren.get(fileId);
		}
		
		void markFileUpdated(RemoteFile file) {
			marker.put(file.getFileId(), true);
		}
		
		List<RemoteFile> getDeletedChildren() {
			List<RemoteFile> files = new ArrayList<RemoteFile>();
			for (long id : existingChildren.keySet()) {
				// marker shares its keys with existingChildren, so get never returns null here.
				if (!marker.get(id)) {
					files.add(existingChildren.get(id));
				}
			}
			return files;
		}
	}
	
	@Override
	protected void insert() {
		super.insert();
		// A new row broadcasts only when it is cached or a user download, and broadcasting is
		// enabled.
		if (shouldSendUpdateBroadcast && (isFileCached() || isUserDownload()))
			postMetadataUpdateBroadcast(true);
	}
	
	@Override
	protected void update() {
		super.update(); 
		// An update broadcasts only when the file-cache or user-download column was written.
		if (shouldSendUpdateBroadcast && (fileCacheDirty || userDownloadDirty))
			postMetadataUpdateBroadcast(false);
	}
	
	private void postMetadataUpdateBroadcast(boolean isNew) {
		// For other categories, or when no media record exists, action and results stay null and
		// are still passed to sendMetadataUpdate.
		if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
			Log.d(TAG, "Sending update broadcast, isNew=" + isNew + ", fileCacheDirty=" + fileCacheDirty + 
					", userDownloadDirty=" + userDownloadDirty + ", file=" + this);
			String action = null;
			MediaSyncResults results = null;
			
			switch( getCategory() ) {
			case Music:
				SongInfo song = SongInfo.getByFile(this, false);
				if (song != null) {
					action = "com.motorola.motocast.sync.musicSyncResults";
					List<ZumoSong> songs = Arrays.asList(song.asZumoSong());
					results = new MusicSyncResults(serverId, 200, SyncSettings.getMediaSyncTime(FileCategory.Music, serverId), songs);
				}
				break;
			case Photo:
				PhotoInfo photo = PhotoInfo.getByFile(this);
				if (photo != null) {
					action = "com.motorola.motocast.sync.photoSyncResults";
					List<ZumoPhoto> photos = Arrays.asList(photo.asZumoPhoto());
					results = new PhotoSyncResults(serverId, 200, SyncSettings.getMediaSyncTime(FileCategory.Photo, serverId), photos);
				}
				break;
			case Video:
				VideoNode video = VideoNode.getByFile(this);
				if (video != null) {
					action = "com.motorola.motocast.sync.videoSyncResults";
					List<ZumoVideo> videos = Arrays.asList(video.asZumoVideo());
					results = new VideoSyncResults(serverId, 200, SyncSettings.getMediaSyncTime(FileCategory.Video, serverId), videos);
				}
				break;
			}
			
			try {
				MetadataSync.sendMetadataUpdate(action, results);
			} catch (RemoteException e) {
				Log.e(TAG, "Send update exception:", e);
			}
		}
	}
	
	public void postSyncBroadcast() {
		 postSyncBroadcast(false);
	}
	
	public void postSyncBroadcast(boolean serverPush) {
		// Announces a files sync for this file, carrying its file id, its server id and whether
		// the sync came from a server push.
		Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
		
		intent.putExtra( "com.elrador.file.RemoteFile.fileId", getFileId() );
		intent.putExtra("com.elrador.file.RemoteFile.serverId", getServerId());
		intent.putExtra( "com.elrador.droid.sync.PushHandler.serverPush", serverPush );
		ZumoDroid.getInstance().sendBroadcast( intent );

	}
	
	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder(super.toString())
				.append(" name=").append(getFileName())
				.append(" serverID=").append(getServerId())
				.append(" fileID=").append(getFileId())
				.append(" parentID=").append(getParentId())
				.append(" fileCached=").append(isFileCached())
				.append(" userDownload=").append(isUserDownload());
				
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds the 64-bit fileId into an int and then mixes in serverId. These are the same
		// fields equals compares.
		result = prime * result + (int) (fileId ^ (fileId >>> 32));
		result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// DBRow's own equality must hold before the file id and server id are compared.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof RemoteFile))
			return false;
		RemoteFile other = (RemoteFile) obj;
		if (fileId != other.fileId)
			return false;
		if (serverId == null) {
			if (other.serverId != null)
				return false;
		} else if (!serverId.equals(other.serverId))
			return false;
		return true;
	}
	
	private static RemoteFile getByFileIdFromLocal(long fileId) {
		Context context = ZumoDroid.getInstance().getApplicationContext();
		ZumoFile file = LocalFile.getFileById(context, fileId);
		// If LocalFile finds nothing, the result is a blank record rather than null.
		RemoteFile remote = zumoToRemote(file);
		
		return remote;
	}
	
	private List<RemoteFile> getChildrenOfTypeFromLocal(FileCategory type) {
		Context context = ZumoDroid.getInstance().getApplicationContext();
		// Asks LocalFile for this folder's files of the given category ordinal and converts each
		// one.
		List<ZumoFile> files = LocalFile.listWithType(context, fileId, type.ordinal());
		List<RemoteFile> children = new ArrayList<RemoteFile>();
		for (ZumoFile f: files) {
			children.add(zumoToRemote(f));
		}
		
		return children;
	}
	
	private static RemoteFile zumoToRemote(ZumoFile file) {
		RemoteFile remote = new RemoteFile();
		
		if (file != null) {
			remote.setFileId(file.getFileId());
			String id = file.getServerId();
			remote.setServerId(id == null ? "" : id );
			remote.setParentFileId(file.getParentFileId());
			String name = file.getFileName();
			remote.setFileName( StringUtils.isEmpty(name) ? "no name" : name);
			String type = file.getType();
			remote.setType(StringUtils.isEmpty(type) ? "folder" : type);
			remote.setCategory(file.getCategory());
			remote.setLastModified(file.getLastModified());
			remote.setFileSize( file.getFileSize() );
			remote.setPreviewType( file.getPreviewType() );
			remote.setPreviewUrl(file.getPreviewURL());
			// Cache flags are set with setDirty false, so saving this converted record would not
			// write them.
			remote.setFileCached(file.isFileCached(), false);
			remote.setPreviewCached(file.isPreviewCached(), false);
			remote.setThumbnailCached(file.isThumbnailCached(), false);
			remote.setUserDownload(file.isUserDownload(), false);
			String digest = file.getDigest();
			remote.setDigest(StringUtils.isEmpty(digest) ? "" : digest);
		}
		return remote;
	}
}
