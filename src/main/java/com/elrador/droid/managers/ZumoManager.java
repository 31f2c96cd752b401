/*
 * Gives the app one shared entry point to the signed-in user's media servers. getServer keeps one
 * ZumoServer per key in the servers map and rebuilds it when the credentials or a LocalServer's
 * info object change. The per-server calls resolve their server through requireServer, which turns
 * an unknown id into ServerOfflineException. Song and photo URIs prefer on-device copies and fall
 * back to server URIs, with streams wrapped by the HTTP proxy. Thumbnail failures are remembered
 * in an LRU cache, and signout clears both caches before broadcasting the signed-out state.
 */
package com.elrador.droid.managers;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.StreamParams;
import com.elrador.api.ZumoServer;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.interfaces.ZumoVideoBase;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumContentsSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.LocalContent;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.CachedFile;
import com.elrador.local.server.LocalServer;
import com.elrador.proxy.HTTPProxy;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.LRUCache;
import com.elrador.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Facade over the signed-in user's servers: builds and caches a ZumoServer per desktop server and
 * hands the sync, media, URI and upload calls to it.
 */
public class ZumoManager {
    private static final String TAG = ZumoManager.class.getSimpleName();

    /**
     * Created lazily by the synchronized getInstance, so all callers share one server cache and
     * one failure cache.
     */
    private static ZumoManager instance;

    /**
     * Keyed by server id; the drive server (no desktop server) is kept under "".
     */
    private final Map<String, ZumoServer> servers = new HashMap<String, ZumoServer>();
    /**
     * Keys come from failureKey and values are always TRUE, so only presence matters to
     * shouldThumbnailFailFast. The cache is built with 200 as its size argument, and apart from
     * signout's clear nothing here removes an entry.
     */
    private final LRUCache<String, Boolean> thumbnailFailures = new LRUCache<String, Boolean>(200);

    /**
     * Synchronized on the class so two threads racing on first use cannot create two managers with
     * separate caches.
     */
    public static synchronized ZumoManager getInstance() {
        if (instance == null) {
            instance = new ZumoManager();
        }
        return instance;
    }

    private ZumoManager() {
    }

    /**
     * Credentials are dropped first. Then the cached ZumoServer objects built with the old
     * credentials and the failure marks are cleared, and the broadcast comes last so receivers
     * reacting to it see the cleared state.
     */
    public void signout() {
        AuthenticationManager.getInstance().signout();
        clearServerCache();
        thumbnailFailures.clear();
        sendSignInStatusBroadcast(null, false);
    }

    /**
     * Carries only the signedIn flag as an extra; signout sends false.
     */
    public void sendSignInStatusBroadcast(UserCredentials credentials, boolean signedIn) {
        Intent intent = new Intent(ZumoDroid.getInstance().getSigninStatusChangedNotification());
        intent.putExtra("com.motorola.motocast.status.signedIn", signedIn);
        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    /* Servers */

    /**
     * Reuses the cached instance while the credentials and the server's info object are unchanged.
     */
    private synchronized ZumoServer getServer(String key, LocalServerInfo info) {
        // A fresh candidate is built on every call, even on a cache hit, because it is the value
        // compared against the cached entry.
        ZumoServer server = new ZumoServer(AuthenticationManager.getInstance().getCredentials(), info);
        ZumoServer cached = servers.get(key);
        // Reuse needs both ZumoServer equality and the very same info object. If LocalServer hands
        // back a different LocalServerInfo instance, the identity test fails and the entry is
        // replaced even when the two infos are equal. For the drive key both infos are null, so
        // equality alone decides.
        if (cached != null && cached.equals(server) && cached.getServerInfo() == info) {
            return cached;
        }
        // Overwrites the stale entry, so the map holds at most one server per key.
        servers.put(key, server);
        return server;
    }

    /**
     * Uses the empty-string key with no local info, as described on the servers map.
     */
    public ZumoServer getZumoDrive() {
        return getServer("", null);
    }

    /**
     * Null when no desktop server with this id is known.
     */
    public ZumoServer getServerById(String serverId) {
        // Looked up on every call, so getServer always compares against the server's current info
        // object.
        LocalServer local = LocalServer.getByServerId(serverId, false);
        return local == null ? null : getServer(serverId, local.getServerInfo());
    }

    /**
     * Lets the per-server methods below assume a non-null server; an unknown id surfaces as
     * ServerOfflineException carrying the id in its message.
     */
    private ZumoServer requireServer(String serverId) throws ServerOfflineException {
        ZumoServer server = getServerById(serverId);
        if (server == null) {
            throw new ServerOfflineException("Unknown server " + serverId);
        }
        return server;
    }

    public boolean isServerOnline(String serverId) {
        return LocalServer.isServerOnline(serverId);
    }

    /**
     * Shares the instance lock with getServer, so a clear never interleaves with a lookup and put.
     */
    public synchronized void clearServerCache() {
        servers.clear();
    }

    /**
     * A new map of server id to the ConnectionType ordinal of its best connection (WORST when
     * offline); callers may change it.
     */
    public Map<String, Integer> getServerPreferences() {
        // Example: one online server whose best connection has ordinal 1 and one offline server
        // give {idA=1, idB=WORST's ordinal}. The connection's type is read only for online
        // servers.
        Map<String, Integer> preferences = new HashMap<String, Integer>();
        for (LocalServer server : LocalServer.getLocalServers()) {
            LocalServerInfo info = server.getServerInfo();
            ConnectionInfo connection = info.getOptimalConnection();
            preferences.put(info.getServerId(), info.isOnline()
                    ? connection.getType().ordinal() : ConnectionType.WORST.ordinal());
        }
        return preferences;
    }

    /**
     * Asks through the drive server rather than any desktop server, so no server id is needed.
     */
    public List<LocalServerInfo> getLocalServerInfo(boolean recalculateAddresses)
            throws RemoteServerException {
        return getZumoDrive().getLocalServerInfo(recalculateAddresses);
    }

    /* Sync */

    public MusicSyncResults getChangedSongs(String serverId, long mtime, long startId, int size)
            throws RemoteServerException {
        // Each sync call fails with ServerOfflineException for an unknown server id before any
        // request goes out; mtime, startId and size are passed to the server unchanged.
        return requireServer(serverId).getChangedSongs(mtime, startId, size);
    }

    public VideoSyncResults getChangedVideos(String serverId, long mtime, long startId, int size)
            throws RemoteServerException {
        return requireServer(serverId).getChangedVideos(mtime, startId, size);
    }

    public PhotoSyncResults getChangedPhotos(String serverId, long mtime, long startId, int size)
            throws RemoteServerException {
        return requireServer(serverId).getChangedPhotos(mtime, startId, size);
    }

    public PlaylistSyncResults getChangedPlaylists(String serverId, long mtime, long startId,
            int size) throws RemoteServerException {
        return requireServer(serverId).getChangedPlaylists(mtime, startId, size);
    }

    public PhotoAlbumSyncResults getChangedPhotoAlbums(String serverId, long mtime, long startId,
            int size, boolean includeEmptiedAlbums, boolean includeCalendarAlbums)
            throws RemoteServerException {
        return requireServer(serverId).getChangedPhotoAlbums(mtime, startId, size,
                includeEmptiedAlbums, includeCalendarAlbums);
    }

    public PhotoAlbumContentsSyncResults getPhotoAlbumContents(String serverId, long albumId,
            String guid, long startId, long size) throws RemoteServerException {
        return requireServer(serverId).getPhotoAlbumContents(albumId, guid, startId, size);
    }

    /**
     * The top-level video nodes of a server.
     */
    public List<ZumoVideo> getVideoNodes(String serverId) throws RemoteServerException {
        return requireServer(serverId).getVideoNodes(0);
    }

    public List<ZumoVideo> getVideoNodes(VideoNode node) throws RemoteServerException {
        // Lists the children of a node by using the node's own server and its mediaId as parent,
        // where the server overload always passes 0.
        return requireServer(node.getServerId()).getVideoNodes(node.getMediaId());
    }

    /* Media */

    public MediaInfo getMediaInfo(ZumoFileBase file, boolean isDownload)
            throws RemoteServerException {
        // Passes null for the server's second argument, so no extra parameters go with the
        // request.
        return requireServer(file.getServerId()).getMediaInfo(file.getFileId(), null);
    }

    /**
     * A file URI for device content or a completed download, otherwise the stream through the
     * media proxy.
     */
    public URI getSongStreamURI(ZumoSongBase song, boolean secure)
            throws URISyntaxException, RemoteServerException {
        // Device content returns before any server lookup, so it does not need a known server.
        if (LocalContent.isLocal(song.getServerId())) {
            return LocalContentManager.getInstance().getLocalContentUri(song);
        }
        URI downloaded = getDownloadedURI(song);
        // The conditional evaluates requireServer only when no download exists, so a completed
        // download plays even when its server is unknown.
        return downloaded != null ? downloaded : HTTPProxy.getProxyURI(
                requireServer(song.getServerId()).streamURI(song.getFileId(), null, secure), song);
    }

    /**
     * Null when the server can't give a stream URI.
     */
    public URI getVideoStreamURI(ZumoFile file, int seek, boolean hls, boolean secure)
            throws URISyntaxException {
        // Always asks the server; unlike songs and photos, no downloaded copy is looked up here.
        StreamParams params = new StreamParams();
        params.seek = seek;
        if (hls) {
            // HLS narrows the allowed formats to m3u8 alone; otherwise formats stays as
            // StreamParams leaves it.
            params.formats = Collections.singletonList("m3u8");
        }
        try {
            return HTTPProxy.getProxyURI(
                    requireServer(file.getServerId()).streamURI(file.getFileId(), params, secure),
                    file);
        } catch (RemoteServerException e) {
            // Server failures reach the caller as a null URI plus a warning log, while
            // URISyntaxException still propagates.
            Log.w(TAG, "No stream URI for " + file, e);
            return null;
        }
    }

    /**
     * The server's own stream URI (not proxied), for a renderer elsewhere on the network.
     */
    public URI getDLNAStreamURI(ZumoFile file, int maxWidth, int maxHeight, int maxBitrate) {
        StreamParams params = new StreamParams();
        params.maxWidth = maxWidth;
        params.maxHeight = maxHeight;
        params.maxBitrate = maxBitrate;
        try {
            // Passes false for secure and wraps nothing in the proxy, so the URI points straight
            // at the server.
            return requireServer(file.getServerId()).streamURI(file.getFileId(), params, false);
        } catch (RemoteServerException e) {
            Log.w(TAG, "No DLNA stream URI for " + file, e);
            return null;
        }
    }

    public URI getPhotoURI(ZumoPhoto photo, boolean secure) throws URISyntaxException {
        URI downloaded = getDownloadedURI(photo);
        if (downloaded != null) {
            return downloaded;
        }
        try {
            // The server's download URI, not routed through the HTTP proxy the way song and video
            // streams are.
            return requireServer(photo.getServerId()).downloadURI(photo.getFileId(), secure);
        } catch (RemoteServerException e) {
            Log.w(TAG, "No photo URI for " + photo, e);
            return null;
        }
    }

    /**
     * Returns null at each missing link: no RemoteFile record, no DOWNLOAD cache entry, or an
     * entry whose file is not cached yet.
     */
    private static URI getDownloadedURI(ZumoFileBase file) {
        RemoteFile remote = RemoteFile.getByFile(file);
        CachedFile download = remote == null ? null
                : CachedFile.getForFileAndType(remote, ResourceType.DOWNLOAD);
        return download != null && download.isCached()
                ? URIHelper.createURI(download.getCachePath()) : null;
    }

    /**
     * Downloads the file's thumbnail (a video folder's by its node id) into destFile.
     */
    public void getThumbnail(ZumoFileBase file, File destFile, int height, int width)
            throws IOException {
        ZumoServer server = requireServer(file.getServerId());
        // Video folders carry a negative file id, so they are fetched by mediaId through the node
        // thumbnail URI. For example, file id -1 with mediaId 7 fetches node 7's thumbnail. Both
        // URI methods take height before width.
        URI uri = (file instanceof ZumoVideoBase && file.getFileId() < 0)
                ? server.videoNodeThumbnailURI(((ZumoVideoBase) file).getMediaId(), height, width, false)
                : server.thumbnailURI(file.getFileId(), height, width, false);
        ServerAPI api = ServerAPI.getInstance();
        HttpResponse response = null;
        try {
            try {
                response = api.executeRequest(new HttpGet(uri), null);
            } catch (IOException e) {
                // Transport errors are rewrapped with the request URI in the message.
                throw RemoteServerException.wrapExceptions("Thumbnail request failed: " + uri, e);
            }
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, or a 200 without a body, is a failure carrying the status
            // code, and destFile is never opened.
            if (statusCode != HttpStatus.SC_OK || response.getEntity() == null) {
                throw new RemoteServerException("Thumbnail failed, statusCode: " + statusCode,
                        statusCode);
            }
            // Creates missing parent directories so FileOutputStream can open the file.
            destFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(destFile);
            try {
                StreamUtils.copyStream(response.getEntity().getContent(), out);
            } finally {
                // Closed in its own finally so the file handle is released even when the copy
                // throws.
                out.close();
            }
        } finally {
            // Runs on every exit, including when executeRequest failed and response is still null.
            api.finishResponse(response);
        }
    }

    /**
     * Example: server s1 and file 42 give "s1/42", while a video folder with file id -1 and
     * mediaId 7 gives "s1/-1/7". Folders are therefore told apart by mediaId even when their
     * negative file ids match.
     */
    private static String failureKey(ZumoFileBase file) {
        return file.getServerId() + "/" + file.getFileId()
                + (file instanceof ZumoVideoBase && file.getFileId() < 0
                        ? "/" + ((ZumoVideoBase) file).getMediaId() : "");
    }

    /**
     * True when fetching this file's thumbnail failed recently.
     */
    public boolean shouldThumbnailFailFast(ZumoFileBase file) {
        return thumbnailFailures.get(failureKey(file)) != null;
    }

    /**
     * getThumbnail itself neither checks nor records these marks.
     */
    public void putThumbnailFailFast(ZumoFileBase file) {
        thumbnailFailures.put(failureKey(file), Boolean.TRUE);
    }

    /* Upload */

    /**
     * Whether the server still has dest; a dest the server never gave an id does not exist there.
     */
    public boolean doesFileExists(File src, RemoteFile dest) throws RemoteServerException {
        // A negative id answers false without any network call.
        if (dest.getFileId() < 0) {
            return false;
        }
        try {
            return requireServer(dest.getServerId()).info(dest.getFileId(), false) != null;
        } catch (RemoteServerException e) {
            // A 404 means the file is gone, so the answer is false; any other server error is
            // rethrown.
            if (e.errorCode() == HttpStatus.SC_NOT_FOUND) {
                return false;
            }
            throw e;
        }
    }

    public ZumoFile putFile(File src, RemoteFile dest, OperationControl control)
            throws RemoteServerException, RequestCancelled {
        // Uploads to dest's remote path on dest's server and returns the server's ZumoFile for the
        // result; control is handed through, and the call can end in RequestCancelled.
        return requireServer(dest.getServerId()).uploadFile(dest.getRemotePath(), src, control);
    }

    public void uploadToSpecialFolder(File src, String serverId, long folderId,
            OperationControl control) throws RemoteServerException, RequestCancelled {
        // Unlike putFile, this targets a folder id instead of a path and returns nothing.
        requireServer(serverId).uploadToSpecialFolder(src, folderId, control);
    }
}
