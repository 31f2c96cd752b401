/*
 * Declares what a bound client can call on the app's service: sign-in, browsing the file tree and
 * media libraries, stream and proxy URIs, music playback, download and upload queues, thumbnails,
 * sync status, server info and settings. Stub ties the interface to a Binder under one descriptor
 * string, and asInterface recovers the implementation from the binder a client receives. Every
 * method declares RemoteException. Because the binder is the Stub itself, each call is a plain
 * Java call that runs synchronously on the caller's thread.
 */
package com.elrador.droid.services;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.api.parcelable.collections.ZumoPlaylist;

import java.util.List;

/**
 * The interface ZumoService hands out from onBind. Clients bind it by explicit class in the
 * app's own process, so the binder is always the local Stub and calls are never parceled.
 */
public interface IZumoService extends IInterface {
    /**
     * Abstract: it supplies only the Binder wiring and asBinder, so a concrete subclass must
     * implement every interface method.
     */
    public static abstract class Stub extends Binder implements IZumoService {
        /**
         * Attached in the constructor and queried in asInterface; the two uses must match for the
         * lookup to find the Stub.
         */
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoService";

        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, which is what makes
            // queryLocalInterface return it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IZumoService asInterface(IBinder binder) {
            // A null binder gives null. Otherwise the binder's own queryLocalInterface answers,
            // and for a Stub that is the Stub itself, cast back to the interface with nothing in
            // between.
            return binder == null ? null : (IZumoService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public boolean isStarted() throws RemoteException;
    public boolean isAuthenticated() throws RemoteException;
    public boolean isUserSetup() throws RemoteException;
    public String getUserEmail() throws RemoteException;
    public String getUsername() throws RemoteException;
    /**
     * Returns nothing, so any outcome of the check can only come back through the delegate.
     */
    public void checkRemoteSetup(IZumoServiceCallback delegate) throws RemoteException;
    /**
     * Seven String parameters in a fixed order that the compiler cannot tell apart, so swapped
     * arguments still compile; the String result is the only value handed back.
     */
    public String signin(String hostname, String email, String password, String name, String userName, String accountId, String token) throws RemoteException;
    /**
     * Four Strings in a fixed order, with password and passwordConfirmation adjacent and of the
     * same type.
     */
    public String signup(String name, String email, String password, String passwordConfirmation) throws RemoteException;
    public void signout() throws RemoteException;
    /**
     * File tree navigation works on ZumoFile values: a root over all servers, a root per server,
     * then lookups by serverId plus a long id and by parent. The serverId plus long id pair also
     * identifies songs, photos, playlists, video nodes and downloaded files further down.
     */
    public ZumoFile getSuperRoot() throws RemoteException;
    public ZumoFile getServerRoot(String serverId) throws RemoteException;
    public ZumoFile getFileById(String serverId, long fileId) throws RemoteException;
    public ZumoFile getParent(ZumoFile file) throws RemoteException;
    /**
     * Counts are long while page sizes and offsets are int, so a count can exceed what a single
     * paging call can address.
     */
    public long getChildCount(ZumoFile parent, ViewFilter filter) throws RemoteException;
    /**
     * type is a plain int, so the compiler checks nothing about which values are valid.
     */
    public List<ZumoFile> listWithType(ZumoFile parent, int type) throws RemoteException;
    public List<ZumoFile> pagedList(ZumoFile parent, int size, int offset, ViewFilter viewFilter) throws RemoteException;
    /**
     * Returns a boolean and also takes a delegate, as do updateVideoIfNecessary and
     * updatePhotoAlbumContentsIfNecessary below.
     */
    public boolean updateFileIfNecessary(ZumoFile file, IZumoServiceCallback delegate) throws RemoteException;
    /**
     * Video nodes form their own tree, entered from a server's video root and walked with
     * getVideoNodeParent and getPagedVideoNodes, which takes limit before offset.
     */
    public ZumoVideo getVideoServerRoot(String serverId) throws RemoteException;
    public ZumoVideo getVideoNodeParent(ZumoVideo ziFile) throws RemoteException;
    public List<ZumoVideo> getPagedVideoNodes(ZumoVideo ziFile, int limit, int offset) throws RemoteException;
    public boolean updateVideoIfNecessary(ZumoVideo video, IZumoServiceCallback delegate) throws RemoteException;
    public List<IndexCount> getVideoIndexCountsByServer(String serverId, ViewFilter filter) throws RemoteException;
    public List<ZumoVideo> getVideosByServer(String serverId, int size, int offset, ViewFilter filter) throws RemoteException;
    public ZumoVideo getVideoNodeById(String serverId, long fileId) throws RemoteException;
    public long getVideoSyncCount(String serverId) throws RemoteException;
    /**
     * Returns String rather than java.net.URI, unlike the matching ZumoManager method, so a client
     * parses the result itself. The seek and secure arguments match ZumoManager.getVideoStreamURI,
     * and HLS is chosen by calling the next method instead of passing a flag.
     */
    public String getVideoStreamURI(ZumoFile file, int seek, boolean secure) throws RemoteException;
    public String getHLSVideoStreamURI(ZumoFile file, int seek, boolean secure) throws RemoteException;
    /**
     * Takes the same maxWidth, maxHeight and maxBitrate arguments as ZumoManager.getDLNAStreamURI
     * but returns a String.
     */
    public String getDLNAStreamURI(ZumoFile file, int maxWidth, int maxHeight, int maxBitrate) throws RemoteException;
    /**
     * Same parameters as ZumoManager.getMediaInfo.
     */
    public MediaInfo getMediaInfo(ZumoFile file, boolean isDownload) throws RemoteException;
    public void startMediaProxy() throws RemoteException;
    public String getFileProxyURI(String path) throws RemoteException;
    public String getVideoPlayerProxyURI(String uri) throws RemoteException;
    /**
     * Songs are looked up by a single id, by a long array for batches, or from the ZumoFile that
     * backs them.
     */
    public ZumoSong getSongById(String serverId, long fileId) throws RemoteException;
    public List<ZumoSong> getSongsByIds(String serverId, long[] ids) throws RemoteException;
    public ZumoSong getSongByFile(ZumoFile file) throws RemoteException;
    /**
     * Library queries filter by artist, album and genre Strings together with a ViewFilter, then
     * page with size and offset; the CountsByTitleIndex methods return IndexCount lists for the
     * same kinds of filters.
     */
    public List<ZumoSong> getSongs(String artist, String album, String genre, ViewFilter filter, int size, int offset) throws RemoteException;
    public List<IndexCount> getSongCountsByTitleIndex(String artist, String album, String genre, ViewFilter filter) throws RemoteException;
    public List<ZumoSong> getArtistInfos(ViewFilter filter, int size, int offset) throws RemoteException;
    public List<IndexCount> getArtistCountsByTitleIndex(ViewFilter filter) throws RemoteException;
    public List<ZumoSong> getAlbumInfos(String artist, ViewFilter filter, int size, int offset) throws RemoteException;
    public List<IndexCount> getAlbumCountsByTitleIndex(String artist, ViewFilter filter) throws RemoteException;
    /**
     * Totals and sync counts are long; the per-server ones take a serverId and the library-wide
     * ones a ViewFilter.
     */
    public long getSongCount(String artist, String album, String genre, ViewFilter filter) throws RemoteException;
    public long getTotalSongs(ViewFilter filter) throws RemoteException;
    public long getTotalSongsForServer(String serverId) throws RemoteException;
    public long getTotalSongDuration(ViewFilter filter) throws RemoteException;
    public long getTotalArtists(ViewFilter filter) throws RemoteException;
    public long getTotalAlbums(String artist, ViewFilter filter) throws RemoteException;
    public long getSongSyncCount(String serverId) throws RemoteException;
    public long getAlbumSyncCount(String serverId) throws RemoteException;
    /**
     * Playlists are identified by serverId plus playlistId; getPlaylistWithTracksById and
     * getPlaylistSongs also take a ViewFilter.
     */
    public List<ZumoPlaylist> getPlaylists(ViewFilter filter) throws RemoteException;
    public ZumoPlaylist getPlaylistById(String serverId, long playlistId) throws RemoteException;
    public ZumoPlaylist getPlaylistWithTracksById(String serverId, long playlistId, ViewFilter filter) throws RemoteException;
    public List<ZumoSong> getPlaylistSongs(ZumoPlaylist playlist, ViewFilter filter) throws RemoteException;
    public long getPlaylistSyncCount(String serverId) throws RemoteException;
    public List<IndexCount> getPlaylistCountsByServer(ViewFilter filter) throws RemoteException;
    public long getTotalPlaylists(ViewFilter filter) throws RemoteException;
    /**
     * Photo lookups follow the song pattern, and getPhotoURI returns a String where
     * ZumoManager.getPhotoURI returns a URI.
     */
    public ZumoPhoto getPhotoById(String serverId, long fileId) throws RemoteException;
    public List<ZumoPhoto> getPhotosByIds(String serverId, long[] ids) throws RemoteException;
    public List<ZumoPhoto> getPhotosByAlbum(ZumoPhotoAlbum zAlbum, int size, int offset, ViewFilter filter) throws RemoteException;
    public String getPhotoURI(ZumoPhoto photo, boolean secure) throws RemoteException;
    public long getPhotoSyncCount(String serverId) throws RemoteException;
    public long getTotalPhotosForAlbum(ZumoPhotoAlbum album, ViewFilter filter) throws RemoteException;
    /**
     * Album listings take a titleIndex String with the usual size, offset and ViewFilter, and one
     * overload adds an int year.
     */
    public long getPhotoAlbumCountForServer(String serverId, String titleIndex, ViewFilter filter) throws RemoteException;
    public List<ZumoPhotoAlbum> getPhotoAlbumInfosByServer(String serverId, String titleIndex, int size, int offset, ViewFilter filter) throws RemoteException;
    public List<ZumoPhotoAlbum> getPhotoAlbumInfosByServerAndYear(String serverId, int year, String titleIndex, int size, int offset, ViewFilter filter) throws RemoteException;
    public List<IndexCount> getPhotoAlbumIndexCountsByServer(String serverId, String titleIndex, ViewFilter filter) throws RemoteException;
    public ZumoPhotoAlbum getPhotoAlbumById(String serverId, long albumId) throws RemoteException;
    public boolean updatePhotoAlbumContentsIfNecessary(ZumoPhotoAlbum album, IZumoServiceCallback delegate) throws RemoteException;
    public long getAlbumIdByCoverId(String serverId, long fileId) throws RemoteException;
    /**
     * playNextSong and playPreviousSong return a ZumoSong; the other playback commands here return
     * nothing.
     */
    public boolean isMusicPlaying() throws RemoteException;
    public boolean isMusicPaused() throws RemoteException;
    public boolean isMusicPlayerActive() throws RemoteException;
    public void playMusic() throws RemoteException;
    public void pauseMusic() throws RemoteException;
    public void stopMusic() throws RemoteException;
    public void clearSongNotification() throws RemoteException;
    public void refreshSongNotification() throws RemoteException;
    /**
     * The PendingIntent reaches the implementation as the caller's own object, since nothing is
     * parceled in-process.
     */
    public void setMusicPlayerPendingIntent(PendingIntent pendingIntent) throws RemoteException;
    public ZumoSong playNextSong() throws RemoteException;
    public ZumoSong playPreviousSong(boolean force) throws RemoteException;
    /**
     * Starts playback from a query of artist, album and genre plus ViewFilter rather than from a
     * song list; the next two methods start from a playlist or from a folder id and server.
     */
    public void playSongs(String artist, String album, String genre, int selected, ViewFilter filter, boolean shuffled, int musicSort) throws RemoteException;
    public void playPlaylist(ZumoPlaylist playlist, int selected, ViewFilter filter, boolean shuffled) throws RemoteException;
    public void playSongsFromFolder(long folderId, String serverId, long fileIdToStart, boolean shuffle) throws RemoteException;
    public void setMusicPlayerDelegate(IZumoServicePlayerCallback delegate) throws RemoteException;
    public ZumoSong getCurrentSong() throws RemoteException;
    public ZumoSong getNextSongInQueue() throws RemoteException;
    public ZumoSong getPreviousSongInQueue() throws RemoteException;
    public boolean isMusicRandom() throws RemoteException;
    public void setMusicRandom(boolean random) throws RemoteException;
    public boolean isMusicLooping() throws RemoteException;
    public void setMusicLooping(boolean loop) throws RemoteException;
    public boolean isMusicRepeating() throws RemoteException;
    public void setMusicRepeating(boolean repeat) throws RemoteException;
    /**
     * Duration and position are int, and setSongPosition names its parameter mSec.
     */
    public int getSongDuration() throws RemoteException;
    public int getSongBufferPercentage() throws RemoteException;
    public void setSongPosition(int mSec) throws RemoteException;
    public int getSongPosition() throws RemoteException;
    /**
     * Most download, upload and transfer methods below take a queueName String too; the
     * ForUserInteraction variants do not. The second setup form adds a finished PendingIntent.
     */
    public void setupTransferQueue(String queueName, String notification, PendingIntent defaultIntent, boolean useAltStorage) throws RemoteException;
    public void setupTransferQueueWithFinishedIntent(String queueName, String notification, PendingIntent defaultIntent, PendingIntent finishedIntent, boolean useAltStorage) throws RemoteException;
    /**
     * Each file download comes as a plain-delegate form and a WithProgress form, for one file or
     * for a list. cancelFileDownload takes the same queueName, file and userDownload triple.
     */
    public void downloadFile(String queueName, ZumoFile file, boolean userDownload, IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadFileWithProgress(String queueName, ZumoFile file, boolean userDownload, IZumoServiceDownloadProgressCallback delegate) throws RemoteException;
    public void downloadFileList(String queueName, List<ZumoFile> files, boolean userDownload, IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadFileListWithProgress(String queueName, List<ZumoFile> files, boolean userDownload, IZumoServiceDownloadProgressCallback delegate) throws RemoteException;
    public void cancelFileDownload(String queueName, ZumoFile file, boolean userDownload) throws RemoteException;
    public void downloadFileForUserInteraction(ZumoFile file, IZumoServiceDownloadProgressCallback delegate) throws RemoteException;
    public void cancelFileDownloadForUserInteraction(ZumoFile file) throws RemoteException;
    public void restartTransfers() throws RemoteException;
    /**
     * Songs, videos and photos each get single, list and cancel forms; songs can also be
     * downloaded by group, genre and playlist, each with its own delegate type.
     */
    public void downloadSong(String queueName, ZumoSong song, IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadSongList(String queueName, List<ZumoSong> songs, IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void cancelSongDownload(String queueName, ZumoSong song) throws RemoteException;
    public void downloadSongsGroup(String queueName, String artist, String album, IZumoServiceDownloadMusicGroupCallback delegate) throws RemoteException;
    public void downloadSongsGenre(String queueName, String genre, IZumoServiceDownloadGenreCallback delegate) throws RemoteException;
    public void downloadSongsByPlaylist(String queueName, ZumoPlaylist playlist, IZumoServiceDownloadPlaylistCallback delegate) throws RemoteException;
    public void downloadVideo(String queueName, ZumoVideo video, IZumoServiceDownloadVideoCallback delegate) throws RemoteException;
    public void downloadVideoList(String queueName, List<ZumoVideo> videos, IZumoServiceDownloadVideoCallback delegate) throws RemoteException;
    public void cancelVideoDownload(String queueName, ZumoVideo video) throws RemoteException;
    public void downloadPhoto(String queueName, ZumoPhoto photo, IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadPhotoList(String queueName, List<ZumoPhoto> photos, IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void cancelPhotoDownload(String queueName, ZumoPhoto photo) throws RemoteException;
    /**
     * Download state comes back as an int for a playlist, an artist/album/genre triple, a photo
     * album, a video folder or a folder, and every form takes includeQueued.
     */
    public int getDownloadStateForMusicPlaylist(ZumoPlaylist zumoPlaylist, boolean includeQueued) throws RemoteException;
    public int getDownloadStateForMusicArtistAlbum(String artist, String album, String genre, boolean includeQueued) throws RemoteException;
    public int getDownloadStateForPhotoAlbum(ZumoPhotoAlbum zumoAlbum, boolean includeQueued) throws RemoteException;
    public int getDownloadStateForVideoFolder(ZumoVideo node, boolean includeQueued) throws RemoteException;
    public int getDownloadStateForFolder(ZumoFile zumoFile, boolean includeQueued) throws RemoteException;
    /**
     * Uploads take a filename String and a parent ZumoFile, not a File. Each upload form takes
     * overwrite and returns a boolean, and cancelUpload names the upload by the same queueName,
     * filename and parent.
     */
    public boolean uploadFile(String queueName, String filename, ZumoFile parent, boolean overwrite, IZumoServiceUploadCallback delegate) throws RemoteException;
    public boolean uploadFileWithProgress(String queueName, String filename, ZumoFile parent, boolean overwrite, IZumoServiceUploadProgressCallback delegate) throws RemoteException;
    public void cancelUpload(String queueName, String filename, ZumoFile parent) throws RemoteException;
    public boolean uploadFileForUserInteraction(String filename, ZumoFile parent, boolean overwrite, IZumoServiceUploadProgressCallback delegate) throws RemoteException;
    public void cancelUploadForUserInteraction(String filename, ZumoFile parent) throws RemoteException;
    /**
     * Downloaded files are removed one at a time by serverId and fileId, in pages by long limit
     * and offset, or all at once.
     */
    public void deleteDownloadedFile(String serverId, long fileId) throws RemoteException;
    public long getTotalCachedDownloadedFiles() throws RemoteException;
    public void deleteDownloadedFiles(long limit, long offset) throws RemoteException;
    public void deleteAllDownloadedFiles() throws RemoteException;
    public void resetDownloadedInfo(boolean alternativeStorage) throws RemoteException;
    /**
     * Each thumbnail request pairs an item or list with a ThumbnailSize and a callback. The cancel
     * forms take the same single item and size but no callback, and there are none for the list
     * forms.
     */
    public void getThumbnailForPhoto(ZumoPhoto photo, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForPhotos(List<ZumoPhoto> photos, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForPhotoAlbum(ZumoPhotoAlbum album, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForSong(ZumoSong song, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForSongs(List<ZumoSong> songs, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForVideo(ZumoVideo video, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForVideos(List<ZumoVideo> videos, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForFile(ZumoFile file, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void getThumbnailForFiles(List<ZumoFile> files, ThumbnailSize size, IZumoServiceThumbnailCallback callback) throws RemoteException;
    public void cancelThumbnailForPhoto(ZumoPhoto photo, ThumbnailSize size) throws RemoteException;
    public void cancelThumbnailForSong(ZumoSong song, ThumbnailSize size) throws RemoteException;
    public void cancelThumbnailForVideo(ZumoVideo video, ThumbnailSize size) throws RemoteException;
    public void cancelThumbnailForFile(ZumoFile file, ThumbnailSize size) throws RemoteException;
    public void cancelThumbnailForPhotoAlbum(ZumoPhotoAlbum album, ThumbnailSize size) throws RemoteException;
    /**
     * Transfer items are read per queue, with completed ones included on request, and handled with
     * cancel, retry, remove and clear; retryTransfer returns a ZumoTransferItem.
     */
    public List<ZumoTransferItem> getTransferItems(String queueName, boolean includeComplete) throws RemoteException;
    public void cancelTransfer(String queueName, ZumoTransferItem item) throws RemoteException;
    /**
     * Global callbacks are keyed by queueName plus a tag String, and removeGlobalTransferCallback
     * takes that same pair.
     */
    public void registerGlobalTransferCallback(String queueName, String tag, IZumoServiceTransferCallback listener) throws RemoteException;
    public void removeGlobalTransferCallback(String queueName, String tag) throws RemoteException;
    public ZumoTransferItem retryTransfer(String queueName, ZumoTransferItem item) throws RemoteException;
    public void removeCompletedTransfer(String queueName, ZumoTransferItem item) throws RemoteException;
    public void clearCompletedTransfers(String queueName) throws RemoteException;
    /**
     * Sync status comes as one probe for each media kind and one per server.
     */
    public boolean isMusicSyncDoingWork() throws RemoteException;
    public boolean isPhotoSyncDoingWork() throws RemoteException;
    public boolean isVideoSyncDoingWork() throws RemoteException;
    public boolean isServerSyncDoingWork(String serverId) throws RemoteException;
    public List<ZumoPhotoAlbum> getPhotoAlbumsData(int limit, int offset) throws RemoteException;
    /**
     * Returns LocalServerStatus values, a different type from the LocalServerInfo list of
     * ZumoManager.getLocalServerInfo, and takes no recalculate flag.
     */
    public List<LocalServerStatus> getLocalServerInfo() throws RemoteException;
    public void refreshConnections() throws RemoteException;
    public void clientStopped(String clientName) throws RemoteException;
    public void clientStarted(String clientName) throws RemoteException;
    public UpdateInfo getClientUpdateInfo() throws RemoteException;
    public void setServerVisiblity(String serverId, boolean visibility) throws RemoteException;
    /**
     * Settings come as set/get pairs from here. The three cache limits are long, while this group
     * and the force-transcode and force-relay pairs below are boolean; setServerVisiblity above
     * has no getter.
     */
    public void setFileCacheLimit(long limit) throws RemoteException;
    public long getFileCacheLimit() throws RemoteException;
    public void setThumbnailCacheLimit(long limit) throws RemoteException;
    public long getThumbnailCacheLimit() throws RemoteException;
    public void setAlbumArtCacheLimit(long limit) throws RemoteException;
    public long getAlbumArtCacheLimit() throws RemoteException;
    public void setHighQualityAudio(boolean enable) throws RemoteException;
    public boolean getHighQualityAudio() throws RemoteException;
    public void setMusicShouldClearNotificationOnPause(boolean shouldClear) throws RemoteException;
    public boolean getMusicShouldClearNotificationOnPause() throws RemoteException;
    public void setUseSmartCaching(boolean enable) throws RemoteException;
    public boolean getUseSmartCaching() throws RemoteException;
    /**
     * Artists come back as ZumoSong values here and in getArtistInfos, as do genres in getGenres.
     */
    public List<ZumoSong> getRandomArtists(int limit, ViewFilter filter) throws RemoteException;
    public List<ZumoPhotoAlbum> getRandomPhotoAlbums(int limit, ViewFilter filter) throws RemoteException;
    public List<ZumoVideo> getRandomVideos(int limit, ViewFilter filter) throws RemoteException;
    /**
     * Metadata counts come either per server or as one total.
     */
    public MetadataCounts getMetadataCountsForServer(String serverId) throws RemoteException;
    public MetadataCounts getTotalMetadataCounts() throws RemoteException;
    public void setShouldForceTranscode(boolean shouldForce) throws RemoteException;
    public boolean getShouldForceTranscode() throws RemoteException;
    public void setShouldForceRelayProxy(boolean shouldForce) throws RemoteException;
    public boolean getShouldForceRelayProxy() throws RemoteException;
    public List<IndexCount> getGenreCountsByTitleIndex(ViewFilter filter) throws RemoteException;
    public List<ZumoSong> getGenres(ViewFilter filter, int limit, int offset) throws RemoteException;
    public long getTotalGenres(ViewFilter filter) throws RemoteException;
    /**
     * Downloads a whole photo album with its own delegate type, taking the album itself rather
     * than a photo list as downloadPhotoList does.
     */
    public void downloadPhotoAlbum(String queueName, ZumoPhotoAlbum album, IZumoServiceDownloadPhotoAlbumCallback delegate) throws RemoteException;
}
