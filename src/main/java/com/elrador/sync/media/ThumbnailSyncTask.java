/*
 * Produces one cached thumbnail image for a file at a requested pixel size. getThumbnail picks the
 * cache entry: album art keyed by artist and album for songs that have both, otherwise a per-file
 * thumbnail. execute fills an uncached entry from the first source that works, trying in turn a
 * song's artwork sources, the local content provider or the remote server. Any failure puts the
 * file on ZumoManager's fail-fast list, which later tasks check before fetching. It then saves the
 * entry and, when a remote download matches the photo preview size, marks the photo and its album
 * items as downloaded.
 */
package com.elrador.sync.media;

import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.managers.LocalContentManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.ThumbnailHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.PhotoAlbumItem;
import com.elrador.file.PhotoInfo;
import com.elrador.file.SongInfo;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Fetches and caches a thumbnail, or the album artwork for a song, from local content or a remote server.
 */
public class ThumbnailSyncTask extends SyncTask {

    private static final String TAG = ThumbnailSyncTask.class.getSimpleName();

    /**
     * getPriority, hashCode and toString call methods on it without a null check.
     */
    private final ZumoFileBase file;

    /**
     * Width and height are used both to look up the cache entry and in equals and hashCode.
     */
    private final int width;

    private final int height;

    /**
     * Create a Task
     * 
     * @param file
     *            The ZumoFileBase
     * @param thumbnailSize
     *            The ThumbnailSize
     */
    public ThumbnailSyncTask(final ZumoFileBase file, final ThumbnailSize thumbnailSize) {
        this(file, thumbnailSize, null);
    }

    /**
     * Create a Task
     * 
     * @param file
     *            The ZumoFileBase
     * @param thumbnailSize
     *            The ThumbnailSize
     * @param listener
     *            The SyncListener.
     */
    public ThumbnailSyncTask(final ZumoFileBase file, final ThumbnailSize thumbnailSize, final SyncTaskListener listener) {
        // The size enum becomes one pixel value for the file's category, used for both width and
        // height, so these thumbnails are always square.
        this(file, ThumbnailHelper.getThumbnailSizeValue(file.getCategory(), thumbnailSize),
                ThumbnailHelper.getThumbnailSizeValue(file.getCategory(), thumbnailSize), listener);
    }

    /**
     * Create a Task
     * 
     * @param file
     *            The ZumoFileBase
     * @param width
     *            The desired width in pixels.
     * @param height
     *            The desired height in pixels.
     * @param listener
     *            The SyncListener.
     */
    public ThumbnailSyncTask(final ZumoFileBase file, final int width, final int height, final SyncTaskListener listener) {
        super(listener);
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Videos and files of category Other get their own priority level; every other category,
        // songs and photos included, uses THUMBNAIL.
        if (file.getCategory() == FileCategory.Video || file.getCategory() == FileCategory.Other) {
            return SyncManager.Priority.VIDEO_THUMBNAIL;
        }
        return SyncManager.Priority.THUMBNAIL;
    }

    @Override
    public boolean execute() throws Exception {
        // Create the thumbnail
        // Save it to the local cache
        // Update the thumbnail (so the user sees it.)

        boolean result = false;

        // A null entry makes execute return false without touching the fail-fast list.
        final ArbitraryThumbnail thumb = getThumbnail();

        if (thumb != null) {
            boolean isPhotoThumb = false;
            // An entry that is already cached skips every fetch and is only saved again.
            if (!thumb.isCached()) {

                // A file already on the fail-fast list is put there again and no source is
                // contacted.
                if (ZumoManager.getInstance().shouldThumbnailFailFast(file)) {
                    ZumoManager.getInstance().putThumbnailFailFast(file);
                    return result;
                }

                // Songs are tested first, so any song, local or remote, is filled from its album's
                // artwork sources rather than by its own id.
                if (file instanceof ZumoSongBase) {
                    if (!getMusicArtwork(thumb)) {
                        ZumoManager.getInstance().putThumbnailFailFast(file);
                        return result;
                    }
                } else if (LocalContent.isLocal(file.getServerId())) {
                    if (!getLocalThumbnail(file, thumb)) {
                        ZumoManager.getInstance().putThumbnailFailFast(file);
                        return result;
                    }
                } else {
                    if (!getRemoteThumbnail(file, thumb)) {
                        ZumoManager.getInstance().putThumbnailFailFast(file);
                        return result;
                    }

                    // A remote thumbnail at photo preview size also marks the photo as cached.
                    final int photoPreviewSize = ThumbnailHelper.getThumbnailSizeValue(
                            FileCategory.Photo, ThumbnailSize.preview());
                    // For example, if the photo preview size were 320, only a 320x320 remote
                    // result sets isPhotoThumb; local and song thumbnails never set it.
                    if (thumb.isCached() && thumb.getHeight() == photoPreviewSize &&
                            thumb.getWidth() == photoPreviewSize) {
                        isPhotoThumb = true;
                    }
                }
            }

            // Saved on every path with a non-null entry, including one that was already cached.
            thumb.save();
            // Category is checked too, since a non-photo file could match the preview size in
            // pixels.
            if (isPhotoThumb && file.getCategory() == FileCategory.Photo) {
                final PhotoInfo photoInfo = PhotoInfo.getByFile(file);
                // With no photo record for the file, only its album items are updated.
                if (photoInfo != null) {
                    photoInfo.setFileCached(true);
                    photoInfo.save();
                }

                final List<PhotoAlbumItem> albumPhotos = PhotoAlbumItem.getByFile(file);
                if (albumPhotos != null) {
                    for (PhotoAlbumItem albumPhoto : albumPhotos) {
                        albumPhoto.setIsDownloaded(true);
                        albumPhoto.save();
                    }
                }
            }

            // True means the entry was saved, not that new image data was fetched.
            result = true;
        }

        return result;
    }

    /**
     * Get the ZumoFileBase.
     * 
     * @return The ZumoFileBase.
     */
    public ZumoFileBase getFile() {
        return file;
    }

    /**
     * The desired width in pixels.
     * 
     * @return The desired width in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The desired height in pixels.
     * 
     * @return The desired height in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the Thumbnail for the file.
     * 
     * @return The Thumbnail for the file.
     */
    public ArbitraryThumbnail getThumbnail() {
        ArbitraryThumbnail thumbail = null;

        if (file instanceof ZumoSongBase) {
            final ZumoSongBase s = ((ZumoSongBase) file);
            // Album art is used only when artist and album are both non-empty; otherwise, or when
            // AlbumArt returns null, the file's own thumbnail entry is used.
            if (hasMusicArtwork(s)) {
                thumbail = AlbumArt.getForSong(s.getArtist(), s.getAlbum(), width, height);
            }
        }

        if (thumbail == null) {
            thumbail = Thumbnail.getForFile(file, width, height);
        }
        return thumbail;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from 1 rather than super.hashCode, matching equals, which does not call
        // super.equals.
        int result = 1;
        result = (prime * result) + width;
        result = (prime * result) + height;

        // Songs with artwork hash by artist and album and return early, so two songs of one album
        // at one size share a hash, as they do in equals; hasMusicArtwork guarantees both strings
        // are non-null here.
        if (file instanceof ZumoSongBase) {
            final ZumoSongBase s = (ZumoSongBase) file;
            if (hasMusicArtwork(s)) {
                result = (prime * result) + s.getArtist().hashCode();
                result = (prime * result) + s.getAlbum().hashCode();
                return result;
            }
        }

        // Folds the 64-bit file id into an int by XOR of its high and low halves.
        result = (prime * result) + (int) (file.getFileId() ^ (file.getFileId() >>> 32));
        result = (prime * result) + (file.getServerId() == null ? 0 : file.getServerId().hashCode());

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // Size must match first, then category; songs with artwork compare only artist and album,
        // and every other file compares server id and file id.
        boolean result = true;
        if (this == obj) {
            // pass
        } else if (obj == null) {
            result = false;
        } else if (!(obj instanceof ThumbnailSyncTask)) {
            result = false;
        } else {
            final ThumbnailSyncTask other = (ThumbnailSyncTask) obj;

            if (other.getWidth() != getWidth() || other.getHeight() != getHeight()) {
                result = false;
            } else {
                final ZumoFileBase otherFile = other.getFile();

                if (otherFile == null && file != null) {
                    result = false;
                } else if (file == null && otherFile != null) {
                    result = false;
                } else if (file.getCategory() != otherFile.getCategory()) {
                    result = false;
                } else if (file instanceof ZumoSongBase && !(otherFile instanceof ZumoSongBase)) {
                    result = false;
                } else {
                    if (file instanceof ZumoSongBase) {
                        final ZumoSongBase s = (ZumoSongBase) file;
                        final ZumoSongBase os = (ZumoSongBase) otherFile;

                        final boolean hasAlbumArt = hasMusicArtwork(s);

                        // A song with artwork never equals one without, since getThumbnail maps
                        // them to different kinds of entry.
                        if (hasAlbumArt != hasMusicArtwork(os)) {
                            return false;
                        }

                        if (hasAlbumArt) {
                            // StringUtils.equals treats two nulls as equal and never throws on
                            // null.
                            if (!StringUtils.equals(s.getArtist(), os.getArtist())
                                    || !StringUtils.equals(s.getAlbum(), os.getAlbum())) {
                                return false;
                            }
                            return true;
                        }
                    }

                    // A file is identified by its server id together with its numeric file id.
                    if (!StringUtils.equals(file.getServerId(), otherFile.getServerId())
                            || file.getFileId() != otherFile.getFileId()) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s File=%s, %dx%d", super.toString(), file.toString(), width, height);
    }

    protected boolean hasMusicArtwork(final ZumoSongBase song) {
        // StringUtils.isEmpty is true for null as well as "", so a missing artist or album means
        // no artwork.
        return !StringUtils.isEmpty(song.getArtist()) && !StringUtils.isEmpty(song.getAlbum());
    }

    /**
     * Asks LocalContentManager to write the image at the entry's thumb path, then sets the entry's
     * size from that path; an IOException is logged and turned into false.
     */
    private static boolean getLocalThumbnail(final ZumoFileBase item, final ArbitraryThumbnail thumb) {
        boolean result = true;
        try {
            LocalContentManager.getInstance().getThumbnail(item, thumb.getThumbPath(), thumb.getHeight(), thumb.getWidth());
            thumb.setSize(thumb.getThumbPath().length());

            Log.i(TAG, "Success for local thumbnail=" + thumb);
        } catch (final IOException ioe) {
            Log.i(TAG, "Failed to load local thumbnail=" + thumb + ", Reason=" + ioe);
            result = false;
        }
        return result;
    }

    /**
     * Same steps through ZumoManager; only RemoteServerException becomes false, while an
     * IOException propagates out of execute.
     */
    private static boolean getRemoteThumbnail(final ZumoFileBase item, final ArbitraryThumbnail thumb) throws IOException {
        boolean result = true;
        try {
            ZumoManager.getInstance().getThumbnail(item, thumb.getThumbPath(), thumb.getHeight(), thumb.getWidth());
            thumb.setSize(thumb.getThumbPath().length());

            Log.i(TAG, "Success for remote thumbnail=" + thumb);
        } catch (final RemoteServerException ze) {
            Log.i(TAG, "Failed to download remote thumbnail=" + thumb + ", Reason=" + ze);
            result = false;
        }
        return result;
    }

    /**
     * Tries artwork sources in list order and stops at the first that fills the entry; a null list
     * or all sources failing yields false. Each source picks local or remote by its own server id,
     * not the song's.
     */
    private boolean getMusicArtwork(final ArbitraryThumbnail thumb) throws IOException {
        boolean result = false;
        final ZumoSongBase file = (ZumoSongBase) this.file;
        final List<SongInfo> artworkSources = SongInfo.getAlbumArtworkSources(file.getArtist(), file.getAlbum());
        if (artworkSources != null) {
            for (final SongInfo source : artworkSources) {
                Log.i(TAG, "Attempting source: " + source);

                if (LocalContent.isLocal(source.getServerId())) {
                    if (getLocalThumbnail(source, thumb)) {
                        result = true;
                        break;
                    }
                } else if (getRemoteThumbnail(source, thumb)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
