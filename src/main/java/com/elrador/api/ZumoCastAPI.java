/*
 * Wraps remote calls for one set of user credentials, sending the credentials' token and user auth
 * secret with every request. Listing local servers and checking for client updates go through the
 * shared ServerAPI. File, media and sync calls go to a chosen local server through LocalServerAPI.
 * Instances are cached in a static map keyed by credentials, so getInstance hands back one facade
 * per key. Most methods return the back end's raw map, and the URI builders fill unused id slots
 * with -1.
 */
package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.remote.LocalServerAPI;
import com.elrador.remote.ServerAPI;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZumoCastAPI {
    
    /**
     * Filled lazily by getInstance and never pruned here. Lookups depend on how UserCredentials
     * defines equals and hashCode.
     */
    private static Map<UserCredentials, ZumoCastAPI> apiInstances = new HashMap<UserCredentials, ZumoCastAPI>();
    /**
     * Captured once at construction and used only for the server list and client update calls.
     * Local-server calls fetch LocalServerAPI.getInstance() on each call instead.
     */
    private ServerAPI api;
    
    private UserCredentials credentials;
    
    /**
     * Private so that callers must go through the per-credentials cache.
     */
    private ZumoCastAPI(UserCredentials credentials) {
        this.credentials = credentials;
        api = ServerAPI.getInstance();
    }
    
    /**
     * The first call for a key builds and stores a facade. Later calls with an equal key return
     * that same object.
     */
    public static ZumoCastAPI getInstance(UserCredentials credentials) {
        if (!apiInstances.containsKey(credentials)) {
            apiInstances.put(credentials, new ZumoCastAPI(credentials));
        }
        return apiInstances.get(credentials);
    }

    /**
     * Turns each raw server entry into a LocalServerInfo, keeping the back end's order and count.
     * Connection probing runs only when checkConnections is true.
     */
    public List<LocalServerInfo> getLocalServerInfo(boolean checkConnections) throws RemoteServerException {
        List<Object> localServers = api.getLocalServerInfo(credentials.getToken(), credentials.getUserAuthSecret());
        List<LocalServerInfo> localServerObjects = new ArrayList<LocalServerInfo>(localServers.size());
        for (Object localServer : localServers) {
            LocalServerInfo serverObject = new LocalServerInfo();
            // The unchecked cast expects every element to be a Map<String, Object>; any other
            // element type throws ClassCastException.
            serverObject.updateFromServer((Map<String, Object>)localServer);
            localServerObjects.add(serverObject);
            // The object is already in the result list, so the refresh updates the returned entry
            // in place. Servers not last seen online skip the probe.
            if (checkConnections && serverObject.isLastOnline()) {
                serverObject.refreshConnectionStatus();
            }
        }
        return localServerObjects;
    }
    
    /**
     * Forwards streamParams so the local server can describe the file as it would be streamed with
     * those settings.
     */
    public Map<String, Object> getMediaFileInfo(LocalServerInfo serverInfo, long fileId, StreamParams streamParams) throws RemoteServerException {
        return LocalServerAPI.getInstance().getMediaInfo(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, streamParams);
    }
    
    // Server sync related functions 
    public Map<String, Object> getMetadataCounts(LocalServerInfo serverInfo, boolean includeCalendarAlbums)
            throws RemoteServerException {
        return LocalServerAPI.getInstance().getMetadataCounts(credentials.getToken(),
                credentials.getUserAuthSecret(), serverInfo, includeCalendarAlbums);
    }

    /**
     * Pages through changed songs: mtime, startId and size pass straight through. The video, photo
     * and playlist variants below use the same paging shape.
     */
    public Map<String, Object> getChangedSongs(LocalServerInfo serverInfo, long mtime,
            long startId, int size) throws RemoteServerException {
        return LocalServerAPI.getInstance().getChangedSongs(credentials.getToken(), credentials.getUserAuthSecret(),
                serverInfo, mtime, startId, size);
    }

    public Map<String, Object> getChangedVideos(LocalServerInfo serverInfo, long mtime,
            long startId, int size) throws RemoteServerException {
        return LocalServerAPI.getInstance().getChangedVideos(credentials.getToken(), credentials.getUserAuthSecret(),
                serverInfo, mtime, startId, size);
    }

    public Map<String, Object> getChangedPhotos(LocalServerInfo serverInfo, long mtime,
            long startId, int size) throws RemoteServerException {
        return LocalServerAPI.getInstance().getChangedPhotos(credentials.getToken(), credentials.getUserAuthSecret(),
                serverInfo, mtime, startId, size);
    }

    public Map<String, Object> getChangedPlaylists(LocalServerInfo serverInfo, long mtime,
            long startId, int size) throws RemoteServerException {
        return LocalServerAPI.getInstance().getChangedPlaylists(
                credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
                mtime, startId, size);
    }

    /**
     * Adds two flags to the usual paging arguments, both forwarded unchanged.
     */
    public Map<String, Object> getChangedPhotoAlbums(LocalServerInfo serverInfo, long mtime,
            long startId, int size, boolean noContents, boolean calendarAlbums) throws RemoteServerException {
        return LocalServerAPI.getInstance().getChangedPhotoAlbums(credentials.getToken(), credentials.getUserAuthSecret(),
                serverInfo, mtime, startId, size, noContents, calendarAlbums);
    }

    /**
     * Unlike the change feeds, size is a long here. The album is addressed by both albumId and
     * guid.
     */
    public Map<String, Object> getPhotoAlbumContents(LocalServerInfo serverInfo, long albumId, String guid,
            long startId, long size) throws RemoteServerException {
        return LocalServerAPI.getInstance().getPhotosAlbumContents(credentials.getToken(), credentials.getUserAuthSecret(),
                serverInfo, albumId, guid, startId, size);
    }

    public Map<String, Object> getVideoNodes(LocalServerInfo serverInfo, long parentId) throws RemoteServerException {
        return LocalServerAPI.getInstance().getVideoNodes(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, parentId);
    }

    /**
     * Lists the children of fileId one page at a time, starting at startId with up to pageSize
     * entries.
     */
    public Map<String, Object> list(LocalServerInfo serverInfo, long fileId, long startId, int pageSize) throws RemoteServerException {
        return LocalServerAPI.getInstance().list(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId,
                startId, pageSize);
    }

    public Map<String, Object> info(LocalServerInfo serverInfo, long fileId, boolean includeAncestors) throws RemoteServerException {
        return LocalServerAPI.getInstance().info(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, includeAncestors);
    }

    /**
     * Only the file id matters for a download. Both secondary id slots get -1 and the stream
     * params are null.
     */
    public URI downloadURI(LocalServerInfo serverInfo, long fileId, boolean secure) throws RemoteServerException {
        return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, null, ResourceType.DOWNLOAD, secure);
    }

    /**
     * Drops the first path segment before uploading; for example, "/share/music/a.mp3" has its
     * next slash at index 6 and becomes "/music/a.mp3". A path with no slash after index 0 makes
     * indexOf return -1, and substring then throws. Free space is read before uploading.
     */
    public Map<String, Object> uploadFile(LocalServerInfo serverInfo, String path, File file, OperationControl control) throws RequestCancelled, RemoteServerException {
        String remotePath = path.substring(path.indexOf("/", 1));
        Map<String, Object> storageInfo = LocalServerAPI.getInstance().getStorageInfo(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo);
        // "storage_left" must be present as a Long; otherwise the cast or the unboxing throws.
        long freeSpace = (Long) storageInfo.get("storage_left");
        // A file exactly as large as the free space still goes ahead. Only a strictly larger file
        // is refused, and that is signalled with null rather than an exception.
        if (file.length() > freeSpace) {
            return null;
        }
        Map<String, Object> fileInfo = LocalServerAPI.getInstance().uploadFile(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, remotePath, file, control);
        // A successful upload reply wraps the new file's details under "file_info". A null reply,
        // or one without that key, becomes a RemoteServerException.
        if ((fileInfo != null) && (fileInfo.containsKey("file_info"))) {
            return (Map<String, Object>) fileInfo.get("file_info");
        }
        throw new RemoteServerException("Error uploading file");
    }

    public void uploadToSpecialFolder(LocalServerInfo serverInfo, File src, long specialFolderId, OperationControl control)
            throws RequestCancelled, RemoteServerException {
        LocalServerAPI.getInstance().uploadToSpecialFolder(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, src, specialFolderId, control);
    }
    
    /**
     * Same slot layout as downloadURI, but the stream params are passed through so the URI carries
     * them.
     */
    public URI streamURI(LocalServerInfo serverInfo, long fileId, StreamParams streamParams, boolean secure) throws RemoteServerException {
        return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, streamParams, ResourceType.STREAM, secure);
    }

    /**
     * Builds fresh StreamParams that set only the maximum height and width, and addresses the file
     * by its id in the first slot.
     */
    public URI thumbnailURI(LocalServerInfo serverInfo, long fileId, int height, int width, boolean secure) throws RemoteServerException {
        StreamParams params = new StreamParams();
        params.maxHeight = height;
        params.maxWidth = width;
        return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, params, ResourceType.THUMBNAIL, secure);
    }
    
    /**
     * Puts -1 in the file id slot and nodeId in the second slot, so the same THUMBNAIL resource
     * type targets a video node instead of a file.
     */
    public URI videoNodeThumbnailURI(LocalServerInfo serverInfo, long nodeId, int height, int width, boolean secure) throws RemoteServerException {
        StreamParams params = new StreamParams();
        params.maxHeight = height;
        params.maxWidth = width;
        return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, -1, nodeId, -1, params, ResourceType.THUMBNAIL, secure);
    }
    
    /* Client API calls */
    public Map<String, Object> getClientUpdateInfo(String client, int versionCode) throws RemoteServerException {
        // Sent through ServerAPI, not a local server, so no LocalServerInfo is needed.
        return api.getClientUpdateInfo(credentials.getToken(), credentials.getUserAuthSecret(), client, versionCode);
    }

}
