/*
 * Offers a per-credentials facade over ServerAPI alone, cached in a static map in the same way as
 * the local-server facade. Each call fetches ServerAPI.getInstance() when it runs and passes the
 * stored token and auth secret. The one exception is info, which hands over the whole credentials
 * object. The four URI builders differ only in the ResourceType they request.
 */
package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.ServerAPI;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ZumoDriveAPI {
    
    /**
     * Grows on first use of each key and is never cleared here. Lookup relies on UserCredentials'
     * equals and hashCode.
     */
    private static Map<UserCredentials, ZumoDriveAPI> apiInstances = new HashMap<UserCredentials, ZumoDriveAPI>();
    
    private UserCredentials credentials;
    
    private ZumoDriveAPI(UserCredentials credentials) {
        this.credentials = credentials;
    }
    
    /**
     * Returns the cached facade for equal credentials, creating it on the first request.
     */
    public static ZumoDriveAPI getInstance(UserCredentials credentials) {
        if (!apiInstances.containsKey(credentials)) {
            apiInstances.put(credentials, new ZumoDriveAPI(credentials));
        }
        return apiInstances.get(credentials);
    }

    // Server sync related functions 
    public Map<String, Object> getChangedSongs(long mtime, long startId, int size) throws RemoteServerException {
        return ServerAPI.getInstance().getChangedSongs(credentials.getToken(), credentials.getUserAuthSecret(), mtime, startId, size);
    }

    public Map<String, Object> getChangedPhotoAlbums(long mtime, long startId, int size) throws RemoteServerException {
        return ServerAPI.getInstance().getChangedPhotoAlbums(credentials.getToken(), credentials.getUserAuthSecret(), mtime, startId, size);
    }
    
    /**
     * Treats a fileId of zero or below as the root and sends path "/". Positive ids send a null
     * path and rely on the id alone. lastModified is forwarded as given.
     */
    public Map<String, Object> info(long fileId, long lastModified) throws RemoteServerException {
        String path = null;
        // using root folder construct
        if (fileId <= 0) {
            path = "/";
        }
        return ServerAPI.getInstance().getInfo(credentials, fileId, path, lastModified);
    }
    
    public URI downloadURI(long fileId, boolean secure) throws RemoteServerException {
        return ServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), fileId, ResourceType.DOWNLOAD, secure);
    }

    public URI streamURI(long fileId, boolean secure) throws RemoteServerException {
        return ServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), fileId, ResourceType.STREAM, secure);
    }

    /**
     * The parameter is named id rather than fileId, but it goes into the same slot as the id in
     * the other URI builders.
     */
    public URI thumbnailURI(long id, boolean secure) throws RemoteServerException {
        return ServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), id, ResourceType.THUMBNAIL, secure);
    }

    public URI previewURI(long fileId,  boolean secure) throws RemoteServerException {
        return ServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), fileId, ResourceType.PREVIEW, secure);
    }

}
