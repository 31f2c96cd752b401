/*
 * Keeps per-server sync progress in the shared preference store: a last-synced time and an offset
 * for each media and collection category, plus per-server item counts. Time and offset keys are a
 * fixed prefix plus the server id, with a fixed default suffix used when the id is null or empty.
 * clearSyncSettings deletes keys by prefix for the chosen categories, so it reaches every server
 * id ever stored. The key helpers throw UnsupportedOperationException for categories they do not
 * cover.
 */
package com.elrador.configuration;

import com.elrador.constants.FileCategory;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SyncSettings extends Settings {
	/**
	 * Clears all the sync preferences.  USE WITH CAUTION, this will basically put
	 * the local sync state in a blank state where even songs that have been purged
	 * from the remote server will come back. 
	 */
	public static void clearSyncSettings() {
		// Passing every FileCategory for both sets removes every time and offset key that the
		// method matches, for all servers.
		clearSyncSettings(EnumSet.allOf(FileCategory.class), EnumSet.allOf(FileCategory.class));
	}
	
    public static void clearSyncSettings(Set<FileCategory> synchronizedMediaCategories, Set<FileCategory> synchronizedCollectionCategories) {
		// Requires prefs to be initialized. Removals go through the editor rather than through
		// this key set.
		for (String key : prefs.keys()) { 
			// A null set skips the media keys entirely and leaves them in place.
			if (synchronizedMediaCategories != null) {
				if (synchronizedMediaCategories.contains(FileCategory.Music)) {
					// Prefix matching clears the entries of all server ids at once, e.g. both
					// sync.musicLastSynced.a and sync.musicLastSynced.b.
					if (StringUtils.startsWith(key, "sync.musicLastSynced.")) {
						prefs.remove(key);
					} else if (StringUtils.startsWith(key, "sync.musicOffset.")) {
						prefs.remove(key);
					}
				} 	
				if (synchronizedMediaCategories.contains(FileCategory.Photo)) {
					if (StringUtils.startsWith(key, "sync.photoLastSynced.")) {
						prefs.remove(key);
					} else if (StringUtils.startsWith(key, "sync.photoOffset.")) {
						prefs.remove(key);
					}
				} 	
				if (synchronizedMediaCategories.contains(FileCategory.Video)) {
					if (StringUtils.startsWith(key, "sync.videoLastSynced.")) {
						prefs.remove(key);
					} else if (StringUtils.startsWith(key, "sync.videoOffset.")) {
						prefs.remove(key);
					}
				}
			}
			// For collections, Music maps to playlist keys and Photo to photo album keys; there
			// are no Video collection keys to clear.
			if (synchronizedCollectionCategories != null) {
				if (synchronizedCollectionCategories.contains(FileCategory.Music)) {
					if (StringUtils.startsWith(key, "sync.playlistLastSynced.")) {
						prefs.remove(key);
					} else if (StringUtils.startsWith(key, "sync.playlistOffset.")) {
						prefs.remove(key);
					}
				} 	
				if (synchronizedCollectionCategories.contains(FileCategory.Photo)) {
					if (StringUtils.startsWith(key, "sync.photoAlbumLastSynced.")) {
						prefs.remove(key);
					} else if (StringUtils.startsWith(key, "sync.photoAlbumOffset.")) {
						prefs.remove(key);
					}
				}
			}
		}
	}
	

	private static String mediaSyncTimeKey(FileCategory cat, String serverId) {
		switch (cat) {
		case Music:		
			// StringUtils.isEmpty treats null and the empty string alike, so both select the
			// default-suffix key; serverId "s1" gives sync.musicLastSynced.s1.
			return StringUtils.isEmpty(serverId) ? "sync.musicLastSynced.ZumoDrive" :
				"sync.musicLastSynced." + serverId;
		case Photo:		
			return StringUtils.isEmpty(serverId) ? "sync.photoLastSynced.ZumoDrive" :
				"sync.photoLastSynced." + serverId;
		case Video:		
			return StringUtils.isEmpty(serverId) ? "sync.videoLastSynced.ZumoDrive" :
				"sync.videoLastSynced." + serverId;
		default:
			// Any category other than Music, Photo and Video reaches this branch and throws, so
			// callers must pass only those three.
			throw new UnsupportedOperationException("Syncing Media of FileCategory " + cat + " is not supported");
		}
	}	
	private static String mediaSyncOffsetKey(FileCategory cat, String serverId) {
		switch (cat) {
		case Music:		
			return StringUtils.isEmpty(serverId) ? "sync.musicOffset.ZumoDrive" :
				"sync.musicOffset." + serverId;
		case Photo:		
			return StringUtils.isEmpty(serverId) ? "sync.photoOffset.ZumoDrive" :
				"sync.photoOffset." + serverId;
		case Video:		
			return StringUtils.isEmpty(serverId) ? "sync.videoOffset.ZumoDrive" :
				"sync.videoOffset." + serverId;
		default:
			throw new UnsupportedOperationException("Syncing Media of FileCategory " + cat + " is not supported");
		}
	}
	
	private static String collectionSyncTimeKey(FileCategory cat, String serverId) {
		switch (cat) {
		case Music:		
			return StringUtils.isEmpty(serverId) ? "sync.playlistLastSynced.ZumoDrive" :
				"sync.playlistLastSynced." + serverId;
		case Photo:		
			return StringUtils.isEmpty(serverId) ? "sync.photoAlbumLastSynced.ZumoDrive" :
				"sync.photoAlbumLastSynced." + serverId;
		default:
			// Only Music and Photo have collection keys; Video and any other category throw here.
			throw new UnsupportedOperationException("Syncing Collections of FileCategory " + cat + " is not supported");
		}
	}	
	private static String collectionSyncOffsetKey(FileCategory cat, String serverId) {
		switch (cat) {
		case Music:		
			return StringUtils.isEmpty(serverId) ? "sync.playlistOffset.ZumoDrive" :
				"sync.playlistOffset." + serverId;
		case Photo:		
			return StringUtils.isEmpty(serverId) ? "sync.photoAlbumOffset.ZumoDrive" :
				"sync.photoAlbumOffset." + serverId;
		default:
			throw new UnsupportedOperationException("Syncing Collections of FileCategory " + cat + " is not supported");
		}
	}
	
	/*
	 * Prefs for sync times and offsets
	 */
	public static void setMediaSyncTime(FileCategory category, String serverId, long time) {
		// When prefs is null the write is skipped silently.
		if (prefs != null)
			prefs.putLong(mediaSyncTimeKey(category, serverId), time);
	}
	
	public static long getMediaSyncTime(FileCategory category, String serverId) {
		// Returns -1 when prefs is not initialized but 0 when the key was never stored, so callers
		// can tell the two cases apart.
		return prefs == null ? -1 : prefs.getLong(mediaSyncTimeKey(category, serverId), 0);
	}
	
	public static void setMediaSyncOffset(FileCategory category, String serverId, long offset) {
		if (prefs != null)
			prefs.putLong(mediaSyncOffsetKey(category, serverId), offset);
	}
	
	public static long getMediaSyncOffset(FileCategory category, String serverId) {
		return prefs == null ? -1 : prefs.getLong(mediaSyncOffsetKey(category, serverId), 0);
	}
	
	
	public static void setCollectionSyncTime(FileCategory category, String serverId, long time) {
		if (prefs != null)
			prefs.putLong(collectionSyncTimeKey(category, serverId), time);
	}
	
	public static long getCollectionSyncTime(FileCategory category, String serverId) {
		return prefs == null ? -1 : prefs.getLong(collectionSyncTimeKey(category, serverId), 0);
	}
	
	public static void setCollectionSyncOffset(FileCategory category, String serverId, long offset) {
		if (prefs != null)
			prefs.putLong(collectionSyncOffsetKey(category, serverId), offset);
	}
	
	public static long getCollectionSyncOffset(FileCategory category, String serverId) {
		return prefs == null ? -1 : prefs.getLong(collectionSyncOffsetKey(category, serverId), 0);
	}
	
	/*
	 * Prefs for sync metadata counts 
	 */
	public static long getSongSyncCount(String serverId) {
		// Counts exist only per server: a null id throws, whereas the time and offset keys fall
		// back to a default suffix.
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		// prefs is used without a null check, so Settings.init must have run; a missing count
		// reads as 0.
		return prefs.getLong("sync.numSongs." + serverId, 0);
	}
	public static void setSongSyncCount(String serverId, long value) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		prefs.putLong("sync.numSongs." + serverId, value);
	}
	
	public static long getPhotoSyncCount(String serverId) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		return prefs.getLong("sync.numPhotos." + serverId, 0);
	}
	public static void setPhotoSyncCount(String serverId, long value) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		prefs.putLong("sync.numPhotos." + serverId, value);
	}

	public static long getVideoSyncCount(String serverId) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		return prefs.getLong("sync.numVideos." + serverId, 0);
	}
	public static void setVideoSyncCount(String serverId, long value) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		prefs.putLong("sync.numVideos." + serverId, value);
	}
	
	public static long getPlaylistSyncCount(String serverId) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		return prefs.getLong("sync.numPlaylists." + serverId, 0);
	}
	public static void setPlaylistSyncCount(String serverId, long value) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		prefs.putLong("sync.numPlaylists." + serverId, value);
	}

	public static long getAlbumSyncCount(String serverId) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		return prefs.getLong("sync.numAlbums." + serverId, 0);
	}
	public static void setAlbumSyncCount(String serverId, long value) {
		if (serverId == null)
			throw new UnsupportedOperationException("Metadata counts for ZumoDrive is not supported.");
		prefs.putLong("sync.numAlbums." + serverId, value);
	}	
}
