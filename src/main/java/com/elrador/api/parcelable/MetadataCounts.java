/*
 * Holds per-category item counts (songs, photos, videos, playlists, albums), a status code and
 * per-category last-modified times reported by the server. The map constructor fills every field,
 * defaulting status to 200, counts to 0 and times to the current time in seconds. The parcel path
 * carries only the status and the five counts, in a fixed order. An instance rebuilt from a Parcel
 * therefore keeps the field default of 0 for each last-modified time.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.utils.APIHelper;

import java.util.Map;

/**
 * a class that holds the metadata counts
 */
public class MetadataCounts implements Parcelable {
    private long status = 0;
    private long numSongs = 0;
    private long numPhotos = 0;
    private long numVideos = 0;
    private long numPlaylists = 0;
    private long numAlbums = 0;

    /**
     * Last-modified times in seconds. They are never written to a Parcel, and the six-argument
     * constructor leaves them at 0.
     */
    private long lastSongs = 0;
    private long lastPhotos = 0;
    private long lastVideos = 0;
    private long lastPlaylists = 0;
    private long lastAlbums = 0;

    public static final Parcelable.Creator<MetadataCounts> CREATOR = new Parcelable.Creator<MetadataCounts>() {
        @Override
        public MetadataCounts createFromParcel(Parcel in) {
            // The read order mirrors writeToParcel: status, then songs, photos, videos, playlists
            // and albums.
            long status = in.readLong();
            long numSongs = in.readLong();
            long numPhotos = in.readLong();
            long numVideos = in.readLong();
            long numPlaylists = in.readLong();
            long numAlbums = in.readLong();

            return new MetadataCounts(status, numSongs, numPhotos, numVideos,
                    numPlaylists, numAlbums);
        }

        @Override
        public MetadataCounts[] newArray(int size) {
            return new MetadataCounts[size];
        }
    };

    public MetadataCounts(long status, long numSongs, long numPhotos, long numVideos,
                          long numPlaylists, long numAlbums) {
        this.status = status;
        this.numSongs = numSongs;
        this.numPhotos = numPhotos;
        this.numVideos = numVideos;
        this.numPlaylists = numPlaylists;
        this.numAlbums = numAlbums;
    }

    /**
     * Builds the counts from a parsed response map, applying a default for each key that is
     * absent.
     */
    public MetadataCounts(Map<String, Object> metadataInfo) {
        // status defaults to HTTP OK
        this.status = APIHelper.getLongValue(metadataInfo, "status", 200L);
        this.numSongs = APIHelper.getLongValue(metadataInfo, "num_songs", 0);
        this.numPhotos = APIHelper.getLongValue(metadataInfo, "num_photos", 0);
        this.numVideos = APIHelper.getLongValue(metadataInfo, "num_videos", 0);
        this.numPlaylists = APIHelper.getLongValue(metadataInfo,"num_playlists", 0);
        this.numAlbums = APIHelper.getLongValue(metadataInfo, "num_albums", 0);

        // Current time in whole seconds; for example, 1700000000123 ms becomes 1700000000. It is
        // the default for every missing last_* key, so a missing key looks freshly modified.
        long now = System.currentTimeMillis() / 1000;
        this.lastSongs = APIHelper.getLongValue(metadataInfo, "last_songs", now);
        this.lastPhotos = APIHelper.getLongValue(metadataInfo, "last_photos", now);
        this.lastVideos = APIHelper.getLongValue(metadataInfo, "last_videos", now);
        this.lastPlaylists = APIHelper.getLongValue(metadataInfo, "last_playlists", now);
        this.lastAlbums = APIHelper.getLongValue(metadataInfo, "last_albums", now);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Exactly six longs are written, in this order; any new field must be written and read at
        // the same position in createFromParcel.
        dest.writeLong(this.status);
        dest.writeLong(this.numSongs);
        dest.writeLong(this.numPhotos);
        dest.writeLong(this.numVideos);
        dest.writeLong(this.numPlaylists);
        dest.writeLong(this.numAlbums);
    }

    public long getSongCount() {
        return this.numSongs;
    }

    public long getPhotoCount() {
        return this.numPhotos;
    }

    public long getVideoCount() {
        return this.numVideos;
    }

    public long getPlaylistCount() {
        return this.numPlaylists;
    }

    public long getAlbumCount() {
        return this.numAlbums;
    }

    /**
     * This should be used to determine if the songs have changed, not the number of songs.
     */
    public long getLastModifiedSongsTime() {
        // The value is in seconds and comes from last_songs, or from the construction time when
        // that key was absent; it is 0 after unparcelling.
        return this.lastSongs;
    }

    /**
     * This should be used to determine if the videos have changed, not the number of videos.
     */
    public long getLastModifiedVideosTime() {
        return this.lastVideos;
    }

    /**
     * This should be used to determine if the playlists have changed, not the number of playlists.
     */
    public long getLastModifiedPlaylistsTime() {
        return this.lastPlaylists;
    }

    /**
     * This should be used to determine if the albums have changed, not the number of albums.
     */
    public long getLastModifiedAlbumsTime() {
        return this.lastAlbums;
    }
    /**
     * Print counts that are used for debugging.
     */
    @Override
    public String toString() {
        // Debug text, for example "songs(3),photos(0),videos(1), playlists(2), albums(0)"; the
        // status and the times are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("songs(").append(numSongs).append(")");
        sb.append(",photos(").append(numPhotos).append(")");
        sb.append(",videos(").append(numVideos).append(")");
        sb.append(", playlists(").append(numPlaylists).append(")");
        sb.append(", albums(").append(numAlbums).append(")");
        return sb.toString();
    }
}
