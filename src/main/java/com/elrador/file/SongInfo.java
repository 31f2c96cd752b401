package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.MusicSort;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.utils.ViewFilterHelper;
import com.elrador.file.cache.Thumbnail;
import com.elrador.utils.TypeUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SongInfo extends DBRow implements ZumoSongBase {
    @SuppressWarnings("unused")
    private static final String TAG = SongInfo.class.getSimpleName();

	private long fileId;
	private String serverId;

	private long mediaId;

	private boolean hasAlbumArt;
	private long lastModified;
	private boolean drmProtected;
	private String genre;
	private String albumArtist;
	private String album;
	private String artist;
	private String title;
	private int track;
	private int disk;
	private int length;
	private String fileName;
	private long fileSize;
	private String checksum;
	private int year;

	private String amgId;

	private boolean fileCached;
	private boolean userDownload;
	
	/**
	 * Get songs by file.
	 * @param file
	 * @return
	 */
	public static SongInfo getByFile(ZumoIdentifiable file) {
	    // A null file gives null instead of a lookup.
	    return file == null ? null : getByFileId(file.getFileId(), file.getServerId());
	}
	
	public static SongInfo getByFileId(final long fileId, final String serverId) {
	    final Database db = Database.getInstance();
		SongInfo rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
		    // Without a database, this returns a fresh unsaved instance rather than null.
		    rslt = new SongInfo();
		} else {
	        // Null server ids are looked up as the empty string, matching how updateFromServer
	        // stores them.
	        final String s = serverId == null ? "" : serverId;
	        rslt = db.getRecord(SongInfo.class, SQL.SONG_GET_BY_FILE_ID, fileId, s);
		}
		return rslt;
	}
	
	/**
	 * Get the songs for the given file ids, in the order of the ids.
	 * @param serverId
	 * @param ids
	 * @return a list of songs
	 */
	public static List<SongInfo> getSongsByFileIds(final String serverId, final List<Long> ids) {
	    final List<SongInfo> rslt;
	    // Null ids give an immutable empty list.
	    if(ids == null) {
	        rslt = Collections.emptyList();
	    } else {
            final Map<Long, SongInfo> map = getSongsByFileIds(serverId, TypeUtils.joinStrings(ids));
            rslt = new ArrayList<SongInfo>(map.size());
            // Ids with no matching song are skipped, and repeated ids yield the same song
            // repeated.
            for(final long id : ids) {
                final SongInfo entry = map.get(id);
                if(entry != null) {
                    rslt.add(entry);
                }
            }
	    }
	    return rslt;
	}
	
	/**
	 * Get the songs for the given file ids, in the order of the ids.
	 * @param serverId
	 * @param ids
	 * @return a list of songs
	 */
	public static List<SongInfo> getSongsByFileIds(final String serverId, final long[] ids) {
	    final Map<Long, SongInfo> map = getSongsByFileIds(serverId, TypeUtils.joinStrings(ids));
	    final List<SongInfo> rslt = new ArrayList<SongInfo>(map.size());
	    for(final long id : ids) {
	        final SongInfo entry = map.get(id);
	        if(entry != null) {
	            rslt.add(entry);
	        }
	    }
	    return rslt;
	}
	
	/**
	 * Get songs.
	 * @param fileIds
	 * @return a map of songs
	 */
	private static Map<Long, SongInfo> getSongsByFileIds(final String serverId, final String fileIds) {
	    final String s = serverId == null ? "" : serverId;
	    final Database db = Database.getInstance();
	    final Map<Long, SongInfo> map;
	    if(db == null) {
	        Log.w(TAG, "Cannot invoke getSongs() for non-existent database.");
	        map = Collections.emptyMap();
	    } else {
	        // The loop assumes rows with the same checksum arrive next to each other, so each
	        // group of equal checksums is resolved to one song before the next group starts. Lower
	        // preference ordinals win, and a cached copy is ranked just ahead of BEST so it beats
	        // every server. Only file ids from the requested server are collected, but each one
	        // maps to the song chosen for its group, which may live on another server. For
	        // example, id 5 on server A (preference 2) with the same checksum on server B
	        // (preference 1) maps 5 to B's song.
	        final List<SongInfo> list = db.getList(SongInfo.class, String.format(SQL.SONG_GET_BY_FILE_IDS.getQuery(), fileIds), s);
	        
	        final Map<String, Integer> preferences = ZumoManager.getInstance().getServerPreferences();
            // Create a map of fileid to song object of the preferred file
            map = new HashMap<Long, SongInfo>(list.size());
            // The song that was chosen preferentially
            SongInfo target = null;
            // WORST is only a starting value; it is always replaced when the first row opens a
            // group.
            int targetPreference = ConnectionType.WORST.ordinal();
            final List<Long> ids = new LinkedList<Long>();
            for(final SongInfo temp : list) {
                int preference;
                if(target != null && StringUtils.equals(target.getChecksum(), temp.getChecksum())) {
                    if(!StringUtils.equals(target.getServerId(), temp.getServerId())) {
                        preference = preferences.get(temp.getServerId());
                        // This song is cached so treat it as the most preferable, to include it in results, regardless of server
                        if(temp.isFileCached()) {
                            preference = ConnectionType.BEST.ordinal() - 1;
                        }
                        // If the current one is more preferred than the one in hand, then use it instead
                        if(preference < targetPreference) {
                            target = temp;
                        } else {
                            // Carry the winner's preference forward, because the assignment after
                            // this branch would otherwise store the loser's value.
                            preference = targetPreference;
                        }
                    } else {
                        // A second row from the same server keeps the first row as the target.
                        preference = targetPreference;
                    }
                } else {
                    preference = preferences.get(temp.getServerId());
                    // This song is cached so treat it as the most preferable, to include it in results, regardless of server
                    if(temp.isFileCached()) {
                        preference = ConnectionType.BEST.ordinal() - 1;
                    }
                    // A new checksum: send the ids to the map and reset the list
                    if(target != null) {
                        for(final Long id : ids) {
                            map.put(id, target);
                        }
                    }
                    ids.clear();
                    target = temp;
                }
                // This compares against the empty-string substitute, as stored, so only ids of the
                // requested server become map keys.
                if(StringUtils.equals(s, temp.serverId)) {
                    ids.add(temp.getFileId());
                }
                targetPreference = preference;
            }
            // Flush the last group, which no later checksum change will close.
            if(target != null) {
                for(final Long id : ids) {
                    map.put(id, target);
                }
            }
	    }
	    return map;
	}
	
	/**
	 * Get by file or create a new entry
	 * @param file
	 * @return
	 */
	public static SongInfo getByFile(RemoteFile file) {
	    return getByFile(file, true);
	}
	
	/**
	 * Get by file or create a new unsaved entry
	 * @param file
	 * @param create
	 * @return
	 */
	public static SongInfo getByFile(RemoteFile file, boolean create) {
	    SongInfo rslt = getByFileId(file.getFileId(), file.getServerId());
	    // The created song is not saved. The title defaults to the file name, and artist and album
	    // default to empty strings.
	    if(create && rslt == null) {
            rslt = new SongInfo();
            rslt.setFileName(file.getFileName());
            rslt.setFileSize(file.getFileSize());
            rslt.setTitle(file.getFileName());
            rslt.setArtist("");
            rslt.setAlbum("");
            rslt.setFileId(file.getFileId());
            rslt.setServerId(file.getServerId());
	    }
	    return rslt;
	}
	
	/**
	 * Get the total number of artists for the filter criteria.
	 * @param viewFilter
	 * @return
	 */
    public static long getTotalArtists(final ViewFilter viewFilter) {
        final Database db = Database.getInstance();
        final long rslt;
        if(db == null) {
            Log.w(TAG, "Cannot invoke getTotalArtists() for non-existent database.");
            rslt = 0;
        } else {
            final QueryHolder holder = new QueryHolder();
            final String query = String.format(SQL.SONG_GET_TOTAL_ARTISTS.getQuery(), holder.cond);
            rslt = db.getRecord(Long.class, query, holder.paramsAsArray());
        }
        return rslt;
    }

	/**
	 * Get a list of artists.
	 * @param viewFilter
	 * @param count - The number of records to return.
	 * @param from - The index offset for the first item to return.
	 * @return
	 */
	public static List<ArtistInfo> getArtistInfos(final ViewFilter viewFilter, final int count, final int from) {
		final Database db = Database.getInstance();
		final List<ArtistInfo> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getArtists() for non-existent database.");
		    rslt = new ArrayList<ArtistInfo>();
		} else {
		    final QueryHolder holder = new QueryHolder();
		    // count and from are appended after any condition parameters, so they fill the last
		    // placeholders of the query.
		    holder.params.add(count);
		    holder.params.add(from);
		    final String query = String.format(SQL.SONG_GET_ARTIST_INFOS.getQuery(), holder.cond);
		    // Filter down to one artist instance per name (choose the most preferred connection)
		    final List<ArtistInfo> songs = ARTIST_FILTER.filter(db.getList(ArtistInfo.class, query, holder.paramsAsArray()));
		    // Create a map by sort name
		    final Map<String, ArtistInfo> artistMap = new HashMap<String, ArtistInfo>();
		    for(final ArtistInfo info : songs) {
		        // Keyed by the same sort value ARTIST_FILTER groups on, so each key holds exactly
		        // one filtered artist.
		        artistMap.put(getSortValue(info.getArtist()), info);
		    }
		    // Get a list of all the sort names for the retrieved songs
		    final List<String> artistNames = new ArrayList<String>(artistMap.size());
		    for(final String artist : artistMap.keySet()) {
		        // Artist names are placed into the SQL text as quoted literals rather than bound,
		        // so single quotes are doubled. For example, O'Neil becomes 'O''NEIL'.
		        artistNames.add(String.format("'%s'", artist.replace("'", "''")));
		    }
		    // Pull back the counts for the sort names
		    final String countQuery = String.format(SQL.SONG_GET_ARTIST_INFO_WITH_COUNTS.getQuery(), StringUtils.join(artistNames, ","));
		    // Add the counts to the song info objects
		    for(final ArtistInfo countInfo : db.getList(ArtistInfo.class, countQuery)) {
		        final ArtistInfo artist = artistMap.get(getSortValue(countInfo.getArtist()));
		        if(artist == null) {
		            // Should never happen
		            Log.e(TAG, "Could not find artist entry to inject counts: " + countInfo);
		        }
		        artist.songCount = countInfo.getSongCount();
		        artist.albumCount = countInfo.getAlbumCount();
		    }
		    rslt = songs;
		}
		return rslt;
	}
	
	/**
	 * Get a list of unique artist title indexes.
	 * @param viewFilter
	 * @return
	 */
	public static List<IndexCount> getArtistCountsByTitleIndex(final ViewFilter viewFilter) {
		final Database db = Database.getInstance();
		final List<IndexCount> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getArtistCountsByTitleIndex() for non-existent database.");
		    rslt = null;
		} else {
		    final QueryHolder holder = new QueryHolder();
		    final String query = String.format(SQL.SONG_GET_ARTIST_COUNTS_BY_INDEX.getQuery(), holder.cond);
		    rslt = IndexUtils.getIndexCounts(db, query, holder.paramsAsArray());
		}
		return rslt;
	}

	/**
	 * Get the total album count, optionally filter by the specified artist.
	 * @param artist
	 * @param viewFilter
	 * @return
	 */
    public static long getTotalAlbums(final String artist, final ViewFilter viewFilter) {
        final Database db = Database.getInstance();
        final long rslt;
        if(db == null) {
            Log.w(TAG, "Cannot invoke getTotalAlbums() for non-existent database.");
            rslt = 0;
        } else {
            final QueryHolder holder = new QueryHolder();
            if(artist != null) {
                // Compared against stringForSortColumn output, so "The Beatles" and "beatles"
                // select the same rows.
                holder.cond += " AND sort_artist=? ";
                holder.params.add(stringForSortColumn(artist));
            }
            final String query = String.format(SQL.SONG_GET_TOTAL_ALBUMS.getQuery(), holder.cond);
            rslt = db.getRecord(Long.class, query, holder.paramsAsArray());
        }
        return rslt;
    }

	/**
	 * Get albums
	 * @param artist
	 * @param viewFilter
	 * @param count - The number of records to return.
	 * @param from - The index offset for the first item to return.
	 * @return
	 */
	public static List<SongInfo> getAlbumInfos(final String artist, final ViewFilter viewFilter, final int count, final int from) {
		final Database db = Database.getInstance();
		final List<SongInfo> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getAlbums() for non-existent database.");
		    rslt = new ArrayList<SongInfo>();
		} else {
			final QueryHolder holder = new QueryHolder();
            if(artist != null) {
                holder.cond += " AND sort_artist=? ";
                holder.params.add(stringForSortColumn(artist));
            }
            holder.params.add(count);
            holder.params.add(from);
			final String query = String.format(SQL.SONG_GET_ALBUM_INFOS.getQuery(), holder.cond);
			// Filter down to one album instance per name (choose the most preferred connection)
			rslt = ALBUM_FILTER.filter(db.getList(SongInfo.class, query, holder.paramsAsArray()));
		}
		return rslt;
	}

	/**
	 * Get a list of unique album title indexes.
	 * @param artist
	 * @param viewFilter
	 * @return
	 */
	public static List<IndexCount> getAlbumCountsByTitleIndex(final String artist, final ViewFilter viewFilter) {
		final Database db = Database.getInstance();
		final List<IndexCount> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getAlbumCountsByTitleIndex() for non-existent database.");
		    rslt = null;
		} else {
			final QueryHolder holder = new QueryHolder();
			if(artist != null) {
				holder.cond += " AND sort_artist=? ";
				holder.params.add(stringForSortColumn(artist));
			}
			final String query = String.format(SQL.SONG_GET_ALBUM_COUNTS_BY_INDEX.getQuery(), holder.cond);
			rslt = IndexUtils.getIndexCounts(db, query, holder.paramsAsArray());
		}
		return rslt;
	}

	/**
	 * Get the total number of genres for the filter criteria.
	 * @param viewFilter
	 * @return
	 */
    public static long getTotalGenres(final ViewFilter viewFilter) {
        final Database db = Database.getInstance();
        final long rslt;
        if(db == null) {
            Log.w(TAG, "Cannot invoke getTotalGenres() for non-existent database.");
            rslt = 0;
        } else {
            final QueryHolder holder = new QueryHolder();
            final String query = String.format(SQL.SONG_GET_TOTAL_GENRES.getQuery(), holder.cond);
            rslt = db.getRecord(Long.class, query, holder.paramsAsArray());
        }
        return rslt;
    }

	/**
	 * Get genres
	 * @param viewFilter
	 * @param count - The number of records to return.
	 * @param from - The index offset for the first item to return.
	 * @return
	 */
	public static List<SongInfo> getGenres(final ViewFilter viewFilter, final int count, final int from) {
		final Database db = Database.getInstance();
		final List<SongInfo> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getGenres() for non-existent database.");
		    rslt = new ArrayList<SongInfo>();
		} else {
			final QueryHolder holder = new QueryHolder();
            holder.params.add(count);
            holder.params.add(from);
			final String query = String.format(SQL.SONG_GET_ALL_GENRES.getQuery(), holder.cond);
			// Filter down to one genre instance per name (choose the most preferred connection)
			rslt = GENRE_FILTER.filter(db.getList(SongInfo.class, query, holder.paramsAsArray()));
		}
		return rslt;
	}

	/**
	 * Get a list of unique genre title indexes.
	 * @param viewFilter
	 * @return a sorted list
	 */
	public static List<IndexCount> getGenreCountsByTitleIndex(final ViewFilter viewFilter) {
		final Database db = Database.getInstance();
		final List<IndexCount> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getGenreCountsByTitleIndex() for non-existent database.");
		    rslt = null;
		} else {
			final QueryHolder holder = new QueryHolder();
			final String query = String.format(SQL.SONG_GET_GENRE_COUNTS_BY_INDEX.getQuery(), holder.cond);
			rslt = IndexUtils.getIndexCounts(db, query, holder.paramsAsArray());
		}
		return rslt;
	}


	/**
	 * Get a list of songs.
	 * @param artist
	 * @param album
	 * @param count - The number of records to return.
	 * @param from - The index offset for the first item to return.
	 * @return
	 */
	public static List<SongInfo> getSongs(final String artist, final String album, final int count, final int from) {
		return getSongs(artist, album, null, ViewFilter.getUnfilteredViewFilter(), count, from, MusicSort.NATURAL);
	}

	/**
	 * Get a list of songs.
	 * @param artist - The artist filter or <code>null</code>.
	 * @param album - The album filter or <code>null</code>.
	 * @param genre - The genre filter or <code>null</code>.
	 * @param viewFilter - The view filter
	 * @param count - The number of records to return.
	 * @param from - The index offset for the first item to return.
	 * @param musicSort - The sort order/grouping to use.
	 * @return
	 */
	public static List<SongInfo> getSongs(final String artist, final String album, final String genre, final ViewFilter viewFilter,
										  final int count, final int from, final MusicSort musicSort) {
		final Database db = Database.getInstance();
		final List<SongInfo> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getSongs() for non-existent database.");
		    rslt = new ArrayList<SongInfo>();
		} else {
			final QueryHolder holder = new QueryHolder();
			if(artist != null) {
				holder.cond += " AND sort_artist=? ";
				holder.params.add(stringForSortColumn(artist));
			}
			if(album != null) {
				holder.cond += " AND sort_album=? ";
				holder.params.add(stringForSortColumn(album));
			}
			if(genre != null) {
			    holder.cond += " AND sort_genre=? ";
			    holder.params.add(stringForSortColumn(genre));
			}		
            holder.params.add(count);
            holder.params.add(from);
            
            MusicSort sort = musicSort;
            if(sort == null) {
            	// Default to natural sort.
                sort = MusicSort.NATURAL;
            }
            // An album view keeps disk and track order instead of plain checksum order.
            if(sort == MusicSort.NATURAL && album != null) {
            	// When filtering by album with the natural sort, use the album sort order instead
            	sort = MusicSort.ALBUM;
            }
            String orderClause = " ORDER BY ";
            // ARTIST falls through into ALBUM. NATURAL and any other sort add nothing here,
            // leaving checksum as the only key.
            switch(sort) {
            case ARTIST: {
                orderClause += "sort_artist, ";
            }
            // Artist order falls through to also sort by album
            case ALBUM: {
                orderClause += "sort_album, disk, track, ";
            }
            }
            // This clause is required by the filter later on so that the highest ranked connection
            // is returned from the duplicate file checker
            orderClause += "checksum ";
			// The query text takes the order clause twice, after the condition.
			final String query = String.format(SQL.SONG_GET_FILTERED_SONGS.getQuery(), holder.cond, orderClause, orderClause);
			// Filter down to one song instance per checksum (choose the most preferred connection)
			rslt = TITLE_FILTER.filter(db.getList(SongInfo.class, query, holder.paramsAsArray()));
		}
		return rslt;
	}

	/**
	 * Get songs for a folder
	 * @param folder
	 * @return
	 */
    public static List<SongInfo> getSongsForFolder(final RemoteFile folder) {
        final List<RemoteFile> songs = folder.getChildrenOfType(FileCategory.Music);
        final List<SongInfo> rslt = new ArrayList<SongInfo>(songs.size());
        for(final RemoteFile file : songs) {
            rslt.add(SongInfo.getByFile(file));
        }
        return rslt;
    }
	
	/**
	 * Get a list of unique song title indexes.
	 * @param artist
	 * @param album
	 * @param genre
	 * @param viewFilter
	 * @return
	 */
	public static List<IndexCount> getSongCountsByTitleIndex(final String artist, final String album, final String genre, final ViewFilter viewFilter) {
		final Database db = Database.getInstance();
		final List<IndexCount> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getSongCountsByTitleIndex() for non-existent database.");
		    rslt = null;
		} else {
			final QueryHolder holder = new QueryHolder();
			if(artist != null) {
				holder.cond += " AND sort_artist=? ";
				holder.params.add(stringForSortColumn(artist));
			}
			if(album != null) {
				holder.cond += " AND sort_album=? ";
				holder.params.add(stringForSortColumn(album));
			}
			if(genre != null) {
                holder.cond += " AND sort_genre=? ";
                holder.params.add(stringForSortColumn(genre));
            }
			final String query = String.format(SQL.SONG_GET_SONG_COUNTS_BY_INDEX.getQuery(), holder.cond);
			rslt = IndexUtils.getIndexCounts(db, query, holder.paramsAsArray());
		}
		return rslt;
	}
	
	/**
	 * Get the download state of the songs matching the specified criteria
	 * @param artist
	 * @param album
	 * @param genre
	 * @return
	 */
	public static DownloadState getSongsDownloadState(final String artist, final String album, final String genre) {
	    final Database db = Database.getInstance();
	    final DownloadState rslt;
	    if(db == null) {
            Log.w(TAG, "Cannot invoke getSongsDownloadState for non-existent database.");
	        rslt = DownloadState.NONE;
	    } else {
            String cond = "";
            final List<String> params = new ArrayList<String>();
            if(artist != null) {
                cond += " AND sort_artist=? ";
                params.add(stringForSortColumn(artist));
            }
            if(album != null) {
                cond += " AND sort_album=? ";
                params.add(stringForSortColumn(album));
            }
            if(genre != null) {
                cond += " AND sort_genre=? ";
                params.add(stringForSortColumn(genre));
            }
            // The query uses the condition twice, so the parameter list is doubled to fill both
            // sets of placeholders.
            final String query = String.format(SQL.SONGS_GET_DOWNLOAD_STATE.getQuery(), cond, cond);
            final List<Object> p2 = new ArrayList<Object>(params);
            p2.addAll(params);
            final List<Long> list = db.getList(Long.class, query, p2.toArray());
            // A zero second value yields ALL; otherwise a positive first value yields PARTIAL, and
            // anything else yields NONE.
            rslt = list.get(1) == 0
                            ? DownloadState.ALL
                            : list.get(0) > 0 
                                            ? DownloadState.PARTIAL
                                            : DownloadState.NONE;
	    }
	    return rslt;
	}
	
    /**
     * Get the total number of songs for the filter criteria.
     * @return
     */
    public static long getTotalSongs() {
        return getTotalSongs(ViewFilter.getUnfilteredViewFilter());
    }

    /**
     * Get the total number of songs for the filter criteria.
     * @param viewFilter
     * @return
     */
    public static long getTotalSongs(final ViewFilter viewFilter) {
    	return getTotalSongs(null, null, null, viewFilter);
    }

	/**
	 * Get the total number of songs for the filter criteria.
	 * @param artist - The artist filter or <code>null</code>.
	 * @param album - The album filter or <code>null</code>.
	 * @param viewFilter
	 * @return
	 */
	public static long getTotalSongs(final String artist, final String album, final ViewFilter viewFilter) {
		return getTotalSongs(artist, album, null, viewFilter);
	}

	/**
	 * Get the total number of songs for the filter criteria.
	 * @param artist - The artist filter or <code>null</code>.
	 * @param album - The album filter or <code>null</code>.
	 * @param genre - The genre filter or <code>null</code>.
	 * @param viewFilter
	 * @return
	 */
	public static long getTotalSongs(final String artist, final String album, final String genre, final ViewFilter viewFilter) {
        final Database db = Database.getInstance();
        final long rslt;
        if(db == null) {
            Log.w(TAG, "Cannot invoke getTotalSongs() for non-existent database.");
            // Returns -1 when no database exists, which callers can tell apart from an empty
            // result of zero.
            rslt = -1;
        } else {
            final QueryHolder holder = new QueryHolder();
            if(artist != null) {
                holder.cond += " AND sort_artist=? ";
                holder.params.add(stringForSortColumn(artist));
            }
            if(album != null) {
                holder.cond += " AND sort_album=? ";
                holder.params.add(stringForSortColumn(album));
            }
            if(genre != null) {
                holder.cond += " AND sort_genre=? ";
                holder.params.add(stringForSortColumn(genre));
            }
            final String query = String.format(SQL.SONG_GET_TOTAL_SONGS.getQuery(), holder.cond);
            rslt = db.getRecord(Long.class, query, holder.paramsAsArray());
        }
        return rslt;
    }

	/**
	 * Get the total number of songs for a server.
	 * @param serverId The ID of the server
	 * @return
	 */
    public static long getTotalSongsForServer(final String serverId) {
        final Database db = Database.getInstance();
        final long rslt;
        if(db == null) {
            Log.w(TAG, "Cannot invoke getTotalSongs() for non-existent database.");
            rslt = -1;
        } else {
            final QueryHolder holder = new QueryHolder();
            holder.cond += " AND server_id = ? ";
            holder.params.add(serverId);
            final String query = String.format(SQL.SONG_GET_TOTAL_SONGS.getQuery(), holder.cond);
            rslt = db.getRecord(Long.class, query, holder.paramsAsArray());
        }
        return rslt;
    }


	/**
	 * Get the total duration for the filter criteria.
	 * @param viewFilter
	 * @return
	 */
    public static long getTotalDuration(final ViewFilter viewFilter) {
        final Database db = Database.getInstance();
        final long rslt;
        if(db == null) {
            Log.w(TAG, "Cannot invoke getTotalDuration() for non-existent database.");
            rslt = -1;
        } else {
            final QueryHolder holder = new QueryHolder();
            final String query = String.format(SQL.SONG_GET_TOTAL_DURATION.getQuery(), holder.cond);
            rslt = db.getRecord(Long.class, query, holder.paramsAsArray());
        }
        return rslt;
    }

	
	/**
	 * Get a list of random artists.
	 * @param count
	 * @param viewFilter
	 * @return
	 */
	public static List<SongInfo> getRandomArtists(final int count, final ViewFilter viewFilter) {
		final Database db = Database.getInstance();
		final List<SongInfo> rslt;
		if(db == null) {
		    Log.w(TAG, "Cannot invoke getRandomArtists() for non-existent database.");
		    rslt = null;
		} else {
		    final ViewFilterHelper viewFilterHelper = new ViewFilterHelper(viewFilter);
		    // The view filter condition is inserted as text; count is the only bound parameter.
		    final String query = String.format(SQL.SONG_GET_RANDOM_ROWS.getQuery(),
		    		"WHERE " + viewFilterHelper.getRemoteFilterCondition());
			// Filter down to one artist instance per name (choose the most preferred connection)
			rslt = ARTIST_FILTER.filter(db.getList(SongInfo.class, query, count));
		}
		return rslt;
	}

	/**
	 * Given an artist and album, return all of the artwork on all
	 * connections. These can be local or remote.
	 */
	 public static List<SongInfo> getAlbumArtworkSources(final String artist, final String album) {
		 final Database db = Database.getInstance();
		 final List<SongInfo> rslt;
		 if(db == null) {
			 Log.w(TAG, "Cannot invoke getAlbumArtworkSources() for non-existent database.");
			 rslt = null;
		 } else {
			 final QueryHolder holder = new QueryHolder();
			 if(artist != null) {
				 holder.cond += " AND sort_artist=? ";
				 holder.params.add(stringForSortColumn(artist));
			 }
	         if(album != null) {
	        	 holder.cond += " AND sort_album=? ";
	        	 holder.params.add(stringForSortColumn(album));
	         }
	         rslt = db.getList(SongInfo.class, String.format(SQL.SONG_GET_ALBUM_ARTWORK_SOURCES.getQuery(), holder.cond), holder.paramsAsArray());
	         // Most preferred connection first; lower ordinals sort earlier.
	         Collections.sort(rslt, new ArtworkConnectionComparator());
		 }
		 return rslt;
	 }

	/**
	 * Take a song from a server and persist it to the local db.
	 * @param data
	 * @param saveNewEntries Also save records that are not yet in the db
	 * @return
	 */
	public static SongInfo updateFromServer(final ZumoSong data, final boolean saveNewEntries) {
		final long fileId = data.getFileId();
		// A null server id is stored as the empty string, matching the lookups in getByFileId.
		final String serverId = data.getServerId() == null ? "" : data.getServerId();
		SongInfo song = SongInfo.getByFileId(fileId, serverId);
		// A deleted song is removed locally, and callers get null back.
		if(data.isDeleted()) {
			if(song != null) {
				song.delete();
			}
			song = null;
		} else {
			if(song == null) {
				song = new SongInfo();
			} else
			if(data.getLastModified() != song.getLastModified()
					|| data.getFileSize() != song.getFileSize()) {
				// Invalidate the cached content of the file and all contents for the file!
				final RemoteFile rf = RemoteFile.getByFileId(fileId, serverId);
				if(rf != null) {
					rf.invalidateAllCachedContent(false);
				} else {
					for(final Thumbnail tn : Thumbnail.getAllForFile(song)) {
						tn.delete();
					}
				}
			}
			song.setFileId(fileId);
			song.setServerId(serverId);
            song.setMediaId(data.getMediaId());
			song.setAlbumArtist(data.getAlbumArtist());
			song.setArtist(data.getArtist());
			song.setAlbum(data.getAlbum());
			song.setTitle(data.getTitle());
			song.setFileName(data.getFileName());
			song.setGenre(data.getGenre());
			song.setDisk(data.getDisk());
			song.setTrack(data.getTrack());
			song.setLength(data.getLength());
			song.setDrmProtected(data.isDrmProtected());
			song.setAmgId(data.getAmgId());
			song.setLastModified(data.getLastModified());
			song.setFileSize(data.getFileSize());
			// The checksum must be computed after album, artist, title and track are set, since it
			// is derived from them.
			song.setChecksum(createChecksum(song));
			// Album art is always flagged as present for server songs.
			song.setHasAlbumArt(true);
			// Existing rows are always updated; new rows are written only when saveNewEntries is
			// set, otherwise an unsaved instance is returned.
			if(!song.isNewRecord() || saveNewEntries) {
				song.save();
			}
		}
		return song;
	}
	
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
  public boolean hasAlbumArt() {
    return hasAlbumArt;
  }
  public void setHasAlbumArt(boolean hasAlbumArt) {
    this.hasAlbumArt = hasAlbumArt;
  }
  public long getLastModified() {
    return lastModified;
  }
  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
  @Override
  public boolean isDrmProtected() {
    return drmProtected;
  }
  public void setDrmProtected(boolean drmProtected) {
    this.drmProtected = drmProtected;
  }
    public String getGenre() {
        return genre;
    }
  public void setGenre(String genre) {
    this.genre = genre;
  }
  public String getAlbumArtist() {
    return this.albumArtist;
  }
  public void setAlbumArtist(String albumArtist) {
    this.albumArtist = albumArtist;
  }
  @Override
  public String getArtist() {
    return this.artist;
  }
  public void setArtist(String artist) {
  	this.artist = artist;
  }
  @Override
  public String getAlbum() {
    return this.album;
  }
  public void setAlbum(String album) {
    this.album = album;
  }
  @Override
  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public int getDisk() {
	return this.disk;
  }
  public void setDisk(int disk) {
	this.disk = disk;
  }
  public int getTrack() {
    return track;
  }
  public void setTrack(int track) {
    this.track = track;
  }
  @Override
  public int getLength() {
    return length;
  }
  public void setLength(int length) {
    this.length = length;
  }
  public int getYear() {
    return year;
  }
  public void setYear(int year) {
    this.year = year;
  }
  public String getFileName() {
    return fileName;
  }
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
  public String getChecksum() {
    return checksum;
  }
  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }
  @Override
  public long getFileSize() {
    return fileSize;
  }
  public void setFileSize(final long size) {
    this.fileSize = size;
  }
  public String getAmgId() {
    return amgId;
  }
  public void setAmgId(String amgId) {
    this.amgId = amgId;
  }
  @Override
  public long getMediaId() {
    return mediaId;
  }
  public void setMediaId(long mediaId) {
    this.mediaId = mediaId;
  }
  /**
   * Indicate if this file has been cached on the phone.
   * @return
   */
  @Override
  public boolean isFileCached() {
	return fileCached;
  }
  public void setFileCached(boolean fileCached) {
	this.fileCached = fileCached;
  }
  public boolean isUserDownload() {
    return userDownload;
  }

@Override
public FileCategory getCategory() {
	return FileCategory.Music;
}  
  
public void setUserDownload(boolean userDownload) {
	this.userDownload = userDownload;
}
  @Override
  public String getTableName() {
    return "songs";
  }

  @Override
  public ContentValues getValues() {
    return getValues(true, false);
  }

    private static String indexChar(final String value) {
    	return IndexUtils.getIndexChar(value);
    }

	/**
	 * Builds the value stored in and compared against the sort_* columns, so filters must pass
	 * names through here to match. The name is upper-cased with Locale.US, so casing does not
	 * depend on the device locale. One leading "A " or "THE " is dropped, but only when something
	 * follows it. Any result that is empty or does not start with an uppercase letter is prefixed
	 * with '~'. For example, "The Beatles" becomes "BEATLES", "1999" becomes "~1999", and "The "
	 * alone stays "THE ".
	 */
	private static String stringForSortColumn(final String name) {
		final String rslt;
		if(name == null) {
			rslt = null;
		} else {
			final StringBuilder sortName = new StringBuilder(name.toUpperCase(Locale.US));
			// trimToSize only releases spare buffer capacity and does not strip whitespace, so a
			// leading space stays and leads to the '~' prefix.
			sortName.trimToSize();
			if(sortName.length() > 2 && sortName.substring(0, 2).equalsIgnoreCase("A ")) {
				sortName.delete(0, 2);
			} else
			if(sortName.length() > 4 && sortName.substring(0, 4).equalsIgnoreCase("THE ")) {
				sortName.delete(0, 4);
			}
			sortName.trimToSize();
			// Digits, symbols and letters with no case, such as CJK ideographs, all fail the
			// uppercase test and sort under '~'.
			if(sortName.length() == 0 || Character.getType(sortName.charAt(0)) != Character.UPPERCASE_LETTER) {
				// Use a symbol char to put non-alpha at the end of the list.
				sortName.insert(0, '~');
			}
			rslt = sortName.toString();
		}
		return rslt;
	}

  public ContentValues getValues(final boolean nullStrings, final boolean forApi) {
    final ContentValues values = new ContentValues();
    if(!forApi) {
    	// The row id is left out of API values.
    	values.put("id", getId());
    }
    values.put("file_id", getFileId());
    values.put("metadata_id", getMediaId());
    values.put("server_id", valueForString(getServerId(), nullStrings));

    values.put("genre", valueForString(getGenre(), nullStrings));
    values.put("album_artist", valueForString(getAlbumArtist(), true));
    values.put("artist", valueForString(getArtist(), true));
    values.put("album", valueForString(getAlbum(), true));
    values.put("title", valueForString(getTitle(), nullStrings));
    values.put("disk", getDisk());
    values.put("track", getTrack());
    values.put("length", getLength());
    values.put("year", getYear());
    values.put("has_album_art", hasAlbumArt());
    values.put("file_name", valueForString(getFileName(), nullStrings));
    values.put("last_modified", getLastModified());
    values.put("drm", isDrmProtected());
    values.put("checksum", valueForString(getChecksum(), nullStrings));
    // Sort and index columns exist only for storage and are not sent through the API.
    if(!forApi) {
	    final String albumSort = stringForSortColumn(valueForString(getAlbum(), nullStrings));
	    final String titleSort = stringForSortColumn(valueForString(getTitle(), nullStrings));
	    final String artistSort = stringForSortColumn(valueForString(getArtist(), nullStrings));
	    values.put("sort_album", albumSort);
	    values.put("sort_title", titleSort);
	    values.put("sort_artist", artistSort);
	    values.put("sort_genre", stringForSortColumn(valueForString(getGenre(), nullStrings)));
	    values.put("title_index", "" + indexChar(valueForString(titleSort, false)));
	    values.put("album_index", "" + indexChar(valueForString(albumSort, false)));
	    values.put("artist_index", "" + indexChar(valueForString(artistSort, false)));
	    values.put("genre_index", "" + indexChar(valueForString(getGenre(), false)));
    }
    values.put("size", getFileSize());
    values.put("amg_id", valueForString(getAmgId(), nullStrings));
    values.put("file_cached", isFileCached());
    values.put("user_downloaded", isUserDownload());
    return values;
  }
  
  @Override
  public ZumoSong asZumoSong() {
	  final ContentValues values = getValues(false, true);
	  return new ZumoSong(values);
  }

  @Override
  protected int initFromCursor(final Cursor cursor) {
	  // Columns are read by position, so this order must match the songs table column order, which
	  // is also the order bound in performBulkInsert.
	  int position = 0;
	  setId(cursor.getLong(position++));
	  setFileId(cursor.getLong(position++));
	  setServerId(cursor.getString(position++));
	  
	  setGenre(cursor.getString(position++));
	  
	  setAlbumArtist(cursor.getString(position++));
	  setArtist(cursor.getString(position++));
	  setAlbum(cursor.getString(position++));
	  setTitle(cursor.getString(position++));
	  setDisk(cursor.getInt(position++));
	  setTrack(cursor.getInt(position++));
	  setLength(cursor.getInt(position++));
	  setYear(cursor.getInt(position++));
	  setHasAlbumArt(TypeUtils.getBooleanValue(cursor.getInt(position++)));
	  setFileName(cursor.getString(position++));
	  setLastModified(cursor.getLong(position++));
	  setDrmProtected(TypeUtils.getBooleanValue(cursor.getInt(position++)));
	  setChecksum(cursor.getString(position++));
	  
	  // Skip the sort values and indexes
	  position += 8;
	  
	  setFileSize(cursor.getLong(position++));
	  setAmgId(cursor.getString(position++));
	  setMediaId(cursor.getLong(position++));
	  setFileCached(TypeUtils.getBooleanValue(cursor.getInt(position++)));
	  setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(position++)));
	  // Returns the next unread column so subclasses can read extra columns that follow.
	  return position;
  }

  public static class ArtistInfo extends SongInfo
  {
	  /**
	   * Filled from the two extra columns after the base song columns, or from the count query in
	   * getArtistInfos.
	   */
	  private int albumCount;
	  private int songCount;
	  public int getAlbumCount() { return albumCount; }
	  public int getSongCount() { return songCount; }

      /**
       * Aggregated artist rows are read-only; any attempt to write or delete them throws.
       */
      @Override
      public void update() {
          throw new UnsupportedOperationException("ArtistInfos can't be saved!");
      }
    
      @Override
      public void insert() {
          throw new UnsupportedOperationException("ArtistInfos can't be saved");
      }
    
      @Override
      public void delete() {
          throw new UnsupportedOperationException("ArtistInfos can't be saved");
      }
  	  
      @Override
	public ContentValues getValues(final boolean nullStrings, final boolean forApi) {
        final ContentValues values = super.getValues(nullStrings, forApi);
        values.put("artist_album_count", albumCount);
        values.put("artist_song_count", songCount);
        return values; 
      }

      @Override
	protected int initFromCursor(final Cursor cursor) {
          int position = super.initFromCursor(cursor);
          albumCount = cursor.getInt(position++);
          songCount = cursor.getInt(position++);
          return position;
      }
  }
  
  private static class ArtworkConnectionComparator implements Comparator<SongInfo> {
	  @Override
	  public int compare(SongInfo left, SongInfo right) {
		  // The marker server id is forced to WORST so its artwork sorts after every real
		  // connection.
		  final Map<String, Integer> prefs = ZumoManager.getInstance().getServerPreferences();
		  // Give this server id the worst preference
		  prefs.put("FFFFFFFFFFFFFFFFFFFFFF", ConnectionType.WORST.ordinal());
		  final Integer leftPref = prefs.get(left.getServerId());
		  final Integer rightPref = prefs.get(right.getServerId());
		  // Lower ordinals are preferred, so they sort first
		  return leftPref > rightPref ? 1 : leftPref < rightPref ? -1 : 0;
	  }
  }

  private static FilterSongs TITLE_FILTER = new FilterSongs() {
	  @Override
	  protected String getField(SongInfo song) {
		  return song.getChecksum();
	  }
	  @Override
	  protected boolean isCached(SongInfo song) {
		  return song.isFileCached();
	  }
  };

  private static FilterSongs ALBUM_FILTER = new FilterSongs() {
	  @Override
	  protected String getField(SongInfo song) {
		  return getSortValue(song.getAlbum());
	  }
	  @Override
	  protected boolean isCached(SongInfo song) {
		  return false;
	  }
  };

  private static FilterSongs ARTIST_FILTER = new FilterSongs() {
	  @Override
	  protected String getField(SongInfo song) {
		  return getSortValue(song.getArtist());
	  }
	  @Override
	  protected boolean isCached(SongInfo song) {
		  return false;
	  }
  };

  private static FilterSongs GENRE_FILTER = new FilterSongs() {
	  @Override
	  protected String getField(SongInfo song) {
		  return getSortValue(song.getGenre());
	  }
	  @Override
	  protected boolean isCached(SongInfo song) {
		  return false;
	  }
  };

  /**
   * Shared duplicate collapser. Subclasses choose the grouping key and whether a locally cached
   * copy counts as the best source.
   */
  private abstract static class FilterSongs {
	  /**
	   * Input must already be grouped by getField, because only adjacent rows are merged. Each run
	   * collapses to one entry, and the first row is kept unless a row from a different server has
	   * a strictly lower preference. For example, [X on A with preference 2, X on B with
	   * preference 1, Y on A] becomes [X on B, Y on A]. Null fields compare equal to each other.
	   */
	  public <T extends SongInfo> List<T> filter(List<T> songs) {
		  final Map<String, Integer> preferences = ZumoManager.getInstance().getServerPreferences();
		  final List<T> filtered = new ArrayList<T>(songs.size());
		  T cur = null;
		  int curPref = ConnectionType.WORST.ordinal();
		  for(T temp : songs) {
			  if(cur == null || !StringUtils.equals(getField(cur), getField(temp))) {
				  int p = preferences.get(temp.getServerId());
				  // Only TITLE_FILTER reports cached rows, and a cached row then outranks any
				  // server preference.
				  if(isCached(temp)) {
					  p = ConnectionType.BEST.ordinal() - 1;
				  }
				  if(cur != null) {
					  filtered.add(cur);
				  }
				  curPref = p;
				  cur = temp;
			  } else
			  if(!StringUtils.equals(cur.getServerId(), temp.getServerId())) {
				  int p = preferences.get(temp.getServerId());
				  if(isCached(temp)) {
					  p = ConnectionType.BEST.ordinal() - 1;
				  }
				  if(p < curPref) {
					  curPref = p;
					  cur = temp;
				  }
			  }
		  }
		  if(cur != null) {
			  filtered.add(cur);
		  }
		  return filtered;
	  }
	  
	  protected abstract String getField(SongInfo song);
	  protected abstract boolean isCached(SongInfo song);
  }
  
  /**
   * Create a unique checksum for this file.
   * @param song
   * @return
   */
  public static String createChecksum(final SongInfo song) {
	  MessageDigest md5 = null;
	  try {
		  md5 = MessageDigest.getInstance("MD5");
	  } catch(final NoSuchAlgorithmException e) {
		  e.printStackTrace();
	  }
	  final String temp = getSortValue(song.getAlbum()) + ":" +
	  						getSortValue(song.getArtist()) + ":" +
	  						getSortValue(song.getTitle()) + ":" +
	  						song.getTrack() + ":";
	  md5.update(temp.getBytes());

	  // BigInteger.toString(16) drops leading zeros, so the hex part can be shorter than 32
	  // characters.
	  return getSortValue(song.getTitle()) + ":" + new BigInteger(1, md5.digest()).toString(16);
  }

private static String getSortValue(final String str) {
	return stringForSortColumn(valueForString(str, true));
}

@Override
  public String toString() {
	  return super.toString() + " File=(" + getServerId() + ", " + getFileId() + "), Artist=" + getArtist() + 
			  ", Album=" + getAlbum() + ", Title=" + getTitle() + ", Checksum=" + getChecksum();  
  }

@Override
public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + (int) (fileId ^ (fileId >>> 32));
	result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
	return result;
}

/**
 * Two songs are equal when the base row is equal and they share both file id and server id; a null
 * server id only matches null.
 */
@Override
public boolean equals(final Object obj) {
	if (this == obj)
		return true;
	if (!super.equals(obj))
		return false;
	if (!(obj instanceof SongInfo))
		return false;
	SongInfo other = (SongInfo) obj;
	if (fileId != other.fileId)
		return false;
	if (serverId == null) {
		if (other.serverId != null)
			return false;
	} else if (!serverId.equals(other.serverId))
		return false;
	return true;
}

/**
 * Hold condition and params
 */
private static class QueryHolder {
	/**
	 * Starts with an always-true clause so every filter can be appended uniformly as " AND ...".
	 * Parameters must be added in the same order as their placeholders.
	 */
	String cond = " WHERE 1=1 ";
	List<Object> params = new ArrayList<Object>();

	public Object[] paramsAsArray() {
		return params.toArray();
	}
}

/**
 * Returns null without a database, and performBulkInsert then falls back to saving each song.
 */
public static DatabaseUtils.InsertHelper getInsertHelper() {
	final DatabaseUtils.InsertHelper rslt;
    final Database db = Database.getInstance();
    if(db == null) {
        Log.w(TAG, "Cannot create insert helper for non-existent database.");
        rslt = null;
    } else {
    	rslt = new DatabaseUtils.InsertHelper(db.getSQLite(), "songs");
    }
	return rslt;
}


public static void performBulkInsert(final DatabaseUtils.InsertHelper insertHelper, final List<SongInfo> songs) {
	// Without a helper, such as when no database was available for getInsertHelper, each song is
	// saved one at a time.
	if(insertHelper == null) {
		for(final SongInfo song : songs) {
			song.save();
		}
	} else {

		final boolean nullStrings = true; 

		for (final SongInfo song : songs) {
			insertHelper.prepareForInsert();
			// InsertHelper column indices are 1-based, and index 1 is the id column, which is left
			// for the database to assign. Every bind after this must follow the table column order
			// also used by initFromCursor.
			int position = 2;
			insertHelper.bind(position++, song.getFileId());
			insertHelper.bind(position++, valueForString(song.getServerId(), nullStrings));
			insertHelper.bind(position++, valueForString(song.getGenre(), nullStrings));
			insertHelper.bind(position++, valueForString(song.getAlbumArtist(), nullStrings));
			insertHelper.bind(position++, valueForString(song.getArtist(), nullStrings));
			insertHelper.bind(position++, valueForString(song.getAlbum(), nullStrings));
			insertHelper.bind(position++, valueForString(song.getTitle(), nullStrings));
			insertHelper.bind(position++, song.getDisk());
			insertHelper.bind(position++, song.getTrack());
			insertHelper.bind(position++, song.getLength());
			insertHelper.bind(position++, song.getYear());
			insertHelper.bind(position++, song.hasAlbumArt());
			insertHelper.bind(position++, valueForString(song.getFileName(), nullStrings));
			insertHelper.bind(position++, song.getLastModified());
			insertHelper.bind(position++, song.isDrmProtected());
			insertHelper.bind(position++, valueForString(song.getChecksum(), nullStrings));

			// Sort values and indexes of title, artist, album and genre
			final String albumSort = getSortValue(song.getAlbum());
			final String titleSort = getSortValue(song.getTitle());
			final String artistSort = getSortValue(song.getArtist());
			final String genreSort = getSortValue(song.getGenre());

			// Sort columns are bound in title, artist, album, genre order, while the index columns
			// follow the same order.
			insertHelper.bind(position++, titleSort);
			insertHelper.bind(position++, artistSort);
			insertHelper.bind(position++, albumSort);
			insertHelper.bind(position++, genreSort);
			insertHelper.bind(position++, "" + indexChar(valueForString(titleSort, false)));
			insertHelper.bind(position++, "" + indexChar(valueForString(artistSort, false)));
			insertHelper.bind(position++, "" + indexChar(valueForString(albumSort, false)));
			// The genre index is taken from the raw genre rather than its sort value, the same as
			// in getValues.
			insertHelper.bind(position++, "" + indexChar(valueForString(song.getGenre(), false)));

			insertHelper.bind(position++, song.getFileSize());
			insertHelper.bind(position++, valueForString(song.getAmgId(), nullStrings));
			insertHelper.bind(position++, song.getMediaId());
			insertHelper.bind(position++, song.isFileCached());
			insertHelper.bind(position++, song.isUserDownload());

			final long id = insertHelper.execute();
			// Gives the object its new row id so later saves update this row instead of inserting
			// it again.
			song.setIdDuringInsert(id);
		}
	}
}
}
