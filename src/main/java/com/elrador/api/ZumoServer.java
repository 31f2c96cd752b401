/*
 * Routes file, media, sync and link requests for one user to one of two backends: ZumoCastAPI when
 * a LocalServerInfo is held, ZumoDriveAPI when it is null. Each request method checks the server
 * field, calls the chosen backend through getInstance(credentials), and wraps the returned map in
 * a result type, giving null when the map is null. Some operations throw
 * UnsupportedOperationException when there is no server. Others do nothing or return null in that
 * case. getLocalServerInfo and getClientUpdateInfo always use ZumoCastAPI. equals and hashCode
 * both compare the two fields, so instances built from equal inputs match.
 */
package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumContentsSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.configuration.BrandSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZumoServer
{
	/**
	 * Passed to every backend getInstance call, and part of equality and hashing.
	 */
	private final UserCredentials credentials;
	/**
	 * A null value selects the drive mode, and every branch below tests this field to choose a
	 * backend.
	 */
	private final LocalServerInfo server;

	public ZumoServer(final UserCredentials credentials,
					  final LocalServerInfo serverInfo)
	{
		this.credentials = credentials;
		this.server = serverInfo;
	}

	public LocalServerInfo getServerInfo()
	{
		return server;
	}

	public boolean isOnline()
	{
		// In drive mode this reports online without asking anything; otherwise the server
		// description decides.
		return (isZumoDrive()) ? true : server.isOnline();
	}

	public String getApiVersion()
	{
		// Drive mode reports the fixed string "0.99" instead of asking a server.
		return isZumoDrive() ? "0.99" : server.getApiVersion();
	}

	public boolean isZumoDrive()
	{
		return (server == null);
	}

	/**
	 * Only the cast backend is asked; in drive mode no request is made and null is returned. A
	 * response without a "files" key also gives null rather than an empty list.
	 */
	public List<ZumoFile> list(final long fileId, final long startId, final int pageSize)
			throws RemoteServerException
	{
		Map<String, Object> object = null;

		if (server != null)
		{
			object = ZumoCastAPI.getInstance(credentials).list(server, fileId, startId, pageSize);
		}

		List<ZumoFile> files = null;
		if (object != null && object.containsKey("files"))
		{
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> filesMapList = (List<Map<String,Object>>) object.get("files");
			files = new ArrayList<ZumoFile>(filesMapList.size());
			for (Map<String,Object> mapObject: filesMapList)
			{
				// Entries are wrapped one by one in response order.
				files.add(new ZumoFile(mapObject));
			}
		}

		return files;
	}

	public List<ZumoVideo> getVideoNodes(final long parentId)
			throws RemoteServerException
	{
		// Video nodes exist only on the cast backend, so drive mode throws before any request.
		if (isZumoDrive())
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support Video Nodes");

		Map<String, Object> object =
			ZumoCastAPI.getInstance(credentials).getVideoNodes(server, parentId);

		List<ZumoVideo> videos = null;
		if (object != null && object.containsKey("children"))
		{
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> videosList = (List<Map<String,Object>>) object.get("children");
			videos = new ArrayList<ZumoVideo>(videosList.size());
			for (Map<String,Object> mapObject: videosList)
			{
				// Each video keeps a reference to the server it came from.
				videos.add(new ZumoVideo(mapObject, server));
			}
		}

		return videos;
	}

	public MediaInfo getMediaInfo(final long videoId, StreamParams streamParams)
			throws RemoteServerException
	{
		if (isZumoDrive())
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support Media Info");

		Map<String, Object> object =
			ZumoCastAPI.getInstance(credentials).getMediaFileInfo(server, videoId, streamParams);
		// A null response map gives a null result rather than an empty MediaInfo.
		MediaInfo info = (object != null) ? new MediaInfo(object, server) : null;
		return info;
	}

	/**
	 * Both backends are supported, but only the cast path forwards returnParent; the drive path
	 * passes 0 and drops that flag.
	 */
	public ZumoFile info(final long fileId, final boolean returnParent)
			throws RemoteServerException
	{
		Map<String, Object> object = null;
		ZumoFile file = null;

		if (server != null)
		{
			object = ZumoCastAPI.getInstance(credentials).info(server, fileId, returnParent);
		}
		else
		{
			object = ZumoDriveAPI.getInstance(credentials).info(fileId, 0);
		}

		if (object != null)
		{
			file = new ZumoFile(object);
		}

		return file;
	}

	public MetadataCounts getMetadataCounts(boolean includeCalendarAlbums)
			throws RemoteServerException
	{
		if (server == null)
		{
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support getting metadata counts");
		}

		Map<String, Object> object =
				ZumoCastAPI.getInstance(credentials).getMetadataCounts(server,
						includeCalendarAlbums);

		MetadataCounts meta = (object != null) ? new MetadataCounts(object) : null;
		return meta;
	}

	public MusicSyncResults getChangedSongs(final long mtime, final long startId, final int size)
			throws RemoteServerException
	{
		Map<String, Object> object = null;

		if (server != null)
		{
			object = ZumoCastAPI.getInstance(credentials).getChangedSongs(server, mtime, startId, size);
		}
		else
		{
			object = ZumoDriveAPI.getInstance(credentials).getChangedSongs(mtime, startId, size);
		}

		// In drive mode server is null here, so the results object is built without a server
		// reference.
		MusicSyncResults results = (object != null) ? new MusicSyncResults(object, server) : null;
		return results;
	}

	public VideoSyncResults getChangedVideos(final long mtime, final long startId, final int size)
			throws RemoteServerException
	{
		if (server == null)
		{
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support listing changed videos");
		}

		Map<String, Object> object =
				ZumoCastAPI.getInstance(credentials).getChangedVideos(server, mtime, startId, size);

		VideoSyncResults results = (object != null) ? new VideoSyncResults(object, server) : null;
		return results;
	}

	public PhotoSyncResults getChangedPhotos(final long mtime, final long startId, final int size)
			throws RemoteServerException
	{
		if (server == null)
		{
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support listing changed photos");
		}

		Map<String, Object> object =
				ZumoCastAPI.getInstance(credentials).getChangedPhotos(server, mtime, startId, size);

		PhotoSyncResults results = (object != null) ? new PhotoSyncResults(object, server) : null;
		return results;
	}

	/**
	 * The drive path ignores startId and size and always requests the changed songs from start 0
	 * with a page size of 1. It then parses that response as playlist results.
	 */
	public PlaylistSyncResults getChangedPlaylists(final long mtime, final long startId, final int size)
			throws RemoteServerException
	{
		Map<String, Object> object = null;

		if (server != null)
		{
			object = ZumoCastAPI.getInstance(credentials).
				getChangedPlaylists(server, mtime, startId, size);
		}
		else
		{
			// Playlists are read from the changed songs listing here.
			object = ZumoDriveAPI.getInstance(credentials).getChangedSongs(mtime, 0, 1);
		}

		PlaylistSyncResults results = (object != null) ? new PlaylistSyncResults(object, server) : null;
		return results;
	}

	/**
	 * The two include flags reach only the cast backend; the drive call takes mtime, startId and
	 * size alone.
	 */
	public PhotoAlbumSyncResults getChangedPhotoAlbums(final long mtime, final long startId, final int size,
			final boolean includeEmptiedAlbums, final boolean includeCalendarAlbums)
					throws RemoteServerException
	{
		Map<String, Object> object = null;

		if (server != null)
		{
			object = ZumoCastAPI.getInstance(credentials)
					.getChangedPhotoAlbums(server, mtime, startId, size, includeEmptiedAlbums,
							includeCalendarAlbums);
		}
		else
		{
			object = ZumoDriveAPI.getInstance(credentials).getChangedPhotoAlbums(mtime, startId,
					size);
		}

		return (object != null) ? new PhotoAlbumSyncResults(object, server) : null;
	}

	public PhotoAlbumContentsSyncResults getPhotoAlbumContents(long albumId, String mediaCodecs,
		long mtime, long size) throws RemoteServerException
	{
		if (server == null)
		{
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support listing photo album contents");
		}


		Map<String, Object> object = ZumoCastAPI.getInstance(credentials)
				.getPhotoAlbumContents(server, albumId, mediaCodecs, mtime, size);

		// Unlike its siblings, this never returns null: the response map goes to the constructor
		// even if it is null.
		PhotoAlbumContentsSyncResults results = new PhotoAlbumContentsSyncResults(object, server);
		return results;
	}

	public List<LocalServerInfo> getLocalServerInfo(boolean recalculate_addresses) throws RemoteServerException
	{
		// Always sent to the cast backend, even in drive mode, since the held server is not used.
		return ZumoCastAPI.getInstance(credentials).getLocalServerInfo(recalculate_addresses);
	}

	public URI downloadURI(final long fileId, boolean secure) throws RemoteServerException
	{
		// The drive variant takes no server argument; fileId and secure are forwarded to either
		// backend.
		return (server != null) ? ZumoCastAPI.getInstance(credentials).downloadURI(server, fileId, secure)
				: ZumoDriveAPI.getInstance(credentials).downloadURI(fileId, secure);
	}

	/**
	 * Throws without a server; returns null when the upload was refused for lack of space.
	 */
	public ZumoFile uploadFile(String uri, File file, OperationControl opControl)
			throws RequestCancelled, RemoteServerException
	{
		if (server == null)
			throw new UnsupportedOperationException("Uploading not currently supported in " + BrandSettings.getZumoDriveBrandName());

		// opControl is passed through so the upload can be controlled while it runs;
		// RequestCancelled propagates to the caller.
		Map<String, Object> fileInfo = ZumoCastAPI.getInstance(credentials).uploadFile(server, uri, file, opControl);
		ZumoFile uploadedFile = (fileInfo != null) ? new ZumoFile(fileInfo) : null;
		return uploadedFile;
	}

	/**
	 * In drive mode this returns without a request or an exception, unlike uploadFile, which
	 * throws.
	 */
	public void uploadToSpecialFolder(File src, long specialFolderId, OperationControl opControl)
			throws RequestCancelled, RemoteServerException
	{
		if (server != null)
		{
			ZumoCastAPI.getInstance(credentials).uploadToSpecialFolder(server, src, specialFolderId, opControl);
		}
	}

	/**
	 * streamParams reaches only the cast backend; the drive path drops it.
	 */
	public URI streamURI(final long fileId, StreamParams streamParams, boolean secure) throws RemoteServerException
	{
		return (server != null) ? ZumoCastAPI.getInstance(credentials).streamURI(server, fileId,
				streamParams, secure)
				: ZumoDriveAPI.getInstance(credentials).streamURI(fileId, secure);
	}

	public URI thumbnailURI(final long fileId, boolean secure) throws RemoteServerException
	{
		// Default thumbnail size is 160 by 160.
		return thumbnailURI(fileId, 160, 160, secure);
	}

	public URI thumbnailURI(final long fileId, final int height, final int width, boolean secure)
			throws RemoteServerException
	{
		// height and width only matter on the cast path; the drive variant takes just fileId and
		// secure.
		return (server != null) ? ZumoCastAPI.getInstance(credentials).thumbnailURI(server, fileId,
				height, width, secure)
				: ZumoDriveAPI.getInstance(credentials).thumbnailURI(fileId, secure);
	}

	public URI previewURI(final long fileId, boolean secure) throws RemoteServerException
	{
		// On the cast backend a preview is the thumbnail endpoint at 960 by 960; the drive backend
		// has its own preview call.
		return (server != null) ? ZumoCastAPI.getInstance(credentials).thumbnailURI(server, fileId,
				960, 960, secure)
				: ZumoDriveAPI.getInstance(credentials).previewURI(fileId, secure);
	}

	public URI videoNodeThumbnailURI(final long videoId, boolean secure)
			throws RemoteServerException
	{
		// Same 160 by 160 default as thumbnailURI, and it throws in drive mode through the
		// overload.
		return videoNodeThumbnailURI(videoId, 160, 160, secure);
	}

	public URI videoNodeThumbnailURI(final long videoId, final int height, final int width, boolean secure)
			throws RemoteServerException
	{
		if (server == null)
			throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
					+ " does not support Video Nodes");

		return ZumoCastAPI.getInstance(credentials).videoNodeThumbnailURI(server, videoId, height, width, secure);
	}

	public URI videoNodePreviewURI(final long videoId, boolean secure) throws RemoteServerException
	{
		// Preview is the video node thumbnail at 960 by 960, so it throws in drive mode.
		return videoNodeThumbnailURI(videoId, 960, 960, secure);
	}

	public UpdateInfo getClientUpdateInfo(String product, int currentVersionCode)
			throws RemoteServerException
	{
		Map<String, Object> object =
				ZumoCastAPI.getInstance(credentials).getClientUpdateInfo(product, currentVersionCode);
		// Always built from the cast backend's response, even when that map is null.
		UpdateInfo info = new UpdateInfo(object);
		return info;
	}

	@Override
	public String toString()
	{
		// Cast mode includes the server's name and id; drive mode gives only the brand label.
		return (server != null) ?
			BrandSettings.getZumoCastBrandName() + " Server Instance: "
				+ server.getServerName() + ", " + server.getServerId() :
			BrandSettings.getZumoDriveBrandName() + " Server Instance";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields count as 0. With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result
				+ ((credentials == null) ? 0 : credentials.hashCode());
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof rather than a class comparison, so a subclass instance can compare equal.
		if (!(obj instanceof ZumoServer))
			return false;
		ZumoServer other = (ZumoServer) obj;
		if (credentials == null)
		{
			if (other.credentials != null)
				return false;
		}
		else if (!credentials.equals(other.credentials))
			return false;
		// Two drive-mode instances with equal credentials are equal, matching hashCode.
		if (server == null)
		{
			if (other.server != null)
				return false;
		}
		else if (!server.equals(other.server))
			return false;
		return true;
	}
}
