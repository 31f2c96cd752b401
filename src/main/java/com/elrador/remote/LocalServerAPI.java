/*
 * Builds signed HTTP requests against a local media server and turns their responses into maps.
 * Each public query method fills a parameter map, and generateLocalGetRequest or
 * generateLocalPostRequest add the API version, device model, server id, file id and an
 * Authentication signature before building the URI. executeRemoteRequest then runs the request
 * through ServerAPI. A reset-content status yields ServerAPI.RESET_CONTENT_MAP, any status outside
 * ServerAPI.ACCEPTABLE_STATUSES becomes a RemoteServerException, and the response is handed to
 * finishResponse on every path once one exists. Uploads stream a multipart body through
 * OperationControlMultipartEntity, so progress can be reported or cancelled, and they abort the
 * request if it did not complete.
 */
package com.elrador.remote;

import android.util.Log;

import com.elrador.api.StreamParams;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.DeviceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * Keeps no per-call state in fields; every caller shares the one instance handed out by
 * getInstance.
 */
public class LocalServerAPI {

  private static final String TAG = LocalServerAPI.class.getSimpleName();

  private static LocalServerAPI _instance = null;

  private LocalServerAPI() {
  }

  /**
   * Creates the instance on the first call; later calls return that same object.
   */
  public static LocalServerAPI getInstance() {
    if (_instance == null) {
      _instance = new LocalServerAPI();
    }
    return _instance;
  }

  private HttpGet generateLocalGetRequest(String userId, String authSecret, LocalServerInfo _serverInfo,
                                          String action, long fileId, Map<String, Object> params)
      throws RemoteServerException {

    // ssl is always true here, so every request built by these helpers uses the secure form of
    // constructURI.
    URI uri = generateLocalRequestURI(userId, authSecret, _serverInfo, action, fileId, params, true);
    return new HttpGet(uri);
  }

  private HttpPost generateLocalPostRequest(String userId, String authSecret, LocalServerInfo _serverInfo,
                                            String action, long fileId, Map<String, Object> params)
      throws RemoteServerException {
    URI uri = generateLocalRequestURI(userId, authSecret, _serverInfo, action, fileId, params, true);
    return new HttpPost(uri);
  }

  /**
   * Writes into the caller's map rather than a copy, so a map passed in comes back holding the
   * required and signature entries. The signature step runs after every other entry is added, so
   * it sees the complete parameter set.
   */
  private URI generateLocalRequestURI(String userId, String authSecret, LocalServerInfo _serverInfo,
                                      String action, long fileId, Map<String, Object> params, boolean ssl)
      throws RemoteServerException {
    // A null map is replaced with a fresh one, so callers may omit parameters entirely.
    if (params == null) {
      params = new HashMap<String, Object>();
    }

    // Add required params.
    params.put("api_version", "1.2");
    params.put("device_model", DeviceType.getCurrent().getProduct());

    if (_serverInfo != null) {
      params.put("server_id", _serverInfo.getServerId());
    }

    // Callers pass -1 for no file, which leaves out file_id; 0 counts as a real id and is sent.
    if (fileId >= 0) {
      params.put("file_id", fileId);
    }

    // Add signature params.
    Authentication.getInstance().addSignature(userId, authSecret, params);

    // Create the uri.
    URI uri = APIHelper.createURI(APIHelper.constructURI(_serverInfo, action, ssl), params);

    return uri;
  }

  private Map<String, Object> executeRemoteRequest(HttpRequestBase request) throws RemoteServerException {
    // Default timeout of 10 seconds for calls that give none.
    return executeRemoteRequest(request, 10000);
  }

  /**
   * Turns cancellation into a RemoteServerException so the plain query methods only ever throw
   * that one type.
   */
  private Map<String, Object> executeRemoteRequest(HttpRequestBase request, int timeoutMillis)
      throws RemoteServerException {
    try {
      return executeCancellableRemoteRequest(request, timeoutMillis);
    } catch (RequestCancelled e) {
      // Convert cancelled exception to remote exception.
      throw RemoteServerException.wrapExceptions("Remote request cancelled", e);
    }
  }

  private Map<String, Object> executeCancellableRemoteRequest(HttpRequestBase request)
      throws RequestCancelled, RemoteServerException {
    return executeCancellableRemoteRequest(request, 10000);
  }

  /**
   * Sends the request, checks the status and parses the body into a map, while letting
   * cancellation pass through to callers such as the upload methods.
   */
  private Map<String, Object> executeCancellableRemoteRequest(HttpRequestBase request, int timeoutMillis)
      throws RequestCancelled, RemoteServerException {

    HttpResponse response = null;
    try {
      response = ServerAPI.getInstance().executeRequest(request, null, null, null, timeoutMillis);

      int statusCode = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();

      // Status 205 returns the shared constant map without reading the body; the finally block
      // still finishes the response.
      if (statusCode == HttpStatus.SC_RESET_CONTENT) {
        return ServerAPI.RESET_CONTENT_MAP;
      } else if (!ServerAPI.ACCEPTABLE_STATUSES.contains(statusCode)) {
        // For a rejected status, the body text is read and put into the exception message together
        // with the status code.
        String text = APIHelper.getResponseText(entity.getContent());
        throw new RemoteServerException("Server returned failure: statusCode: " + statusCode + ", text: " + text,
            statusCode);
      }

      // A response with no entity yields null, so callers must allow for a null map.
      return entity == null ? null : APIHelper.getResponseMap(entity.getContent());
    } catch (RequestCancelled r) {
      throw r;
    } catch (IOException ioe) {
      throw RemoteServerException.wrapExceptions("Remote request failed: " + request, ioe);
    } finally {
      // Runs on success, on rejected statuses, on the 205 shortcut and after I/O errors, whenever
      // a response was received.
      if (response != null) {
        ServerAPI.getInstance().finishResponse(response);
      }
    }
  }


  public Map<String, Object> getVideoNodes(String userId, String authSecret, LocalServerInfo serverInfo,
                                           long parentId) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    // A parentId of zero or less sends no parent_id.
    if (parentId > 0) {
      params.put("parent_id", parentId);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_video_nodes", -1, params);
    return executeRemoteRequest(request);
  }

  public Map<String, Object> getMetadataCounts(String userId, String authSecret, LocalServerInfo serverInfo,
                                               boolean includeCalendarAlbums) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("calendar_albums", includeCalendarAlbums);
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_metadata_counts", -1, params);
    // Uses a 30 second timeout instead of the 10 second default.
    return executeRemoteRequest(request, 30000);
  }

  /**
   * Each paging value is sent only when positive. For example, mtime 0, startId 500 and size 100
   * send only start_id=500 and size=100. Uses a 30 second timeout.
   */
  public Map<String, Object> getChangedSongs(String userId, String authSecret, LocalServerInfo serverInfo, long mtime,
                                             long startId, long size) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (mtime > 0) {
      params.put("mtime", mtime);
    }
    if (startId > 0) {
      params.put("start_id", startId);
    }
    if (size > 0) {
      params.put("size", size);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_changed_songs", -1, params);
    return executeRemoteRequest(request, 30000);
  }

  /**
   * Same parameter rules as getChangedSongs, but with the 10 second default timeout.
   */
  public Map<String, Object> getChangedVideos(String userId, String authSecret, LocalServerInfo serverInfo, long mtime,
                                              long startId, long size) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (mtime > 0) {
      params.put("mtime", mtime);
    }
    if (startId > 0) {
      params.put("start_id", startId);
    }
    if (size > 0) {
      params.put("size", size);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_changed_videos", -1, params);
    return executeRemoteRequest(request);
  }

  /**
   * Same parameter rules as getChangedSongs, with the 10 second default timeout.
   */
  public Map<String, Object> getChangedPhotos(String userId, String authSecret, LocalServerInfo serverInfo, long mtime,
                                              long startId, long size) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (mtime > 0) {
      params.put("mtime", mtime);
    }
    if (startId > 0) {
      params.put("start_id", startId);
    }
    if (size > 0) {
      params.put("size", size);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_changed_photos", -1, params);
    return executeRemoteRequest(request);
  }

  /**
   * Same parameter rules as getChangedSongs, with a 60 second timeout.
   */
  public Map<String, Object> getChangedPlaylists(String userId, String authSecret, LocalServerInfo serverInfo,
                                                 long mtime, long startId, long size) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (mtime > 0) {
      params.put("mtime", mtime);
    }
    if (startId > 0) {
      params.put("start_id", startId);
    }
    if (size > 0) {
      params.put("size", size);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_changed_playlists", -1,
        params);
    return executeRemoteRequest(request, 60000);
  }

  public Map<String, Object> getChangedPhotoAlbums(String userId, String authSecret, LocalServerInfo serverInfo,
                                                   long mtime, long startId, long size, boolean noContents,
                                                   boolean calendarAlbums) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (mtime > 0) {
      params.put("mtime", mtime);
    }
    if (startId > 0) {
      params.put("start_id", startId);
    }
    if (size > 0) {
      params.put("size", size);
    }
    // Unlike the paging values, both flags are always sent, even when false.
    params.put("no_content", noContents);
    params.put("calendar_albums", calendarAlbums);
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_changed_photo_albums", -1,
        params);
    return executeRemoteRequest(request, 60000);
  }

  public Map<String, Object> getPhotosAlbumContents(String userId, String authSecret, LocalServerInfo serverInfo,
                                                    long albumId, String guid, long startId, long size)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    // album_id is always sent, even when zero or negative; guid is added only when non-null.
    params.put("album_id", albumId);
    if (guid != null) {
      params.put("guid", guid);
    }
    if (startId > 0) {
      params.put("start_id", startId);
    }
    if (size > 0) {
      params.put("size", size);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_photo_album_contents", -1,
        params);
    return executeRemoteRequest(request);
  }


  /**
   * Combines the stream parameters with the locale string from ServerAPI, for the file given by
   * fileId.
   */
  public Map<String, Object> getMediaInfo(String userId, String authSecret, LocalServerInfo serverInfo, long fileId,
                                          StreamParams streamParams) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    addStreamParams(streamParams, params);

    params.put("locale", ServerAPI.getInstance().getLocaleString());

    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_media_info", fileId, params);
    return executeRemoteRequest(request);
  }

  public Map<String, Object> list(String userId, String authSecret, LocalServerInfo serverInfo, long fileId,
                                  long startId, int pageSize) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    // Unlike the changed-item queries, start_id and size are always sent, including zero.
    params.put("start_id", startId);
    params.put("size", pageSize);

    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "list", fileId, params);
    return executeRemoteRequest(request);
  }

  public Map<String, Object> getStorageInfo(String userId, String authSecret, LocalServerInfo serverInfo)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();

    // Sends only the required and signature parameters.
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "get_storage_info", -1, params);
    return executeRemoteRequest(request);

  }

  /**
   * Uploads the whole file in a single multipart POST, declaring its full length and marking it
   * complete.
   */
  public Map<String, Object> uploadFile(String userId, String authSecret, LocalServerInfo serverInfo, String path,
                                        File file, OperationControl control) throws RequestCancelled,
      RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("path", path);
    params.put("length", file.length());
    params.put("complete", true);

    HttpPost request = null;
    try {
      request = generateLocalPostRequest(userId, authSecret, serverInfo, "update_file", -1, params);
      MultipartEntity entity = new OperationControlMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, control);
      entity.addPart("file", new FileBody(file));
      request.setEntity(entity);

      // A cancellation thrown by the control during streaming surfaces here as RequestCancelled.
      Map<String, Object> results = executeCancellableRemoteRequest(request);
      // Cleared only after success, so the finally block aborts the request whenever an exception
      // escaped. If building the request itself fails, request is still null and nothing is
      // aborted.
      request = null;
      return results;
    } catch (RequestCancelled r) {
      Log.i(TAG, "Cancelled uploading file=" + file);
      throw r;
    } catch (RemoteServerException rse) {
      Log.i(TAG, "Error uploading file=" + file + ", reason=" + rse.getMessage());
      throw rse;
    } finally {
      if (request != null) {
        request.abort();
      }
    }
  }

  /**
   * Works in two steps: it asks the server how much of the file it already holds, then posts the
   * remainder from that offset.
   */
  public void uploadToSpecialFolder(String userId, String authSecret, LocalServerInfo serverInfo, File file,
                                    long specialFolderId, OperationControl control) throws RequestCancelled,
      RemoteServerException {

    // Map special folder id to location for upload
    String location = null;
    // Only id -100 maps to a location; any other id throws before any network call is made.
    if (specialFolderId == -100L) {
      location = "$photo";
    }

    if (location == null) {
      // Only supported for the photo folder
      throw new RemoteServerException("Server does not support non-photo uploads currently");
    }

    long offset = 0;
    // Get the resume offset
    HttpGet getRequest = null;
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("location", location);
    params.put("file_name", file.getName());
    params.put("length", file.length());

    getRequest =
        generateLocalGetRequest(userId, authSecret, serverInfo, "get_auto_upload_progress", -1, params);

    try {
      // Get the response
      Map<String, Object> response = executeRemoteRequest(getRequest);
      if (response != null) {
        // A response without resume_offset leaves the offset at 0.
        offset = APIHelper.getLongValue(response, "resume_offset", 0);
      }

    } catch (RemoteServerException ex) {
      // A failed progress query does not stop the upload; it simply starts from byte 0.
      Log.w(TAG, "Cannot retrieve resume offset, uploading from 0", ex);
    }

    // Do the upload with the offset from the server
    params = new HashMap<String, Object>();
    params.put("location", location);
    params.put("file_name", file.getName());
    params.put("last_modified", file.lastModified());
    params.put("length", file.length());
    // With a positive offset, the server gets resume_offset and the control is told the offset
    // before any bytes flow. For example, with offset 4096, the control first sees 4096, the
    // stream skips 4096 bytes and the entity counts on from 4096.
    if (offset > 0) {
      params.put("resume_offset", offset);
      if (control != null) {
        control.continueOperation(offset);
      }
    }
    HttpPost request = null;
    FileInputStream instream;
    try {
      // Opened before the main try block so the finally block can always close it; a missing file
      // becomes a RemoteServerException.
      instream = new FileInputStream(file);
    } catch (FileNotFoundException ex) {
      throw RemoteServerException.wrapExceptions("File not found", ex);
    }

    try {
      request = generateLocalPostRequest(userId, authSecret, serverInfo, "store_auto_upload", -1, params);
      OperationControlMultipartEntity entity = new OperationControlMultipartEntity(
          HttpMultipartMode.BROWSER_COMPATIBLE, control);
      if (offset > 0) {
        // Makes the progress reports count from the resume point rather than from zero.
        entity.setOffset(offset);
      }

      // Skip the already-uploaded part of the file
      instream.skip(offset);
      entity.addPart("file", new InputStreamBody(instream, file.getName()));
      request.setEntity(entity);
      // The response map is not used; success is signalled only by the absence of an exception.
      executeCancellableRemoteRequest(request);
      request = null;
    } catch (RequestCancelled r) {
      Log.i(TAG, "Cancelled uploading file=" + file);
      throw r;
    } catch (RemoteServerException rse) {
      Log.i(TAG, "Error uploading file=" + file + ", reason=" + rse.getMessage());
      throw rse;
    } catch (IOException ie) {
      Log.i(TAG, "IOException during upload", ie);
    } finally {
      // The input stream is closed on every path, and any error while closing is ignored.
      try {
        instream.close();
      } catch (IOException ieClose) {

      }
      if (request != null) {
        request.abort();
      }
    }

  }

  public Map<String, Object> info(String userId, String authSecret, LocalServerInfo serverInfo, long fileId,
                                  boolean includeAncestors) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (includeAncestors) {
      params.put("include_ancestors", includeAncestors);
    }
    HttpRequestBase request = generateLocalGetRequest(userId, authSecret, serverInfo, "info", fileId, params);
    return executeRemoteRequest(request);
  }

  /**
   * Builds a signed URI for fetching a resource without executing it. It adds the required
   * parameters itself because it needs video_node_id and combined_aggregate_node_id, the action
   * from resourceType and the caller's secure flag instead of a fixed ssl value.
   */
  public URI createResourceURI(String userId, String authSecret, LocalServerInfo serverInfo, long fileId,
                               long videoNodeId, long combinedAggregateNodeId, StreamParams streamParams,
                               ResourceType resourceType, boolean secure) throws RemoteServerException {

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("api_version", "1.2");
    params.put("device_model", DeviceType.getCurrent().getProduct());

    if (serverInfo != null) {
      params.put("server_id", serverInfo.getServerId());
    }

    if (fileId >= 0) {
      params.put("file_id", fileId);
    }

    // As with fileId, a negative node id leaves its parameter out, and 0 is sent.
    if (videoNodeId >= 0) {
      params.put("video_node_id", videoNodeId);
    }

    if (combinedAggregateNodeId >= 0) {
      params.put("combined_aggregate_node_id", combinedAggregateNodeId);
    }

    addStreamParams(streamParams, params);

    // Add signature params.
    Authentication.getInstance().addSignature(userId, authSecret, params);

    // Create the uri.
    URI uri = null;

    // Any failure is logged, but only a RemoteServerException is rethrown; any other exception
    // makes the method return null.
    try {
      uri = APIHelper.createURI(APIHelper.constructURI(serverInfo, resourceType.getZCAction(), secure), params);

    } catch (Exception e) {
      Log.w(TAG, "failed to create URI", e);
      if (e instanceof RemoteServerException) {
        RemoteServerException rse = (RemoteServerException) e;
        throw rse;
      }
    }
    return uri;

  }

  /**
   * Copies only stream settings that are set: positive numbers, a non-null formats value and a
   * true forceTranscode. Either map being null makes the call do nothing. The seek value is sent
   * under the name signed_seek.
   */
  @SuppressWarnings("deprecation")
  private void addStreamParams(StreamParams streamParams, Map<String, Object> outputParams) {
    if (streamParams == null) {
      return;
    }
    if (outputParams == null) {
      return;
    }

    if (streamParams.formats != null) {
      outputParams.put("format", streamParams.formats);
    }
    if (streamParams.bitrate > 0) {
      outputParams.put("bitrate", streamParams.bitrate);
    }
    if (streamParams.maxBitrate > 0) {
      outputParams.put("max_bitrate", streamParams.maxBitrate);
    }
    if (streamParams.width > 0) {
      outputParams.put("width", streamParams.width);
    }
    if (streamParams.height > 0) {
      outputParams.put("height", streamParams.height);
    }
    if (streamParams.maxWidth > 0) {
      outputParams.put("max_width", streamParams.maxWidth);
    }
    if (streamParams.maxHeight > 0) {
      outputParams.put("max_height", streamParams.maxHeight);
    }
    if (streamParams.seek > 0) {
      outputParams.put("signed_seek", streamParams.seek);
    }
    if (streamParams.forceTranscode) {
      outputParams.put("force_transcode", streamParams.forceTranscode);
    }
    if(streamParams.videoDelay > 0) {
      outputParams.put("video_delay", streamParams.videoDelay);	
    }
    
    
  }
  
}
