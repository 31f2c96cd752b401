package com.elrador.droid.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.elrador.api.ZumoServer;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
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
import com.elrador.app.RunnableManager;
import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.SyncSettings;
import com.elrador.configuration.UpdateSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.MusicSort;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.SyncManagerListener;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.CleanCacheAlarmReceiver;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.managers.LocalContentManager;
import com.elrador.droid.managers.MusicPlayerManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.ThumbnailHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerValidationException;
import com.elrador.file.LocalFile;
import com.elrador.file.LocalPhotoAlbum;
import com.elrador.file.LocalPhotoInfo;
import com.elrador.file.LocalPlaylist;
import com.elrador.file.LocalSongInfo;
import com.elrador.file.LocalVideoNode;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoAlbumItem;
import com.elrador.file.PhotoInfo;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.SongInfo.ArtistInfo;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.CachedFile;
import com.elrador.local.server.LocalServer;
import com.elrador.proxy.FileProxy;
import com.elrador.proxy.HTTPServer;
import com.elrador.proxy.VideoPlayer;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.TransferManager;
import com.elrador.sync.TransferManager.TransferRequestType;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.TransferSyncTask.TransferListener;
import com.elrador.sync.files.CleanCacheSyncTask;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.files.UploadSyncTask;
import com.elrador.sync.media.MetadataSync;
import com.elrador.sync.media.MusicSyncTask;
import com.elrador.sync.media.PhotoSyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

/**
 * Zumo Service
 *
 */
public class ZumoService extends Service
{
	private static final String TAG = ZumoService.class.getSimpleName();

	/**
	 * Wifi lock tag; it is reused each time wifiChangedReceiver recreates the lock after wifi
	 * comes back on.
	 */
	private static final String WIFI_LOCK_TAG = ZumoService.class.getCanonicalName() + "2.WifiLock";
	/**
	 * Wake lock tag, used once per startup when the partial wake lock is created.
	 */
	private static final String POWER_WAKE_LOCK_TAG = ZumoService.class.getCanonicalName() + "2.PowerWakeLock";

	/**
	 * Number of holders keeping the service alive: real client bindings, the first playback of a
	 * music session, clean-cache runs and clientStarted calls made with bind set. Changed only in
	 * the synchronized itemBound and itemUnbound; when it reaches zero a delayed stopSelf is
	 * scheduled.
	 */
	private int boundItems = 0;
	/**
	 * Pending delayed stopSelf from itemUnbound, or null. A new holder cancels and clears it in
	 * itemBound.
	 */
	private Future<?> shutdownTask;
	/**
	 * Full wifi lock. It is null while wifi was off at startup or after a disable broadcast. Reads
	 * and writes are guarded by the WifiLock.class monitor, shared by wifiChangedReceiver,
	 * acquireDeviceLocks and releaseDeviceLocks.
	 */
	private WifiLock wifiLock;

	/**
	 * Partial wake lock created in startup. It is not reference counted, so one release undoes any
	 * number of acquires.
	 */
	private PowerManager.WakeLock powerWakeLock;
	/**
	 * A single player delegate for the service's whole life. shutdown only clears its callback and
	 * intent, and StartupTask hands it to MusicPlayerManager again.
	 */
	private final ZumoServicePlayerDelegate musicDelegate = new ZumoServicePlayerDelegate();
	/**
	 * Listener that maps SyncManager activity onto clientStarted and clientStopped. It is set in
	 * StartupTask and unregistered and cleared in shutdown.
	 */
	private SyncManagerListener syncManagerListener = null;
	/**
	 * Reported by isStarted. It is written only by sendServiceStatusBroadcast, so it turns true
	 * after StartupTask finishes and false at the end of shutdown.
	 */
	private boolean started = false;
	/**
	 * Client name to running flag. startup builds a new map, so the shutdown and startup cycle in
	 * signout forgets every client recorded before it. Access goes through the service monitor.
	 */
	private Map<String, Boolean> clientStatus;

	/**
	 * The binder that onBind returns to every client. Its methods run on binder threads, so they
	 * can run at the same time as each other and as the main-thread receivers.
	 */
	private final IZumoService.Stub realZumoService = new IZumoService.Stub()
	{
		@Override
		public boolean isStarted()
		{
			// A client that binds right after onCreate can see false here until StartupTask's
			// background work has broadcast the started status.
			return started;
		}

		@Override
		public boolean isAuthenticated()
		{
			return AuthenticationManager.getInstance().isAuthenticated();
		}

		@Override
		public boolean isUserSetup()
		{
			// True only when the user is authenticated and at least one local server is known,
			// with the fixed-id exception below. Example: one known server with that fixed id
			// gives false; two servers give true even if one has that id.
			boolean setupComplete = false;
			if (isAuthenticated())
			{
				if (!LocalServer.getLocalServers().isEmpty())
					setupComplete = true;

				// a single placeholder server does not count as a setup
				if (LocalServer.getLocalServers().size() == 1
						&& "FFFFFFFFFFFFFFFFFFFFFF".equals(LocalServer.getLocalServers().iterator().next().getServerInfo().getServerId()))
					setupComplete = false;
			}
			return setupComplete;
		}

		@Override
		public String getUserEmail()
		{
			// Returns null when nobody is signed in, because getCredentials then returns null.
			// getUsername follows the same pattern.
			return AuthenticationManager.getInstance().getCredentials() != null ?
					AuthenticationManager.getInstance().getCredentials().getEmail() : null;
		}

		@Override
		public String getUsername()
		{
			return AuthenticationManager.getInstance().getCredentials() != null ?
					AuthenticationManager.getInstance().getCredentials().getUsername() : null;
		}

		@Override
		public void checkRemoteSetup(final IZumoServiceCallback delegate)
		{
			// With a null delegate no LocalServerInfoSyncTask is enqueued at all, so a caller that
			// wants a refresh must pass a callback or use refreshConnections.
			if (delegate != null)
			{
				// The listener relays the task's finish or cancel outcome to the client delegate.
				LocalServerInfoSyncTask task = new LocalServerInfoSyncTask(getSyncTaskListener(delegate));
				task.enqueue();
			}
		}

		@Override
		public String signin(String hostname, String email, String password, String name, String userName,
				String accountId, String token) throws RemoteException
		{
			// Result contract: null means success (setupSigninAndSignup returns null); otherwise
			// the localized failure text, the server's validation message, or OFFLINE when the
			// server could not be reached. Clients must test for null, not for an empty string.
			String message;
			try
			{
				// BlurCredentials carries every value the caller passed;
				// AuthenticationManager.signin decides whether they are accepted.
				BlurCredentials credentials = new BlurCredentials(hostname, email, password, name, userName,
						accountId, token);
				boolean authenticated = AuthenticationManager.getInstance().signin(credentials);
				if (authenticated) {
					// Post-authentication setup runs only when signin accepted the credentials; a
					// rejection leaves the DB, transfers and connectivity untouched.
					message = setupSigninAndSignup();
				} else {
					message = getResources().getString(R.string.sign_in_failed_message);
				}
			}
			catch (ServerValidationException e) {
				Log.e(TAG, "Error validating the user credentials", e);
				message = e.getMessage();
			} catch (RemoteServerException e) {
				Log.w(TAG, "Failed to sign in", e);
				// A RemoteServerException is reported as the OFFLINE marker rather than as an
				// error text, so the client can tell a network failure from bad credentials.
				message = OFFLINE;
			}
			return message;
		}

		@Override
		public String signup(String name, String email, String password,
				String passwordConfirmation) throws RemoteException
		{
			// Same result contract as signin: null on success, failure text, validation message or
			// OFFLINE.
			String message;
			try
			{
				boolean authenticated = AuthenticationManager.getInstance().signup(name, email, password, passwordConfirmation);
				if (authenticated) {
					message = setupSigninAndSignup();
				} else {
					message = getResources().getString(R.string.sign_up_failed_message);
				}
			}
			catch (ServerValidationException e) {
				Log.e(TAG, "Error validating the user credentials", e);
				message = e.getMessage();
			} catch (RemoteServerException e) {
				Log.w(TAG, "Failed to sign up", e);
				message = OFFLINE;
			}
			return message;
		}

		/**
		 * Perform all the setup operations that are required for both signin and signup.
		 * @return null
		 */
		private String setupSigninAndSignup() {
			// Runs the same steps for a new sign-in or sign-up. The DB components are initialized
			// first, then the default transfer queue is set up and started, then the sign-in
			// status is broadcast with the stored credentials, and finally connectivity is started
			// directly rather than through clientStarted.
			String message = null;
			InitializationManager.initializeDBComponents(ZumoService.this);
			startTransfers();

			UserCredentials credentials = AuthenticationManager.getInstance().getCredentials();
			ZumoManager.getInstance().sendSignInStatusBroadcast(credentials, true);
			// Calling startConnectivity here brings push and server discovery up right away, even
			// if no client has reported itself started.
			startConnectivity();

			return message;
		}

		@Override
		public void signout()
		{
			// ZumoManager clears the account first. The service then tears itself down and starts
			// again in place, without stopSelf, so bound clients keep their binder and boundItems
			// is left as it was.
			Log.i(TAG, "Signout requested");
			ZumoManager.getInstance().signout();
			Log.i(TAG, "Signout completed");

			// The monitor here is the binder stub, which serializes overlapping signout calls
			// against each other only; it is not the service monitor used by clientStarted and the
			// connectivity methods.
			synchronized (this) {
				Log.i(TAG, "Shutting down service");
				shutdown(); // Shutdown ourselves down
				Log.i(TAG, "Starting back up after signout");
				// startup reinitializes settings, the client map, connectivityStarted and both
				// locks, and reruns StartupTask. As a result the service broadcasts a stopped
				// status and then a started status.
				startup(); // Start back up
			}
		}

		@Override
		public ZumoFile getSuperRoot()
		{
			return RemoteFile.getSuperRoot().asZumoFile();
		}

		@Override
		public ZumoFile getServerRoot(String serverId)
		{
			// A local server id always resolves to the device root. A remote id resolves to null
			// when no root is stored for that server.
			ZumoFile serverRoot;
			if (LocalContent.isLocal(serverId))
				serverRoot = LocalFile.getServerRoot();
			else
			{
				RemoteFile root = RemoteFile.getServerRoot(serverId);
				if (root == null)
					serverRoot = null;
				else
					serverRoot = root.asZumoFile();
			}
			return serverRoot;
		}

		@Override
		public ZumoFile getFileById(String serverId, long fileId)
		{
			// A local id is looked up through the content provider with the application context; a
			// remote id that is not stored gives null.
			ZumoFile file;
			if (LocalContent.isLocal(serverId))
				file = LocalFile.getFileById(getApplicationContext(), fileId);
			else
			{
				RemoteFile remoteFile = RemoteFile.getByFileId(fileId, serverId);
				file = remoteFile == null ? null : remoteFile.asZumoFile();
			}
			return file;

		}

		@Override
		public ZumoFile getParent(ZumoFile file) {

			ZumoFile parent;
			// file must be non-null, since its server id is read before any check. An unknown
			// remote file or a missing parent gives null.
			if (LocalContent.isLocal(file.getServerId()))
				parent = LocalFile.getParent(getApplicationContext(), file);
			else
			{
				RemoteFile remoteFile = RemoteFile.getByFile(file);
				RemoteFile remoteParent = remoteFile == null ? null : remoteFile.getParent();
				parent = remoteParent == null ? null : remoteParent.asZumoFile();
			}
			return parent;
		}

		@Override
		public long getChildCount(ZumoFile parent, ViewFilter filter) {

			// An unknown remote parent counts as 0 children, not null. The view filter applies
			// only to remote folders; local counts ignore it.
			long numChildren;
			if (LocalContent.isLocal(parent.getServerId()))
				numChildren = LocalFile.getChildCount(getApplicationContext(), parent);
			else
			{
				RemoteFile remoteParent = RemoteFile.getByFile(parent);
				numChildren = remoteParent == null ? 0 : remoteParent.getNumChildren(filter);
			}
			return numChildren;
		}

		@Override
		public List<ZumoFile> listWithType(ZumoFile parent, int type) {
			// The int type is turned into a file category through FileCategory.getFileType before
			// the remote children are filtered; the local branch receives the raw int.
			List<ZumoFile> children;
			if (LocalContent.isLocal(parent.getServerId()))
				children = LocalFile.listWithType(getApplicationContext(), parent, type);
			else
			{
				RemoteFile remoteParent = RemoteFile.getByFile(parent);
				List<RemoteFile> realChildren = remoteParent == null ? null :
					remoteParent.getChildrenOfType(FileCategory.getFileType(type));

				// the user downloaded root is only listed (first) when the app asks for it
				children = realChildren == null ? null : new ArrayList<ZumoFile>(realChildren.size());
				if (children != null)
				{
					for (RemoteFile file : realChildren)
					{
						ZumoFile zumoFile = file.asZumoFile();
						if (!file.isUserDownloadedRoot())
							children.add(zumoFile);
						else if (ZumoDroid.getInstance().includeDownloadRootInListCalls())
							children.add(0, zumoFile);
					}
				}
			}
			return children;
		}

		@Override
		public List<ZumoFile> pagedList(ZumoFile parent, int size, int offset, ViewFilter viewFilter) {
			// Same rules as listWithType, applied to one sorted page. When the download root falls
			// inside a page and is excluded, that page holds one fewer entry than size, e.g. 19 of
			// 20.
			List<ZumoFile> children;
			if (LocalContent.isLocal(parent.getServerId()))
				children = LocalFile.pagedList(getApplicationContext(), parent, size, offset);
			else
			{
				RemoteFile remoteParent = RemoteFile.getByFile(parent);
				List<RemoteFile> realChildren = remoteParent == null ? null :
					remoteParent.getSortedChildren(size, offset, viewFilter);

				// the user downloaded root is only listed (first) when the app asks for it
				children = realChildren == null ? null : new ArrayList<ZumoFile>(realChildren.size());
				if (children != null)
				{
					for (RemoteFile file : realChildren)
					{
						ZumoFile zumoFile = file.asZumoFile();
						if (!file.isUserDownloadedRoot())
							children.add(zumoFile);
						else if (ZumoDroid.getInstance().includeDownloadRootInListCalls())
							children.add(0, zumoFile);
					}
				}
			}
			return children;
		}

		@Override
		public boolean updateFileIfNecessary(ZumoFile file, IZumoServiceCallback delegate)
		{
			// Returns true only when a refresh was actually started. Local files, a null file and
			// unknown remote files always give false, and a null delegate still allows the update
			// but with no callback.
			boolean doingUpdate = false;
			if (file != null && !LocalContent.isLocal(file.getServerId()))
			{
				RemoteFile rFile = RemoteFile.getByFile(file);
				if (rFile != null)
				{
					SyncTaskListener listener = getSyncTaskListener(delegate);
					doingUpdate = rFile.updateIfNecessary(listener);
				}
			}
			return doingUpdate;
		}

		@Override
		public ZumoVideo getVideoServerRoot(String serverId)
		{
			// Returns null when no video root is stored for the server.
			VideoNode serverRoot = VideoNode.getServerRoot(serverId);
			return serverRoot == null ? null : serverRoot.asZumoVideo();
		}

		@Override
		public ZumoVideo getVideoNodeParent(ZumoVideo ziFile)
		{
			// Returns null when the node is unknown or has no parent, e.g. for a server root.
			VideoNode videoNode = VideoNode.getByFile(ziFile);
			if (videoNode != null)
			{
				VideoNode parent = videoNode.getParent();
				if (parent != null)
					return parent.asZumoVideo();
			}
			return null;
		}

		@Override
		public List<ZumoVideo> getPagedVideoNodes(ZumoVideo ziFile, int limit, int offset)
		{
			// For the super root, the children are the server roots for the ziFile's server id.
			// Otherwise the node's own sorted children are paged; an unknown node yields a null
			// list.
			List<VideoNode> videoChildren = null;
			if (VideoNode.isSuperRoot(ziFile))
				videoChildren = VideoNode.getServerRootChildren(ziFile.getServerId(), limit, offset);
			else
			{
				VideoNode vNode = VideoNode.getByFile(ziFile);
				videoChildren = vNode == null ? null : vNode.getSortedChildren(limit, offset);

			}

			List<ZumoVideo> zVideoChildren;
			// The converted list mirrors videoChildren: null stays null, otherwise one ZumoVideo
			// per node in the same order.
			zVideoChildren = videoChildren == null ? null : new ArrayList<ZumoVideo>(videoChildren.size());

			if (videoChildren != null)
				for (VideoNode node : videoChildren)
					zVideoChildren.add(node.asZumoVideo());

			return zVideoChildren;
		}

		@Override
		public boolean updateVideoIfNecessary(ZumoVideo video, IZumoServiceCallback delegate)
		{
			// Unlike updateFileIfNecessary, there is no local-server check here; an unknown node
			// simply returns false.
			VideoNode vNode = VideoNode.getByFile(video);
			boolean doingUpdate = false;
			if (vNode != null)
			{
				SyncTaskListener listener = getSyncTaskListener(delegate);
				doingUpdate = vNode.updateIfNecessary(listener);
			}
			return doingUpdate;
		}

		@Override
		public List<IndexCount> getVideoIndexCountsByServer(String serverId, ViewFilter filter)
		{
			// Local index counts come from the device store and ignore the filter; remote counts
			// honour it.
			return LocalContent.isLocal(serverId) ?
					LocalVideoNode.getVideoIndexCounts(getApplicationContext())
					: VideoNode.getVideoIndexCountsByServer(serverId, filter);
		}

		@Override
		public List<ZumoVideo> getVideosByServer(String serverId, int size, int offset,
				ViewFilter filter) {

			// The local branch ignores the filter. The remote branch expects getVideosByServer to
			// return a list, possibly empty, and converts each node in order.
			List<ZumoVideo> videos;
			if (LocalContent.isLocal(serverId))
				videos = LocalVideoNode.getAllVideos(getApplicationContext(), size, offset);
			else
			{
				List<VideoNode> realVideos = VideoNode.getVideosByServer(serverId, size, offset, filter);
				videos = new ArrayList<ZumoVideo>(realVideos.size());
				for (VideoNode video : realVideos)
					videos.add(video.asZumoVideo());
			}
			return videos;
		}

		@Override
		public ZumoVideo getVideoNodeById(String serverId, long fileId) {

			// Returns null when a remote node for that file id and server is not stored.
			ZumoVideo video;
			if (LocalContent.isLocal(serverId))
				video = LocalVideoNode.getById(getApplicationContext(), fileId);
			else
			{
				VideoNode node = VideoNode.getByFileId(fileId, serverId);
				video = node == null ? null : node.asZumoVideo();
			}
			return video;
		}

		@Override
		public long getVideoSyncCount(String serverId)
		{
			// Returns the stored sync counter for the server, not a live count of VideoNode rows.
			return SyncSettings.getVideoSyncCount(serverId);
		}

		@Override
		public String getVideoStreamURI(ZumoFile file, int seek, boolean secure)
		{
			// Local videos get a device URI and ignore seek and secure. Remote videos get a
			// progressive (non-HLS) stream URI, and a URISyntaxException is logged and turned into
			// null.
			String rtn;
			if (LocalContent.isLocal(file.getServerId()))
				rtn = LocalVideoNode.getVideoStreamURI(getApplicationContext(), file);
			else
			{
				URI uri = null;
				try {
					// The third argument false selects the non-HLS stream; getHLSVideoStreamURI
					// passes true.
					uri = ZumoManager.getInstance().getVideoStreamURI(file, seek, false,
																	  secure);
				} catch (URISyntaxException e) {
					Log.e(TAG, "URI Syntax exception getting video stream uri for video " +
							   file, e);
				}
				rtn = uri == null ? null : uri.toString();
			}
			return rtn;
		}

		@Override
		public String getHLSVideoStreamURI(ZumoFile file, int seek, boolean secure) {
			// HLS variant: local files get the same device URI as getVideoStreamURI, and only
			// remote files get an HLS stream URI.
			String rtn;
			if (LocalContent.isLocal(file.getServerId()))
				rtn = LocalVideoNode.getVideoStreamURI(getApplicationContext(), file);
			else
			{
				URI uri = null;
				try {
					uri = ZumoManager.getInstance().getVideoStreamURI(file, seek, true,
																	  secure);
				} catch (URISyntaxException e) {
					Log.e(TAG, "URI Syntax exception getting video stream uri for video " +
					      file, e);
				}
				rtn = uri == null ? null : uri.toString();
			}
			return rtn;
		}

		@Override
		public String getDLNAStreamURI(ZumoFile file, int maxWidth, int maxHeight, int maxBitrate) {
			// There is no local branch and no error handling here; the URI from ZumoManager is
			// converted to text as returned.
			URI rtnUri = ZumoManager.getInstance().getDLNAStreamURI(file, maxWidth, maxHeight,
				maxBitrate);
			return rtnUri.toString();
		}

		@Override
		public MediaInfo getMediaInfo(ZumoFile file, boolean isDownload) {
			// Any exception from ZumoManager is logged and reported to the client as a null
			// MediaInfo instead of failing the binder call.
			MediaInfo mediaInfo = null;
			try {
				mediaInfo = ZumoManager.getInstance().getMediaInfo(file, isDownload);
			} catch (Exception e) {
				Log.e(TAG, "Failed to get media info for " + file, e);
			}
			return mediaInfo;
		}

		@Override
		public void startMediaProxy() {
			// Starts the shared HTTP proxy only if it is not already running, so repeated calls
			// are harmless.
			HTTPServer.getInstance().startIfNotRunning();
		}

		@Override
		public String getFileProxyURI(String path)
		{
			// Wraps a local path in a FileProxy URI. A URISyntaxException gives null rather than
			// an error.
			URI proxy = null;
			try
			{
				proxy = FileProxy.getProxyURI(new File(path));
			}
			catch (URISyntaxException e)
			{
				Log.e(TAG, "Failed to create file proxy for path " + path, e);
			}
			return proxy == null ? null : proxy.toString();
		}

		@Override
		public String getVideoPlayerProxyURI(String uri)
		{
			// The client's text is parsed first, so malformed text and a proxy build failure both
			// end as null.
			URI proxy = null;
			try
			{
				proxy = VideoPlayer.getPlayerURI(new URI(uri));
			}
			catch (URISyntaxException e)
			{
				Log.e(TAG, "Failed to create video player proxy for uri " + uri, e);
			}
			return proxy == null ? null : proxy.toString();
		}

		@Override
		public ZumoSong getSongById(String serverId, long fileId) {
			// The local branch converts the provider result directly; the remote branch returns
			// null when the song is not stored.
			ZumoSong song;
			if (LocalContent.isLocal(serverId))
				song = LocalSongInfo.getSongById(getApplicationContext(), fileId).asZumoSong();
			else
			{
				SongInfo songInfo = SongInfo.getByFileId(fileId, serverId);
				song = songInfo == null ? null : songInfo.asZumoSong();
			}
			return song;
		}

		@Override
		public List<ZumoSong> getSongsByIds(String serverId, long[] ids) {
			// Null entries from the remote lookup are skipped, so the returned list can be shorter
			// than ids.
			List<ZumoSong> songs;
			if (LocalContent.isLocal(serverId))
				songs = LocalSongInfo.asZumoSongList(LocalSongInfo.getSongsByIds(getApplicationContext(), ids));
			else
			{
				List<SongInfo> songInfos = SongInfo.getSongsByFileIds(serverId, ids);
				songs = new ArrayList<ZumoSong>(songInfos.size());
				for (SongInfo info : songInfos)
					if (info != null)
						songs.add(info.asZumoSong());
			}
			return songs;
		}

		@Override
		public ZumoSong getSongByFile(ZumoFile file)
		{
			// Works only against remote SongInfo records and returns null when none matches the
			// file.
			SongInfo song = SongInfo.getByFile(file);
			return song == null ? null : song.asZumoSong();
		}

		@Override
		public List<ZumoSong> getSongs(String artist, String album, String genre, ViewFilter filter, int size, int offset)
		{
			// Local or remote is chosen by the view filter, not by a server id. Both branches page
			// with size and offset and always use MusicSort.NATURAL.
			List<ZumoSong> songs;
			if (ViewFilter.isLocalViewFilter(filter))
				songs = LocalSongInfo.asZumoSongList(
								LocalSongInfo.getSongs(getApplicationContext(),
								artist, album, genre, filter, size, offset,
								MusicSort.NATURAL));
			else
			{
				List<SongInfo> realSongs = SongInfo.getSongs(artist, album, genre, filter, size, offset, MusicSort.NATURAL);
				songs = new ArrayList<ZumoSong>(realSongs.size());
				for (SongInfo song : realSongs)
					songs.add(song.asZumoSong());
			}
			return songs;
		}

		@Override
		public List<IndexCount> getSongCountsByTitleIndex(String artist, String album, String genre, ViewFilter filter)
		{
			// Counts per title index for the same artist, album and genre selection used by
			// getSongs.
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getSongCountsByTitleIndex(getApplicationContext(), artist, album, genre, filter) :
						SongInfo.getSongCountsByTitleIndex(artist, album, genre, filter);
		}

		@Override
		public List<ZumoSong> getArtistInfos(ViewFilter filter, int size, int offset)
		{
			List<ZumoSong> artists;
			// Artists are carried as ZumoSong objects built from artist records, so each entry
			// stands for one artist, not one track.
			if (ViewFilter.isLocalViewFilter(filter))
				artists = LocalSongInfo.asZumoSongList(LocalSongInfo.getArtistInfos(
								getApplicationContext(), filter, size, offset));
			else
			{
				List<ArtistInfo> realArtists = SongInfo.getArtistInfos(filter, size, offset);
				artists = new ArrayList<ZumoSong>(realArtists.size());
				for (ArtistInfo artist : realArtists)
					artists.add(artist.asZumoSong());
			}
			return artists;
		}

		@Override
		public List<IndexCount> getArtistCountsByTitleIndex(ViewFilter filter) {
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getArtistCountsByTitleIndex(getApplicationContext(), filter) :
						SongInfo.getArtistCountsByTitleIndex(filter);
		}

		@Override
		public List<ZumoSong> getAlbumInfos(String artist, ViewFilter filter, int size, int offset)
		{
			List<ZumoSong> albums;
			// Albums are also carried as ZumoSong objects, one per album, optionally limited to
			// one artist.
			if (ViewFilter.isLocalViewFilter(filter))
				albums = LocalSongInfo.asZumoSongList(LocalSongInfo.getAlbumInfos(
									getApplicationContext(), artist, filter,
									size, offset));
			else
			{
				List<SongInfo> realAlbums = SongInfo.getAlbumInfos(artist, filter, size, offset);
				albums = new ArrayList<ZumoSong>(realAlbums.size());
				for (SongInfo album : realAlbums)
					albums.add(album.asZumoSong());
			}
			return albums;
		}

		@Override
		public List<IndexCount> getAlbumCountsByTitleIndex(String artist, ViewFilter filter)
		{
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getAlbumCountsByTitleIndex(getApplicationContext(), artist, filter) :
						SongInfo.getAlbumCountsByTitleIndex(artist, filter);
		}

		@Override
		public long getSongCount(String artist, String album, String genre, ViewFilter filter)
		{
			// Count of songs matching artist, album and genre, from the same source that getSongs
			// would use for this filter.
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getTotalSongs(getApplicationContext(), artist, album, genre, filter) :
						SongInfo.getTotalSongs(artist, album, genre, filter);
		}

		@Override
		public long getTotalSongs(ViewFilter filter) {
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getTotalSongs(getApplicationContext(), filter) :
						SongInfo.getTotalSongs(filter);
		}

		@Override
		public long getTotalSongsForServer(String serverId) {
			// Always counts remote SongInfo records for the server, even for the local server id.
			return SongInfo.getTotalSongsForServer(serverId);
		}

		@Override
		public long getTotalSongDuration(ViewFilter filter) {
			// The local total duration is computed without a context, unlike the other local
			// counts.
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getTotalSongDuration(filter) :
						SongInfo.getTotalDuration(filter);
		}

		@Override
		public long getTotalArtists(ViewFilter filter) {
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getTotalArtists(getApplicationContext(), filter) :
						SongInfo.getTotalArtists(filter);
		}

		@Override
		public long getTotalAlbums(String artist, ViewFilter filter) {
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getTotalAlbums(getApplicationContext(), artist, filter) :
						SongInfo.getTotalAlbums(artist, filter);
		}

		@Override
		public long getSongSyncCount(String serverId)
		{
			// Like getVideoSyncCount, this returns the stored sync counter rather than a live
			// count; the album and playlist variants below do the same.
			return SyncSettings.getSongSyncCount(serverId);
		}

		@Override
		public long getAlbumSyncCount(String serverId)
		{
			return SyncSettings.getAlbumSyncCount(serverId);
		}

		@Override
		public List<ZumoPlaylist> getPlaylists(ViewFilter filter) {

			// The source is chosen by filter; remote playlists are converted with the filter
			// passed through to asListZumoPlayLists.
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalPlaylist.asListZumoPlaylist(LocalPlaylist.getPlaylists(getApplicationContext(), filter)) :
						Playlist.asListZumoPlayLists(Playlist.getPlaylists(filter), true, filter);
		}

		@Override
		public ZumoPlaylist getPlaylistById(String serverId, long playlistId) {
			// Always uses the unfiltered view. Remote lookups delegate to
			// getPlaylistWithTracksById, so the result is the same as calling it with an
			// unfiltered filter.
			ZumoPlaylist playlist;
			if (LocalContent.isLocal(serverId))
				playlist = LocalPlaylist.asZumoPlaylist(LocalPlaylist.getPlaylistById(getApplicationContext(),
						playlistId, ViewFilter.getUnfilteredViewFilter()));
			else
				playlist = getPlaylistWithTracksById(serverId, playlistId, ViewFilter.getUnfilteredViewFilter());
			return playlist;
		}

		@Override
		public ZumoPlaylist getPlaylistWithTracksById(String serverId, long playlistId, ViewFilter filter)
		{
			// Returns null when a remote playlist with that id is not stored on that server.
			ZumoPlaylist playlist;
			if (LocalContent.isLocal(serverId))
				playlist = LocalPlaylist.asZumoPlaylist(LocalPlaylist.getPlaylistById(
											getApplicationContext(), playlistId,
											filter));
			else
			{
				Playlist realPlaylist = Playlist.getByServerId(serverId, playlistId);
				playlist = realPlaylist == null ? null : realPlaylist.asZumoPlaylist(true, filter);
			}
			return playlist;
		}

		@Override
		public List<ZumoSong> getPlaylistSongs(ZumoPlaylist playlist, ViewFilter filter)
		{
			List<ZumoSong> songs;
			// Local playlists read their songs from the device store through
			// LocalPlaylist.getPlaylistSongs with the given filter.
			if (LocalContent.isLocal(playlist.getServerId()))
				songs = LocalSongInfo.asZumoSongList(LocalPlaylist.getPlaylistSongs(getApplicationContext(),
											playlist, -1, 0, filter));
			else
			{
				// The remote playlist is looked up again by server and playlist id, so the
				// client's copy only supplies the keys. An unknown playlist gives null, and null
				// song entries are skipped.
				Playlist realPlaylist = Playlist.getByServerId(playlist.getServerId(), playlist.getPlaylistId());
				if (realPlaylist == null)
					songs = null;
				else
				{
					List<SongInfo> songInfos = realPlaylist.getSongs(filter);

					// transform list of song info into list of zumo songs...
					songs = new ArrayList<ZumoSong>(songInfos.size());
					for (SongInfo song : songInfos)
						if (song != null)
							songs.add(song.asZumoSong());

				}
			}
			return songs;
		}

		@Override
		public long getPlaylistSyncCount(String serverId)
		{
			return SyncSettings.getPlaylistSyncCount(serverId);
		}

		@Override
		public List<IndexCount> getPlaylistCountsByServer(ViewFilter filter) {
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalPlaylist.getPlaylistsCountsByServer(getApplicationContext(), filter) :
						Playlist.getPlaylistsCountsByServer(filter);
		}

		@Override
		public long getTotalPlaylists(ViewFilter filter)
		{
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalPlaylist.getTotalPlaylists(getApplicationContext()) :
					Playlist.getPlaylistsCount(filter);
		}

		@Override
		public ZumoPhoto getPhotoById(String serverId, long fileId) {
			// A local photo comes straight from the device store; a remote one gives null when it
			// is not stored.
			ZumoPhoto photo;
			if (LocalContent.isLocal(serverId))
				photo = LocalPhotoInfo.getByFileId(getApplicationContext(), fileId);
			else
			{
				PhotoInfo photoInfo = PhotoInfo.getByFileId(fileId, serverId);
				photo = photoInfo == null ? null : photoInfo.asZumoPhoto();
			}
			return photo;
		}

		@Override
		public List<ZumoPhoto> getPhotosByIds(String serverId, long[] ids) {
			List<ZumoPhoto> photos;
			// Remote photos are converted one for one in lookup order; the local branch returns
			// the device store's own list.
			if (LocalContent.isLocal(serverId))
				photos = LocalPhotoInfo.getByFileIds(getApplicationContext(), ids);
			else
			{
				List<PhotoInfo> photoInfos = PhotoInfo.getByFileIds(serverId, ids);
				photos = new ArrayList<ZumoPhoto>(photoInfos.size());
				for (PhotoInfo photoInfo : photoInfos)
					photos.add(photoInfo.asZumoPhoto());
			}
			return photos;
		}

		@Override
		public List<ZumoPhoto> getPhotosByAlbum(ZumoPhotoAlbum zAlbum, int size, int offset, ViewFilter filter) {
			// The local branch ignores the filter; the remote branch pages album items with it.
			List<ZumoPhoto> photos;
			if (LocalContent.isLocal(zAlbum.getServerId()))
				photos = LocalPhotoInfo.getByAlbum(getApplicationContext(), zAlbum, size, offset);
			else
			{
				List<PhotoInfo> photoInfos = PhotoInfo.getByAlbum(zAlbum, size, offset, filter);
				photos = new ArrayList<ZumoPhoto>(photoInfos.size());
				for (PhotoInfo photoInfo : photoInfos)
					photos.add(photoInfo.asZumoPhoto());
			}
			return photos;
		}

		@Override
		public String getPhotoURI(ZumoPhoto photo, boolean secure) {
			// Mirrors getVideoStreamURI: local photos get a device URI, remote photos a server URI
			// whose syntax errors are logged and returned as null.
			String rtn;
			if (LocalContent.isLocal(photo.getServerId()))
				rtn = LocalPhotoInfo.getPhotoURI(getApplicationContext(), photo);
			else
			{
				URI uri = null;
				try
				{
					uri = ZumoManager.getInstance().getPhotoURI(photo, secure);
				}
				catch (URISyntaxException e)
				{
					Log.e(TAG, "URI Syntax exception getting photo stream uri for photo " + photo, e);
				}
				rtn = uri == null ? null : uri.toString();
			}
			return rtn;
		}

		@Override
		public long getPhotoSyncCount(String serverId)
		{
			return SyncSettings.getPhotoSyncCount(serverId);
		}

		@Override
		public long getTotalPhotosForAlbum(ZumoPhotoAlbum album, ViewFilter filter)
		{
			// The source is chosen by the album's server id; both branches honour the filter.
			return LocalContent.isLocal(album.getServerId()) ?
				LocalPhotoInfo.getTotalPhotosForAlbum(getApplicationContext(), album, filter) :
				PhotoAlbumItem.getTotalPhotosForAlbum(album, filter);
		}

		@Override
		public long getPhotoAlbumCountForServer(String serverId, String titleIndex, ViewFilter filter) {
			// The local count covers all device albums and ignores titleIndex and filter.
			return LocalContent.isLocal(serverId) ?
				LocalPhotoAlbum.getPhotoAlbumCount(getApplicationContext()) :
				PhotoAlbum.getPhotoAlbumCountForServer(serverId, titleIndex, filter);
		}

		@Override
		public List<ZumoPhotoAlbum> getPhotoAlbumInfosByServer(String serverId, String titleIndex, int size, int offset, ViewFilter filter) {
			// The local branch ignores titleIndex and filter and only pages. Remote albums are
			// converted in order.
			List<ZumoPhotoAlbum> rtnAlbums;
			if (LocalContent.isLocal(serverId))
				rtnAlbums = LocalPhotoAlbum.getPhotoAlbumInfos(getApplicationContext(), size, offset);
			else
			{
				List<PhotoAlbum> albums = PhotoAlbum.getPhotoAlbumInfosByServer(
					serverId, titleIndex, size, offset, filter);

				// transform list of photo albums into list of zumo photo albums...
				rtnAlbums = new ArrayList<ZumoPhotoAlbum>(albums.size());
				for (PhotoAlbum album: albums) {
					rtnAlbums.add(album.asZumoPhotoAlbum());
				}
			}
			return rtnAlbums;
		}

		@Override
		public List<ZumoPhotoAlbum> getPhotoAlbumInfosByServerAndYear(String serverId, int year, String titleIndex, int size, int offset, ViewFilter filter) {
			// Year browsing exists only for remote servers; a local server id returns null, not an
			// empty list.
			List<ZumoPhotoAlbum> rtnAlbums;
			if (LocalContent.isLocal(serverId))
				rtnAlbums = null;
			else
			{
				List<PhotoAlbum> albums = PhotoAlbum.getPhotoAlbumInfosByServerAndYear(
					serverId, year, titleIndex, size, offset, filter);

				// transform list of photo albums into list of zumo photo albums...
				rtnAlbums = new ArrayList<ZumoPhotoAlbum>(albums.size());
				for (PhotoAlbum album: albums) {
					rtnAlbums.add(album.asZumoPhotoAlbum());
				}
			}
			return rtnAlbums;
		}

		@Override
		public List<IndexCount> getPhotoAlbumIndexCountsByServer(String serverId, String titleIndex, ViewFilter filter) {
			// There is no local branch; any server id is passed to the remote album index.
			return PhotoAlbum.getPhotoAlbumIndexCountsByServer(serverId, titleIndex, filter);
		}

		@Override
		public ZumoPhotoAlbum getPhotoAlbumById(String serverId, long albumId)
		{
			// Returns null when a remote album is not stored.
			ZumoPhotoAlbum album = null;
			if (LocalContent.isLocal(serverId))
				album = LocalPhotoAlbum.getById(getApplicationContext(), albumId);
			else
			{
				PhotoAlbum photoAlbum = PhotoAlbum.getByServerId(albumId, serverId);
				if (photoAlbum != null)
				{
					// Photos are loaded into the album before conversion so they can be carried in
					// the returned parcelable.
					photoAlbum.retrievePhotos();
					album = photoAlbum.asZumoPhotoAlbum();
				}
			}
			return album;
		}

		@Override
		public boolean updatePhotoAlbumContentsIfNecessary(ZumoPhotoAlbum album, IZumoServiceCallback delegate)
		{
			// Local albums never update and return false; remote albums return whether an update
			// was started.
			boolean doingUpdate = false;
			if (!LocalContent.isLocal(album.getServerId()))
			{
				PhotoAlbum photoAlbum = PhotoAlbum.getByServerId(album.getAlbumId(), album.getServerId());
				if (photoAlbum != null)
				{
					SyncTaskListener listener = getSyncTaskListener(delegate);
					doingUpdate = photoAlbum.updateIfNecessary(listener);
				}
			}
			return doingUpdate;
		}

		@Override
		public long getAlbumIdByCoverId(String serverId, long fileId) {

			// PhotoAlbum takes the file id first and the server id second, the reverse of this
			// method's parameter order.
			return PhotoAlbum.getAlbumIdByCoverId(fileId, serverId);
		}

		@Override
		public boolean isMusicPlaying()
		{
			// These three state queries read the shared MusicPlayerManager; the service adds no
			// state of its own.
			return MusicPlayerManager.getInstance().isPlaying();
		}

		@Override
		public boolean isMusicPaused()
		{
			return MusicPlayerManager.getInstance().isPaused();
		}

		@Override
		public boolean isMusicPlayerActive()
		{
			return MusicPlayerManager.getInstance().isActive();
		}

		@Override
		public void playMusic()
		{
			MusicPlayerManager.getInstance().start();
		}

		@Override
		public void pauseMusic()
		{
			MusicPlayerManager.getInstance().pause();
		}

		@Override
		public void stopMusic()
		{
			MusicPlayerManager.getInstance().stop();
		}

		@Override
		public void clearSongNotification()
		{
			// Besides cancelling the notification, this leaves the foreground state and marks the
			// player client stopped, which can schedule stopConnectivity.
			musicDelegate.clearSongNotification();
		}

		@Override
		public void refreshSongNotification() throws RemoteException
		{
			// Only has an effect once a tablet-style notification with a content view exists.
			musicDelegate.refreshSongNotification();
		}

		@Override
		public void setMusicPlayerPendingIntent(PendingIntent pendingIntent) throws RemoteException
		{
			musicDelegate.setPendingIntent(pendingIntent);
		}

		@Override
		public ZumoSong playNextSong()
		{
			// Returns null, and changes nothing, when the player has no next song. On tablets the
			// foreground notification is rebuilt right away for the new song.
			ZumoSong song = null;
			ZumoSongBase base = MusicPlayerManager.getInstance().startNextSong();
			if (base != null)
			{
				if (DeviceUtils.isTablet())
					startForeground(NOTIFICATION_ID_PLAYBACK, musicDelegate.createSongNotification(
							base, getResources().getString(R.string.now_playing)));

				song = base.asZumoSong();
			}
			return song;
		}

		@Override
		public ZumoSong playPreviousSong(boolean force)
		{
			ZumoSong song = null;
			// force is passed to the player unchanged; the result and tablet notification handling
			// match playNextSong.
			ZumoSongBase base = MusicPlayerManager.getInstance().startPreviousSong(force);
			if (base != null)
			{
				if (DeviceUtils.isTablet())
					startForeground(NOTIFICATION_ID_PLAYBACK, musicDelegate.createSongNotification(
							base, getResources().getString(R.string.now_playing)));

				song = base.asZumoSong();
			}
			return song;
		}

		@Override
		public void playSongs(String artist, String album, String genre, int selected, ViewFilter filter, boolean shuffled, int musicSort)
		{
			// The sort arrives as an int across the binder and is mapped back through
			// MusicSort.getMusicSort.
			MusicPlayerManager.getInstance().playSongs(artist, album, genre, selected, filter, shuffled, MusicSort.getMusicSort(musicSort));
		}

		@Override
		public void playPlaylist(ZumoPlaylist playlist, int selected, ViewFilter filter, boolean shuffled)
		{
			// A null playlist is ignored rather than clearing the queue.
			if (playlist != null)
				MusicPlayerManager.getInstance().playSongs(playlist, selected, filter, shuffled);
		}

		@Override
		public void playSongsFromFolder(long folderId, String serverId, long fileIdToStart, boolean shuffle)
		{
			// regular folders and the two special root folders
			if (folderId >= 0 || folderId == -31 || folderId == -32)
			{
				// Folder ids other than zero or positive values, -31 and -32 are silently ignored.
				// The folder lookup can still return null, and that null is passed to the player.
				RemoteFile folder = RemoteFile.getByFileId(folderId, serverId);
				SongInfo song = null;
				// song stays null when fileIdToStart is zero or negative, or when the file or its
				// song record is unknown; the player then gets no start song.
				if (fileIdToStart > 0)
				{
					RemoteFile file = RemoteFile.getByFileId(fileIdToStart, serverId);
					if (file != null)
						song = SongInfo.getByFile(file);
				}
				MusicPlayerManager.getInstance().playSongs(folder, song, shuffle);
			}
		}

		@Override
		public void setMusicPlayerDelegate(IZumoServicePlayerCallback delegate)
		{
			// Passing null removes the client callback; delegate events are then dropped quietly.
			musicDelegate.setCallbacks(delegate);
		}

		@Override
		public ZumoSong getCurrentSong()
		{
			ZumoSong song = null;
			// Returns null when nothing is loaded in the player.
			ZumoSongBase base = MusicPlayerManager.getInstance().getCurrentSong();
			if (base != null)
				song = base.asZumoSong();
			return song;
		}

		@Override
		public ZumoSong getNextSongInQueue()
		{
			ZumoSong song = null;
			ZumoSongBase base = MusicPlayerManager.getInstance().getNextSong();
			if (base != null)
				song = base.asZumoSong();
			return song;
		}

		@Override
		public ZumoSong getPreviousSongInQueue()
		{
			ZumoSong song = null;
			ZumoSongBase base = MusicPlayerManager.getInstance().getPreviousSong();
			if (base != null)
				song = base.asZumoSong();
			return song;
		}

		@Override
		public boolean isMusicRandom()
		{
			return MusicPlayerManager.getInstance().isRandom();
		}

		@Override
		public void setMusicRandom(boolean random)
		{
			MusicPlayerManager.getInstance().setRandom(random);
		}

		@Override
		public boolean isMusicLooping()
		{
			return MusicPlayerManager.getInstance().isLooping();
		}

		@Override
		public void setMusicLooping(boolean loop)
		{
			MusicPlayerManager.getInstance().setLooping(loop);
		}

		@Override
		public boolean isMusicRepeating()
		{
			return MusicPlayerManager.getInstance().isRepeating();
		}

		@Override
		public void setMusicRepeating(boolean repeat)
		{
			MusicPlayerManager.getInstance().setRepeating(repeat);
		}

		@Override
		public int getSongDuration()
		{
			return MusicPlayerManager.getInstance().getDuration();
		}

		@Override
		public int getSongBufferPercentage()
		{
			return MusicPlayerManager.getInstance().getBufferPercentage();
		}

		@Override
		public void setSongPosition(int mSec)
		{
			// Position and duration values go to and come from MusicPlayerManager unchanged; the
			// service does no unit conversion.
			MusicPlayerManager.getInstance().seekTo(mSec);
		}

		@Override
		public int getSongPosition()
		{
			return MusicPlayerManager.getInstance().getCurrentPosition();
		}

		@Override
		public void setupTransferQueue(String queueName, String notification,
				PendingIntent defaultIntent, boolean useAltStorage)
		{
			// Queues are keyed by name. This creates or reconfigures the named queue with its
			// notification text, tap intent and storage choice.
			TransferManager.setupQueue(ZumoService.this, queueName, notification, defaultIntent, useAltStorage);
		}

		@Override
		public void setupTransferQueueWithFinishedIntent(String queueName, String notification,
				PendingIntent defaultIntent, PendingIntent finishedIntent, boolean useAltStorage) {
			// Same as setupTransferQueue, plus an intent for when transfers finish.
			TransferManager.setupQueue(ZumoService.this, queueName, notification, defaultIntent, finishedIntent, useAltStorage);
		}


		@Override
		public void downloadFile(String queueName, ZumoFile file, boolean userDownload, IZumoServiceDownloadCallback delegate)
		{
			// userDownload selects USER rather than DEFAULT priority, and the named queue is
			// created on demand. file must be non-null because its ids are read for the listener.
			TransferRequestType requestType = userDownload ? TransferRequestType.USER : TransferRequestType.DEFAULT;
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.downloadFile(file, requestType,
					getDownloadTaskListener(delegate, file.getServerId(), file.getFileId()));
		}

		@Override
		public void downloadFileWithProgress(String queueName, ZumoFile file, boolean userDownload, IZumoServiceDownloadProgressCallback delegate)
		{
			TransferRequestType requestType = userDownload ? TransferRequestType.USER : TransferRequestType.DEFAULT;
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.downloadFile(file, requestType,
					getDownloadProgressTaskListener(delegate, file.getServerId(), file.getFileId()));
		}

		@Override
		public void downloadFileList(String queueName, List<ZumoFile> files, boolean userDownload, IZumoServiceDownloadCallback delegate)
		{
			// Each file gets its own listener, so the shared delegate receives one finish or
			// cancel callback per file.
			for (ZumoFile file : files)
				downloadFile(queueName, file, userDownload, delegate);
		}

		@Override
		public void downloadFileListWithProgress(String queueName, List<ZumoFile> files, boolean userDownload, IZumoServiceDownloadProgressCallback delegate)
		{
			for (ZumoFile file : files)
				downloadFileWithProgress(queueName, file, userDownload, delegate);
		}

		@Override
		public void cancelFileDownload(String queueName, ZumoFile file, boolean userDownload)
		{
			// Uses the same userDownload mapping as downloadFile, so the caller should pass the
			// flag that was used to start the download.
			TransferRequestType requestType = userDownload ? TransferRequestType.USER : TransferRequestType.DEFAULT;
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.cancelDownload(file, requestType, true);
		}

		@Override
		public void downloadFileForUserInteraction(ZumoFile file, IZumoServiceDownloadProgressCallback delegate) {
			// User-interaction downloads always go to the default queue with the UI request type;
			// they report progress through the progress listener.
			TransferRequestType requestType = TransferRequestType.UI;
			TransferManager manager = TransferManager.getDefaultInstance();
			manager.downloadFile(file, requestType,
					getDownloadProgressTaskListener(delegate, file.getServerId(), file.getFileId()));
		}

		@Override
		public void cancelFileDownloadForUserInteraction(ZumoFile file)
		{
			TransferRequestType requestType = TransferRequestType.UI;
			TransferManager manager = TransferManager.getDefaultInstance();
			// Cancels with the UI request type on the default queue, matching
			// downloadFileForUserInteraction.
			manager.cancelDownload(file, requestType, true);
		}

		@Override
		public void restartTransfers()
		{
			TransferManager.getDefaultInstance().restartTransfers();
		}

		@Override
		public void downloadSong(String queueName, ZumoSong song, IZumoServiceDownloadCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// Songs, photos and videos are always queued at USER priority; there is no flag for
			// them.
			manager.downloadFile(song, TransferRequestType.USER, getDownloadTaskListener(
					delegate, song.getServerId(), song.getFileId()));
		}

		@Override
		public void downloadSongList(String queueName, List<ZumoSong> songs, IZumoServiceDownloadCallback delegate)
		{
			for (ZumoSong song : songs)
				downloadSong(queueName, song, delegate);
		}

		@Override
		public void cancelSongDownload(String queueName, ZumoSong song)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.cancelDownload(song, TransferRequestType.USER, true);
		}

		@Override
		public void downloadSongsGroup(String queueName, String artist, String album, IZumoServiceDownloadMusicGroupCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// The whole artist and album selection is one group task, so the delegate gets a
			// single result for the group.
			manager.downloadArtistAndAlbum(artist, album,
					getDownloadMusicGroupTaskListener(delegate, artist, album));
		}

		@Override
		public void downloadSongsGenre(String queueName, String genre, IZumoServiceDownloadGenreCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.downloadGenre(genre,
					getDownloadGenreTaskListener(delegate, genre));
		}

		@Override
		public void downloadSongsByPlaylist(String queueName, ZumoPlaylist playlist, IZumoServiceDownloadPlaylistCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// Only the playlist's server and playlist ids are sent to the queue.
			manager.downloadPlaylist(playlist.getServerId(), playlist.getPlaylistId(),
					getDownloadPlaylistTaskListener(delegate, playlist.getServerId(), playlist.getPlaylistId()));
		}

		@Override
		public void downloadVideo(String queueName, ZumoVideo video, IZumoServiceDownloadVideoCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// Videos are queued as video nodes, so a folder-like node can be handled by the queue
			// as a unit.
			manager.downloadVideoNode(video, getDownloadVideoTaskListener(delegate, video));
		}

		@Override
		public void downloadVideoList(String queueName, List<ZumoVideo> videos, IZumoServiceDownloadVideoCallback delegate)
		{
			for (ZumoVideo video : videos)
				downloadVideo(queueName, video, delegate);
		}

		@Override
		public void cancelVideoDownload(String queueName, ZumoVideo video)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// The video is cancelled through the generic cancelDownload with USER priority, the
			// priority downloadVideo's group request is not shown to use, so this depends on how
			// the queue keys video nodes.
			manager.cancelDownload(video, TransferRequestType.USER, true);
		}

		@Override
		public void downloadPhoto(String queueName, ZumoPhoto photo, IZumoServiceDownloadCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.downloadFile(photo, TransferRequestType.USER, getDownloadTaskListener(
					delegate, photo.getServerId(), photo.getFileId()));
		}

		@Override
		public void downloadPhotoList(String queueName, List<ZumoPhoto> photos, IZumoServiceDownloadCallback delegate)
		{
			for (ZumoPhoto photo : photos)
				downloadPhoto(queueName, photo, delegate);
		}

		@Override
		public void cancelPhotoDownload(String queueName, ZumoPhoto photo)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.cancelDownload(photo, TransferRequestType.USER, true);
		}

		@Override
		public int getDownloadStateForMusicPlaylist(ZumoPlaylist zumoPlaylist, boolean includeQueued)
		{
			// Returns a DownloadState ordinal. Local playlists always report ALL. Remote ones
			// report ALL when every track is downloaded or cached, PARTIAL when some are, and NONE
			// otherwise. Example: 10 tracks with 4 downloaded give PARTIAL, and ALL if
			// includeQueued is set and the playlist is queued.
			DownloadState rtn;
			if (LocalContent.isLocal(zumoPlaylist.getServerId()))
				rtn = DownloadState.ALL;
			else
			{
				rtn = DownloadState.NONE;
				Playlist playlist = Playlist.getByPlaylist(zumoPlaylist);
				// The playlist is dereferenced without a null check, so it must be stored. An
				// empty playlist compares 0 with 0 and reports ALL.
				int numSongs = playlist.getNumTracks();
				// The long count is narrowed to int before being compared with the track count.
				int downloadedSongs = (int) playlist.downloadedOrFileCachedSongCount(true, false);
				if (numSongs == downloadedSongs)
					rtn = DownloadState.ALL;
				else if (downloadedSongs > 0)
					rtn = DownloadState.PARTIAL;

				if (rtn != DownloadState.ALL && includeQueued &&
						TransferManager.getDefaultInstance().isMusicPlaylistQueued(playlist))
					rtn = DownloadState.ALL;
			}
			return rtn.ordinal();
		}

		@Override
		public int getDownloadStateForMusicArtistAlbum(String artist, String album, String genre, boolean includeQueued) {
			// The state comes from SongInfo for the artist, album and genre. The queued check
			// looks only at artist and album, so the genre is ignored for that upgrade.
			DownloadState rtn = SongInfo.getSongsDownloadState(artist, album, genre);
			if (rtn != DownloadState.ALL && includeQueued &&
					TransferManager.getDefaultInstance().isMusicArtistAlbumQueued(artist, album))
				rtn = DownloadState.ALL;
			return rtn.ordinal();
		}

		@Override
		public int getDownloadStateForPhotoAlbum(ZumoPhotoAlbum zumoAlbum, boolean includeQueued)
		{
			DownloadState rtn;
			if (LocalContent.isLocal(zumoAlbum.getServerId()))
				rtn = DownloadState.ALL;
			else
			{
				rtn = DownloadState.NONE;
				PhotoAlbum album = PhotoAlbum.getByPhotoAlbum(zumoAlbum);
				// album is dereferenced without a null check; the counts are read by server and
				// album id.
				int downloadedNum = PhotoAlbumItem.getNumDownloaded(album.getServerId(), album.getAlbumId());
				int numOfPhotos = PhotoAlbumItem.getNumPhotos(album.getServerId(), album.getAlbumId());
				// An album with no photos reports NONE, unlike an empty playlist or folder, which
				// report ALL.
				if (numOfPhotos == 0)
					rtn = DownloadState.NONE;
				else if (numOfPhotos == downloadedNum)
					rtn = DownloadState.ALL;
				else if (downloadedNum > 0)
					rtn = DownloadState.PARTIAL;

				if (rtn != DownloadState.ALL && includeQueued &&
						TransferManager.getDefaultInstance().isPhotoAlbumQueued(album))
					rtn = DownloadState.ALL;
			}
			return rtn.ordinal();
		}

		@Override
		public int getDownloadStateForVideoFolder(ZumoVideo node, boolean includeQueued)
		{
			DownloadState rtn;
			if (LocalContent.isLocal(node.getServerId()))
				rtn = DownloadState.ALL;
			else
			{
				rtn = DownloadState.NONE;
				// An unknown video node reports NONE at once, and the queued check is skipped.
				VideoNode videoNode = VideoNode.getByFile(node);
				if (videoNode == null)
					return rtn.ordinal();
				else
				{
					int numChildrenSynced = (int) videoNode.getNumSyncedChildren();
					int downloadedNum = videoNode.getNumDownloadedChildren(false);
					// Zero downloads always mean NONE, even when nothing is synced. Example: 5
					// synced children with 5 downloaded give ALL, and with 2 downloaded give
					// PARTIAL.
					if (downloadedNum == 0)
						rtn = DownloadState.NONE;
					else if (numChildrenSynced == downloadedNum)
						rtn = DownloadState.ALL;
					else if (downloadedNum > 0)
						rtn = DownloadState.PARTIAL;

					if (rtn != DownloadState.ALL && includeQueued &&
							TransferManager.getDefaultInstance().isVideoFolderQueued(videoNode))
						rtn = DownloadState.ALL;
				}
			}
			return rtn.ordinal();
		}

		@Override
		public int getDownloadStateForFolder(ZumoFile zumoFile, boolean includeQueued)
		{
			DownloadState rtn;
			if (LocalContent.isLocal(zumoFile.getServerId()))
				rtn = DownloadState.ALL;
			else
			{
				rtn = DownloadState.NONE;
				// An unknown folder reports NONE at once. An empty folder compares 0 with 0 and
				// reports ALL.
				RemoteFile file = RemoteFile.getByFile(zumoFile);
				if (file == null)
					return rtn.ordinal();
				long numChildren = file.getNumChildren();
				long downloadedNum = file.getNumDownloadedChildren(false);
				if (numChildren == downloadedNum)
					rtn = DownloadState.ALL;
				else if (downloadedNum > 0)
					rtn = DownloadState.PARTIAL;

				if (rtn != DownloadState.ALL && includeQueued &&
						TransferManager.getDefaultInstance().isItemQueued(file))
					rtn = DownloadState.ALL;
			}
			return rtn.ordinal();
		}

		@Override
		public boolean uploadFile(String queueName, String filename, ZumoFile parent, boolean overwrite, IZumoServiceUploadCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// Returns the queue's answer for whether the upload was accepted. The local path is
			// wrapped as a File and the listener is keyed by parent and filename.
			return manager.uploadFileToFolder(new File(filename), parent, overwrite,
					getUploadTaskListener(delegate, parent, filename));
		}

		@Override
		public boolean uploadFileWithProgress(String queueName, String filename, ZumoFile parent, boolean overwrite, IZumoServiceUploadProgressCallback delegate)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			return manager.uploadFileToFolder(new File(filename), parent, overwrite,
					getUploadProgressTaskListener(delegate, parent, filename));
		}

		@Override
		public void cancelUpload(String queueName, String filename, ZumoFile parent)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// The upload is identified again by file and parent folder, so the same path and
			// parent must be passed as for the upload.
			manager.cancelUploadToFolder(new File(filename), parent, false);
		}

		@Override
		public boolean uploadFileForUserInteraction(String filename, ZumoFile parent, boolean overwrite, IZumoServiceUploadProgressCallback delegate)
		{
			TransferManager manager = TransferManager.getDefaultInstance();
			// User-interaction uploads go to the default queue with the UI request type and always
			// report progress.
			return manager.uploadFileToFolder(new File(filename), parent, overwrite, TransferRequestType.UI,
					getUploadProgressTaskListener(delegate, parent, filename));
		}

		@Override
		public void cancelUploadForUserInteraction(String filename, ZumoFile parent)
		{
			TransferManager manager = TransferManager.getDefaultInstance();
			manager.cancelUploadToFolder(new File(filename), parent, TransferRequestType.UI, false);
		}

		@Override
		public void deleteDownloadedFile(String serverId, long fileId)
		{
			// Negative file ids are ignored. For local files, the device entry and the file on
			// disk are removed only when no cache record points at the path; otherwise just those
			// cache records are deleted.
			if (fileId >= 0)
			{
				if (LocalContent.isLocal(serverId))
				{
					Uri uri = LocalFile.getUriFromFileId(getApplicationContext(), fileId);
					if (uri != null)
					{
						String path = uri.getPath();
						if (path != null)
						{
							// Cache records found by local path decide whether the file belongs to
							// the cache or only to the device store.
							List<CachedFile> cachedFileList = CachedFile.getAllByLocalFilePath(path);
							if (cachedFileList.isEmpty())
							{
								LocalFile.removeEntry(getApplicationContext(), path);
								new File(path).delete();
							}
							else
								for (CachedFile cachedFile : cachedFileList)
									cachedFile.delete();
						}
					}
				}
				else
				{
					// Remote ids are resolved to a stored file; an unknown id does nothing.
					RemoteFile rFile = RemoteFile.getByFileId(fileId, serverId);
					if (rFile != null)
						deleteFileHelper(rFile);
				}
			}
		}

		@Override
		public long getTotalCachedDownloadedFiles()
		{
			return CachedFile.getTotalDownloadedFiles();
		}

		@Override
		public void deleteDownloadedFiles(long limit, long offset)
		{
			// Deletes one page of cached downloads, in the order CachedFile returns them.
			List<CachedFile> cachedFiles = CachedFile.getCachedDownloadedFiles(limit, offset);
			for (CachedFile file : cachedFiles)
				file.delete();
		}

		@Override
		public void deleteAllDownloadedFiles()
		{
			CachedFile.clearAllDownloadedInfo();
		}

		// Walks a remote folder depth first and deletes the cache records of each non-directory
		// file by its id. Directories are only traversed, never deleted themselves.
		private void deleteFileHelper(RemoteFile file)
		{
			if (file.isDir())
			{
				for (RemoteFile child : file.getChildren())
					deleteFileHelper(child);
			}
			else
			{
				List<CachedFile> cachedFiles = CachedFile.getAllByLocalFileId(file.getId());
				for (CachedFile cachedFile : cachedFiles)
					cachedFile.delete();
			}
		}

	    @Override
		public void resetDownloadedInfo(boolean alternativeStorage)
		{
			// Resets the download records for either the alternative or the primary storage, as
			// the flag selects.
			CachedFile.resetDownloadRecords(alternativeStorage);
		}

	    @Override
		public void getThumbnailForPhoto(ZumoPhoto photo, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			 // Each thumbnail is its own queued ThumbnailSyncTask whose listener reports back with
			 // the file's ids and pixel size.
			 SyncTask task = new ThumbnailSyncTask(photo, size, getThumbnailTaskListener(callback, photo, size));
			 task.enqueue();
		}

		@Override
		public void getThumbnailForPhotos(List<ZumoPhoto> photos, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			// The list variants enqueue one task per item, so the callback fires once per item.
			for (ZumoPhoto photo : photos)
				getThumbnailForPhoto(photo, size, callback);
		}

		@Override
		public void getThumbnailForPhotoAlbum(ZumoPhotoAlbum album, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			// Album thumbnails are fetched as the thumbnail of the cover photo. A ZumoPhoto is
			// built from the cover file id and server id, with length set to -1.
			ContentValues values = new ContentValues();
			values.put("file_id", album.getCoverFileId());
			values.put("server_id", album.getServerId());
			values.put("length", -1);
			ZumoPhoto photo = new ZumoPhoto(values);
			SyncTask task = new ThumbnailSyncTask(photo, size, getThumbnailTaskListener(callback, photo, size));
			task.enqueue();
		}

		@Override
		public void getThumbnailForSong(ZumoSong song, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			 SyncTask task = new ThumbnailSyncTask(song, size, getThumbnailTaskListener(callback, song, size));
			 task.enqueue();
		}

		@Override
		public void getThumbnailForSongs(List<ZumoSong> songs, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			for (ZumoSong song : songs)
				getThumbnailForSong(song, size, callback);
		}

		@Override
		public void getThumbnailForVideo(ZumoVideo video, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			 SyncTask task = new ThumbnailSyncTask(video, size, getThumbnailTaskListener(callback, video, size));
			 task.enqueue();
		}

		@Override
		public void getThumbnailForVideos(List<ZumoVideo> videos, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			for (ZumoVideo video : videos)
				getThumbnailForVideo(video, size, callback);
		}

		@Override
		public void getThumbnailForFile(ZumoFile file, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			 SyncTask task = new ThumbnailSyncTask(file, size, getThumbnailTaskListener(callback, file, size));
			 task.enqueue();
		}

		@Override
		public void getThumbnailForFiles(List<ZumoFile> files, ThumbnailSize size, IZumoServiceThumbnailCallback callback)
		{
			for (ZumoFile file : files)
				getThumbnailForFile(file, size, callback);
		}

		@Override
		public void cancelThumbnailForPhoto(ZumoPhoto photo, ThumbnailSize size)
		{
			// Cancellation builds a new task from the same item and size with no listener and asks
			// SyncManager to cancel it; the original task instance is not kept anywhere.
			SyncTask task = new ThumbnailSyncTask(photo, size);
			SyncManager.getInstance().cancel(task, true);
		}

		@Override
		public void cancelThumbnailForSong(ZumoSong song, ThumbnailSize size)
		{
			SyncTask task = new ThumbnailSyncTask(song, size);
			SyncManager.getInstance().cancel(task, true);
		}

		@Override
		public void cancelThumbnailForVideo(ZumoVideo video, ThumbnailSize size)
		{
			SyncTask task = new ThumbnailSyncTask(video, size);
			SyncManager.getInstance().cancel(task, true);
		}

		@Override
		public void cancelThumbnailForFile(ZumoFile file, ThumbnailSize size)
		{
			SyncTask task = new ThumbnailSyncTask(file, size);
			SyncManager.getInstance().cancel(task, true);
		}

		@Override
		public void cancelThumbnailForPhotoAlbum(ZumoPhotoAlbum album, ThumbnailSize size)
		{
			// Builds a ZumoPhoto from the album's cover file id and server id, as
			// getThumbnailForPhotoAlbum does, so the cancel targets the cover photo's thumbnail
			// task.
			ContentValues values = new ContentValues();
			values.put("file_id", album.getCoverFileId());
			values.put("server_id", album.getServerId());
			SyncTask task = new ThumbnailSyncTask(new ZumoPhoto(values), size);
			SyncManager.getInstance().cancel(task, true);
		}

		@Override
		public List<ZumoTransferItem> getTransferItems(String queueName, boolean includeComplete)
		{
			// Lists the named queue's transfers; includeComplete decides whether finished items
			// are included.
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			return manager.getZumoTransfers(true, includeComplete);
		}

		@Override
		public void cancelTransfer(String queueName, ZumoTransferItem item)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.cancel(item, true);
		}

		@Override
		public void registerGlobalTransferCallback(String queueName, String tag, IZumoServiceTransferCallback listener)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// Global listeners are keyed by tag per queue; removeGlobalTransferCallback must pass
			// the same queue name and tag.
			manager.registerGlobalListener(tag, listener);
		}

		@Override
		public void removeGlobalTransferCallback(String queueName, String tag)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.removeGlobalListener(tag);
		}

		@Override
		public ZumoTransferItem retryTransfer(String queueName, ZumoTransferItem item)
		{
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			// Returns the item the queue produces for the restarted transfer.
			return manager.restartTransfer(item);
		}

		@Override
		public void removeCompletedTransfer(String queueName, ZumoTransferItem item) {
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.removeCompletedTransfer(item);
		}

		@Override
		public void clearCompletedTransfers(String queueName) {
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.clearCompletedTransfers();
		}

		@Override
		public boolean isMusicSyncDoingWork()
		{
			// These flags report whether the static media sync tasks are currently busy.
			return MusicSyncTask.isDoingWork();
		}

		@Override
		public boolean isPhotoSyncDoingWork()
		{
			return PhotoSyncTask.isDoingWork();
		}

		@Override
		public boolean isVideoSyncDoingWork()
		{
			return VideoSyncTask.isDoingWork();
		}

		@Override
		public boolean isServerSyncDoingWork(String serverId) {
			// A server counts as busy while MetadataSync reports at least one sync running for it.
			return MetadataSync.getCurrentSyncCount(serverId) > 0;
		}

		@Override
		public List<ZumoPhotoAlbum> getPhotoAlbumsData(int limit, int offset) {
			// A null album list from the store is passed on as null.
			List<PhotoAlbum> albums = PhotoAlbum.getAllPhotoAlbums(limit, offset);
			List<ZumoPhotoAlbum> results = albums == null ? null : new ArrayList<ZumoPhotoAlbum>(albums.size());
			if (albums != null)
				for (PhotoAlbum album : albums)
					results.add(album.asZumoPhotoAlbum());
			return results;
		}

		@Override
		public List<LocalServerStatus> getLocalServerInfo()
		{
			// Servers flagged deleted are left out; visible and hidden servers are both included.
			List<LocalServerStatus> lsis = new ArrayList<LocalServerStatus>();
			for (LocalServer ls : LocalServer.getLocalServers())
				if (!ls.getServerInfo().isDeleted())
					lsis.add(ls.getServerInfo().asParcelable());
			return lsis;
		}

		@Override
		public void refreshConnections()
		{
			// Forces a server info refresh with no listener, so the caller gets no completion
			// callback.
			new LocalServerInfoSyncTask().enqueue();
		}

		@Override
		public void clientStopped(String clientName)
		{
			// Binder-driven client changes pass false for bind, so they change connectivity but
			// never the bind count.
			ZumoService.this.clientStopped(clientName, false);
		}

		@Override
		public void clientStarted(String clientName)
		{
			ZumoService.this.clientStarted(clientName, false);
		}

		@Override
		public UpdateInfo getClientUpdateInfo()
		{
			// Returns the update info stored in UpdateSettings; nothing is fetched here.
			return UpdateSettings.getUpdateInfo();
		}

		@Override
		public void setServerVisiblity(String serverId, boolean visibility)
		{
			// The change is applied later on a RunnableManager task, so it may not be visible when
			// this call returns.
			ZumoService.this.setServerVisibility(serverId, visibility);
		}

		@Override
		public void setFileCacheLimit(long limit)
		{
			// The cache and audio settings below read and write UserSettings directly; nothing
			// here applies them to running caches.
			UserSettings.setFileCacheLimit(limit);
		}

		@Override
		public long getFileCacheLimit()
		{
			return UserSettings.getFileCacheLimit();
		}

		@Override
		public void setThumbnailCacheLimit(long limit)
		{
			UserSettings.setThumbnailCacheLimit(limit);
		}

		@Override
		public long getThumbnailCacheLimit()
		{
			return UserSettings.getThumbnailCacheLimit();
		}

		@Override
		public void setAlbumArtCacheLimit(long limit)
		{
			UserSettings.setAlbumArtCacheLimit(limit);
		}

		@Override
		public long getAlbumArtCacheLimit()
		{
			return UserSettings.getAlbumArtCacheLimit();
		}

		@Override
		public void setHighQualityAudio(boolean enable)
		{
			UserSettings.setHighQualityAudio(enable);
		}

		@Override
		public boolean getHighQualityAudio()
		{
			return UserSettings.highQualityAudio();
		}

		@Override
		public void setMusicShouldClearNotificationOnPause(boolean shouldClear)
		{
			UserSettings.setMusicShouldClearNotificationOnPause(shouldClear);
		}

		@Override
		public boolean getMusicShouldClearNotificationOnPause()
		{
			return UserSettings.musicShouldClearNotificationOnPause();
		}

		@Override
		public void setUseSmartCaching(boolean enable)
		{
			UserSettings.setUseSmartCaching(enable);
		}

		@Override
		public boolean getUseSmartCaching()
		{
			return UserSettings.getUseSmartCaching();
		}

		@Override
		public List<ZumoSong> getRandomArtists(int limit, ViewFilter filter) throws RemoteException
		{
			// Random picks are remote only and ignore local content; each entry is a ZumoSong that
			// stands for an artist.
			List<SongInfo> songs = SongInfo.getRandomArtists(limit, filter);
			List<ZumoSong> zumoSongs = new ArrayList<ZumoSong>(songs.size());
			if (songs != null)
				for (SongInfo s : songs)
					zumoSongs.add(s.asZumoSong());
			return zumoSongs;
		}

		@Override
		public List<ZumoPhotoAlbum> getRandomPhotoAlbums(int limit, ViewFilter filter) throws RemoteException
		{
			List<PhotoAlbum> albums = PhotoAlbum.getRandomPhotoAlbums(limit, filter);
			List<ZumoPhotoAlbum> zumoAlbums = new ArrayList<ZumoPhotoAlbum>(albums.size());
			if (albums != null)
				for (PhotoAlbum a : albums)
					zumoAlbums.add(a.asZumoPhotoAlbum());

			return zumoAlbums;
		}

		@Override
		public List<ZumoVideo> getRandomVideos(int limit, ViewFilter filter) throws RemoteException
		{
			List<VideoNode> videos = VideoNode.getRandomVideos(limit, filter);
			List<ZumoVideo> zumoVideos = new ArrayList<ZumoVideo>(videos.size());
			if (videos != null)
				for (VideoNode n : videos)
					zumoVideos.add(n.asZumoVideo());
			return zumoVideos;
		}

		@Override
		public MetadataCounts getMetadataCountsForServer(String serverId)
		{
			// The local server's counts are queried live from the device store. Remote counts come
			// from the stored sync counters, so they reflect the last sync.
			long musicCount;
			long photosCount;
			long videosCount;
			long playlistCount;
			long albumCount;
			if (LocalContent.isLocal(serverId))
			{
				musicCount =  LocalSongInfo.getTotalSongs(ZumoService.this);
				photosCount = LocalPhotoInfo.getTotalPhotos(ZumoService.this);
				videosCount = LocalVideoNode.getTotalVideos(ZumoService.this);
				playlistCount = LocalPlaylist.getTotalPlaylists(ZumoService.this);
				albumCount = LocalPhotoAlbum.getPhotoAlbumCount(ZumoService.this);
			}
			else
			{
				musicCount = getSongSyncCount(serverId);
				photosCount = getPhotoSyncCount(serverId);
				videosCount = getVideoSyncCount(serverId);
				playlistCount = getPlaylistSyncCount(serverId);
				albumCount = getAlbumSyncCount(serverId);
			}
			// The first MetadataCounts argument is always 0 here; the other five values are the
			// counts gathered above.
			MetadataCounts count = new MetadataCounts(0,
					musicCount, photosCount, videosCount, playlistCount, albumCount);
			Log.i(TAG, "MetadataCount(" + serverId + ":" + count + ")");
			return count;
		}

		@Override
		public MetadataCounts getTotalMetadataCounts()
		{
			// Totals are summed only over visible servers, each through
			// getMetadataCountsForServer. Example: visible servers with 100 and 50 songs and a
			// hidden one with 30 give 150 songs.
			Collection<LocalServer> servers = LocalServer.getLocalServers();
			long totalSongs = 0, totalPhotos = 0, totalVideos = 0, totalPlaylists = 0,
					totalAlbums = 0;
			for (LocalServer server : servers)
			{
				if (server.getServerInfo().isVisible())
				{
					MetadataCounts count = getMetadataCountsForServer(server.getServerInfo().getServerId());
					totalSongs += count.getSongCount();
					totalPhotos +=count.getPhotoCount();
					totalVideos += count.getVideoCount();
					totalPlaylists += count.getPlaylistCount();
					totalAlbums += count.getAlbumCount();
				}
			}
			return new MetadataCounts(0, totalSongs, totalPhotos, totalVideos, totalPlaylists,
					totalAlbums);
		}

		@Override
		public void setShouldForceTranscode(boolean shouldForce)
		{
			// Debug switches are stored in DebugSettings and read back unchanged.
			DebugSettings.setShouldForceTranscode(shouldForce);
		}

		@Override
		public boolean getShouldForceTranscode()
		{
			return DebugSettings.shouldForceTranscode();
		}

		@Override
		public void setShouldForceRelayProxy(boolean shouldForce) {
			DebugSettings.setShouldForceRelayProxy(shouldForce);
		}

		@Override
		public boolean getShouldForceRelayProxy() {
			return DebugSettings.shouldForceRelayProxy();
		}

		@Override
		public List<IndexCount> getGenreCountsByTitleIndex(ViewFilter filter) {
			// The source is chosen by filter, as for the other music index counts.
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getGenreCountsByTitleIndex(getApplicationContext(), filter) :
						SongInfo.getGenreCountsByTitleIndex(filter);
		}

		@Override
		public List<ZumoSong> getGenres(ViewFilter filter, int limit, int offset) {
			// Genres are carried as ZumoSong objects, one per genre.
			List<ZumoSong> genres;
			if (ViewFilter.isLocalViewFilter(filter))
				genres = LocalSongInfo.asZumoSongList(LocalSongInfo.getGenres(
								getApplicationContext(), filter,
								limit, offset));
			else
			{
				List<SongInfo> realGenres = SongInfo.getGenres(filter, limit,
						offset);
				genres = new ArrayList<ZumoSong>(realGenres.size());
				for (SongInfo g : realGenres)
					genres.add(g.asZumoSong());
			}
			return genres;

		}

		@Override
		public long getTotalGenres(ViewFilter filter) {
			return ViewFilter.isLocalViewFilter(filter) ?
					LocalSongInfo.getTotalGenres(getApplicationContext(), filter) :
						SongInfo.getTotalGenres(filter);
		}

		@Override
		public void downloadPhotoAlbum(String queueName, ZumoPhotoAlbum album,
				IZumoServiceDownloadPhotoAlbumCallback delegate) throws RemoteException
		{
			// The whole album is one queue request, so the delegate gets one result for the album.
			TransferManager manager = TransferManager.getOrCreateQueue(queueName);
			manager.downloadPhotoAlbum(album,
					getDownloadPhotoAlbumTaskListener(delegate, album));
		}
	};

	/**
	 * A null delegate gives a null listener, so the task runs without callbacks. A
	 * RemoteException, e.g. from a client process that has died, is logged and swallowed so the
	 * task itself is not affected.
	 */
	private SyncTaskListener getSyncTaskListener(final IZumoServiceCallback delegate)
	{
		return delegate == null ? null :new SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				try
				{
					delegate.onTaskDidFinish(success);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onTaskWasCancelled();
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}};
	}

	/**
	 * A null delegate or file gives no listener. The pixel size is worked out once from the file's
	 * category and the requested size and reported as both width and height.
	 */
	private SyncTaskListener getThumbnailTaskListener(final IZumoServiceThumbnailCallback delegate, final ZumoFileBase file, ThumbnailSize size)
	{
		if (delegate == null || file == null)
			return null;

		final int value = ThumbnailHelper.getThumbnailSizeValue(file.getCategory(), size);
		return new SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				ArbitraryThumbnail thumbnail = null;
				// The thumbnail is read only from a ThumbnailSyncTask; any other task type reports
				// a null path.
				if (task instanceof ThumbnailSyncTask)
					thumbnail = ((ThumbnailSyncTask) task).getThumbnail();

				Uri thumbCachePath = null;
				// The path is passed only when the task succeeded and the thumbnail is in the
				// cache; in every other case the client gets a finish callback with a null path.
				if (success && thumbnail != null && thumbnail.isCached())
					thumbCachePath = thumbnail.getThumbUri();

				try
				{
					if (file != null)
						delegate.onThumbnailDidFinish(file.getServerId(), file.getFileId(),
								value, value, thumbCachePath);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					if (file != null)
						delegate.onThumbnailCancelled(file.getServerId(), file.getFileId(),
								value, value);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}};
	}

	/**
	 * The artist and album captured here identify the group in both callbacks, since one delegate
	 * can serve several group downloads.
	 */
	private SyncTaskListener getDownloadMusicGroupTaskListener(final IZumoServiceDownloadMusicGroupCallback delegate, final String artist, final String album)
	{
		return delegate == null ? null : new SyncTask.SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				try
				{
					delegate.onDownloadDidFinish(success, artist, album);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(artist, album);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * Playlist results are keyed by the server and playlist ids captured at queue time.
	 */
	private SyncTaskListener getDownloadPlaylistTaskListener(final IZumoServiceDownloadPlaylistCallback delegate, final String serverId, final long playlistId)
	{
		return delegate == null ? null : new SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				try
				{
					delegate.onDownloadDidFinish(success, serverId, playlistId);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(serverId, playlistId);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * Finish is reported only for DownloadSyncTask instances; other task types complete silently.
	 * The download URI is sent only on success, and null otherwise.
	 */
	private SyncTaskListener getDownloadTaskListener(final IZumoServiceDownloadCallback delegate, final String serverId, final long fileId)
	{
		return delegate == null ? null : new SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				if (task instanceof DownloadSyncTask)
				{
					Uri uri = null;

					if (success)
						uri = ((DownloadSyncTask) task).getDownloadUri();

					try
					{
						delegate.onDownloadDidFinish(serverId, fileId, uri);
					} catch (RemoteException e)
					{
						Log.w(TAG, "Failed to call delegate " + delegate +
								" for Task: " + task, e);
					}
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(serverId, fileId);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * A TransferListener adds progress and will-begin events to the finish and cancel rules of
	 * getDownloadTaskListener. current and total are passed to the client unchanged.
	 */
	private SyncTaskListener getDownloadProgressTaskListener(final IZumoServiceDownloadProgressCallback delegate, final String serverId, final long fileId)
	{
		return delegate == null ? null : new TransferListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{

				if (task instanceof DownloadSyncTask)
				{
					Uri uri = null;

					if (success)
						uri = ((DownloadSyncTask) task).getDownloadUri();

					try
					{
						delegate.onDownloadDidFinish(serverId, fileId, uri);
					} catch (RemoteException e)
					{
						Log.w(TAG, "Failed to call delegate " + delegate +
								" for Task: " + task, e);
					}
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(serverId, fileId);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTransferUpdated(TransferSyncTask task, long current, long total)
			{
				try
				{
					delegate.onDownloadProgress(serverId, fileId, current, total);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTransferWillBegin(TransferSyncTask task)
			{
				try
				{
					delegate.onDownloadWillBegin(serverId, fileId);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for task: " + task, e);
				}
			}
		};
	}

	/**
	 * The finished task is cast to UploadSyncTask without a check. On failure the client gets the
	 * filename with a null result.
	 */
	private SyncTaskListener getUploadTaskListener(final IZumoServiceUploadCallback delegate, final ZumoFile parent, final String filename)
	{
		return delegate == null ? null : new SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				try
				{
					UploadSyncTask uploadTask = (UploadSyncTask) task;
					if (success)
						delegate.onUploadDidFinish(filename, uploadTask.getResult());
					else
						delegate.onUploadDidFinish(filename, null);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onUploadWasCancelled(filename);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * This progress version passes the task's result whether or not the upload succeeded, and adds
	 * will-begin and progress events keyed by filename.
	 */
	private SyncTaskListener getUploadProgressTaskListener(final IZumoServiceUploadProgressCallback delegate, final ZumoFile parent, final String filename)
	{
		return delegate == null ? null : new TransferListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				try
				{
					UploadSyncTask uploadTask = (UploadSyncTask) task;
					delegate.onUploadDidFinish(filename, uploadTask.getResult());
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onUploadWasCancelled(filename);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTransferUpdated(TransferSyncTask task, long current, long total)
			{
				try
				{
					delegate.onUploadProgress(filename, current, total);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}

			@Override
			public void onTransferWillBegin(TransferSyncTask task)
			{
				try
				{
					delegate.onUploadWillBegin(filename);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for task: " + task, e);
				}
			}
		};
	}

	/**
	 * Finish is reported only for TransferSyncTask instances, carrying the album parcelable the
	 * caller passed in.
	 */
	private SyncTaskListener getDownloadPhotoAlbumTaskListener(final IZumoServiceDownloadPhotoAlbumCallback delegate, final ZumoPhotoAlbum album)
	{
		return delegate == null ? null : new SyncTask.SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				if (task instanceof TransferSyncTask)
				{
					try
					{
						delegate.onDownloadDidFinish(success, album);
					} catch (RemoteException e)
					{
						Log.w(TAG, "Failed to call delegate " + delegate +
								" for Task: " + task, e);
					}
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(album);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * Genre downloads report finish only for TransferSyncTask instances, keyed by the genre text.
	 */
	private SyncTaskListener getDownloadGenreTaskListener(final IZumoServiceDownloadGenreCallback delegate, final String genre)
	{
		return delegate == null ? null : new SyncTask.SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				if (task instanceof TransferSyncTask)
				{
					try
					{
						delegate.onDownloadDidFinish(success, genre);
					} catch (RemoteException e)
					{
						Log.w(TAG, "Failed to call delegate " + delegate +
								" for Task: " + task, e);
					}
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(genre);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * Video downloads report finish only for TransferSyncTask instances, carrying the client's
	 * video parcelable.
	 */
	private SyncTaskListener getDownloadVideoTaskListener(final IZumoServiceDownloadVideoCallback delegate, final ZumoVideo video)
	{
		return delegate == null ? null : new SyncTaskListener()
		{
			@Override
			public void onTaskDidFinish(SyncTask task, boolean success)
			{
				if (task instanceof TransferSyncTask)
				{
					try
					{
						delegate.onDownloadDidFinish(success, video);
					} catch (RemoteException e)
					{
						Log.w(TAG, "Failed to call delegate " + delegate +
								" for Task: " + task, e);
					}
				}
			}

			@Override
			public void onTaskWasCancelled(SyncTask task)
			{
				try
				{
					delegate.onDownloadWasCancelled(video);
				} catch (RemoteException e)
				{
					Log.w(TAG, "Failed to call delegate " + delegate +
							" for Task: " + task, e);
				}
			}
		};
	}

	/**
	 * Every bind counts as one holder and cancels any pending shutdown; all clients get the same
	 * stub.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "Item bound, " + intent);
		itemBound();
		return (realZumoService);
	}


	@Override
	public void onCreate()
	{
		// The synchronous part of startup runs on the main thread before the first bind is
		// delivered; the rest is done by StartupTask.
		super.onCreate();
		Log.d(TAG, "ZumoService created.");

		// Wait for a debugger if the debug settings ask for it
		DebugSettings.potentiallyWaitForDebugger();

		startup();
	}

	/**
	 * Reached because onUnbind returns true; a rebind is counted just like a first bind.
	 */
	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "Item re-bound, " + intent);
		itemBound();
	}

	/**
	 * Returning true asks Android to call onRebind for later binds, so each bind and unbind pair
	 * stays balanced in boundItems.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "Item unbound, " + intent);
		itemUnbound();
		return true;
	}

	/**
	 * cancel(false) does not interrupt a shutdown runnable that has already started; that runnable
	 * rechecks boundItems itself.
	 */
	private synchronized void itemBound()
	{
		boundItems++;
		if (shutdownTask != null)
		{
			shutdownTask.cancel(false);
			shutdownTask = null;
		}
	}

	/**
	 * The count never drops below zero. Example: two clients bound; the first unbind leaves 1 and
	 * schedules nothing; the second leaves 0 and schedules stopSelf after SHUTDOWN_DELAY unless a
	 * holder returns first.
	 */
	private synchronized void itemUnbound()
	{
		if (boundItems > 0)
			boundItems--;

		if (boundItems == 0)
		{
			Log.d(TAG, "Setting up shutdown task");
			shutdownTask = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable()
			{
				@Override
				public void safeRun()
				{
					// A holder may have arrived during the delay, so the count is checked again
					// before stopping.
					if (boundItems == 0)
					{
						Log.d(TAG, "Shutting down");
						ZumoService.this.stopSelf();
					}
				}
			},SHUTDOWN_DELAY);
		}
	}

	/**
	 * Updates the started flag before broadcasting, so a receiver that queries isStarted sees the
	 * new value. The status travels as a boolean extra.
	 */
	private void sendServiceStatusBroadcast(boolean status)
	{
		started = status;
        Intent intent = new Intent(ZumoDroid.getInstance().getServiceStatusChangedNotification());
        intent.putExtra("com.motorola.motocast.status.serviceStarted", status);
        ZumoDroid.getInstance().sendBroadcast(intent);
	}

	// performs the rest of the startup asynchronously
	private class StartupTask extends AsyncTask<Context, Void, Void>
	{
		@Override
		protected Void doInBackground(Context... params)
		{
			if (params != null && params.length == 1)
			{
				Context context = params[0];
				// These receivers are registered on every startup and unregistered in shutdown.
				// connectionChangedReceiver is not among them; it is registered only by
				// startConnectivity.
				registerReceiver(wifiChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
				registerReceiver(phoneStateChangedReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
				registerReceiver(serverStatusReceiver, new IntentFilter(ZumoDroid.getInstance().getOnlineStatusChangedNotification()));
				// The same receiver takes all four notification button actions plus configuration
				// changes, and tells them apart by action in onReceive.
				registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_PLAY_PAUSE"));
				registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_PREV"));
				registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_NEXT"));
				registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_CLOSE"));
				registerReceiver(musicControlsReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

				// Any sync activity counts as a client named after SyncManager, so connectivity
				// stays up while syncing and is scheduled to stop once syncing ends and no other
				// client runs.
				syncManagerListener = new SyncManagerListener() {

					@Override
					public void syncStatus(boolean running) {
						if (running)
						{
							ZumoService.this.clientStarted(SyncManager.class.getName(), false);
						}
						else
						{
							ZumoService.this.clientStopped(SyncManager.class.getName(), false);
						}
					}
					};

				SyncManager.getInstance().registerListener(syncManagerListener);

				if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate())
				{


				}

				// Tapping the playback notification opens the player screen; the flags reuse an
				// existing instance instead of stacking a new one.
				Intent intent = new Intent("com.elrador.droid.activities.PlaySongs");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent pendingIntent = PendingIntent.getActivity(ZumoDroid.getInstance(), 0, intent, 0);
				musicDelegate.setPendingIntent(pendingIntent);

				// From here the player's events reach musicDelegate, which builds notifications
				// and forwards them to the client callback.
				MusicPlayerManager.getInstance().setDelegate(musicDelegate);

				// When no user is authenticated, all storage is deleted on a background task and
				// any repeating cache-clean alarm is cancelled.
				if (!AuthenticationManager.getInstance().isAuthenticated())
				{
					RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable()
					{
						@Override
						public void safeRun()
						{
							Log.i(TAG, "Deleting all storage since we weren't authenticated at service launch");
							InitializationManager.deleteAllStorage();
						}
						});

					AlarmManager alarmManager = (AlarmManager) ZumoService.this.getSystemService(Context.ALARM_SERVICE);
					// The PendingIntent is built with the same context, request code and intent as
					// the scheduling branch, so cancel finds the same alarm.
					PendingIntent sender = PendingIntent.getBroadcast(context, 0,
							new Intent(context, CleanCacheAlarmReceiver.class), 0);
					alarmManager.cancel(sender);
				}
				else
				{
					// An authenticated start reopens the DB components before transfers are
					// started below.
					InitializationManager.initializeDBComponents(getApplicationContext());

					// schedule hourly cache cleaning when smart caching is on
					if (UserSettings.getUseSmartCaching())
					{
						AlarmManager alarmManager = (AlarmManager) ZumoService.this.getSystemService(Context.ALARM_SERVICE);
						PendingIntent sender = PendingIntent.getBroadcast(context, 0, new
								Intent(context, CleanCacheAlarmReceiver.class), 0);
						alarmManager.cancel(sender); // Cancel and reschedule

						// ELAPSED_REALTIME does not wake the device. Example: a start at elapsed
						// time T first fires at T + 1 hour, then every hour after that.
						alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
								AlarmManager.INTERVAL_HOUR,
								sender);
					}

					startTransfers();
				}

				// The started broadcast comes only after receivers, music wiring and
				// authentication-dependent setup are done.
				sendServiceStatusBroadcast(true);

				// The HTTP server is initialized last with the service context; startMediaProxy
				// can later start it.
				HTTPServer.getInstance().init(context);
			}

			return null;
		}

	};

	private void startup()
	{
		// Set the DNS cache timeout to 60 seconds.
		java.security.Security.setProperty("networkaddress.cache.ttl" , "60");
		// Failed lookups are cached for only 2 seconds. The same two values are also set as system
		// properties so both lookup paths see them.
		java.security.Security.setProperty("networkaddress.cache.negative.ttl" , "2");
		System.setProperty("networkaddress.cache.ttl", "60");
		System.setProperty("networkaddress.cache.negative.ttl", "2");

		// Initialize the ZumoDroid stuff
		InitializationManager.initializeSettings(getApplicationContext());

		// set the up the httpz connection from Java
		setupHttpzConnection();

		// A fresh map and a cleared flag mean that after a restart every client must report
		// clientStarted again before connectivity comes up.
		clientStatus = new HashMap<String, Boolean>();
		connectivityStarted = false;

		// Grab device locks (used when connectivity starts)
		powerWakeLock = ZumoDroid.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  POWER_WAKE_LOCK_TAG);
		// Without reference counting, releaseDeviceLocks frees the wake lock even if
		// startConnectivity ran more than once.
		powerWakeLock.setReferenceCounted(false);
		// With wifi off, no wifi lock exists until wifiChangedReceiver sees wifi enabled.
		if (ZumoDroid.isWifiEnabled())
		{
			wifiLock = ZumoDroid.getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
			wifiLock.setReferenceCounted(false);
		}

		// Do rest of startup asynchronously.
    	new StartupTask().execute(this);
	}

	/**
	 * Called from onDestroy and from signout. safeUnregisterReceiver tolerates receivers that were
	 * never registered, such as connectionChangedReceiver when connectivity never started.
	 */
	public void shutdown()
	{
		safeUnregisterReceiver(wifiChangedReceiver);
		safeUnregisterReceiver(phoneStateChangedReceiver);
		safeUnregisterReceiver(connectionChangedReceiver);
		safeUnregisterReceiver(serverStatusReceiver);
		safeUnregisterReceiver(musicControlsReceiver);

		// The listener is unregistered and cleared so the next StartupTask can register a new one.
		if (syncManagerListener != null)
		{
			SyncManager.getInstance().unregisterListener(syncManagerListener);
			syncManagerListener = null;
		}

		releaseDeviceLocks();

        MusicPlayerManager.shutdown();
        // The callback and intent are dropped, but the delegate object stays, ready for the next
        // startup.
        musicDelegate.setCallbacks(null);
        musicDelegate.setPendingIntent(null);

        HTTPServer.getInstance().shutdown();

        LocalContentManager.getInstance().unregisterObserver();

        // The DB components are destroyed with the thumbnail cache cleared.
        final boolean clearThumbCacheOnDestroy = true;
        InitializationManager.destroyDBComponents(clearThumbCacheOnDestroy);

        // Done with shutdown
        sendServiceStatusBroadcast(false);

        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate())
        {
        }
	}

	/**
	 * Sets up the unnamed default queue with progress bar text, the app's default transfer intent
	 * and the stored storage choice, then starts every queue.
	 */
	private void startTransfers()
	{
        TransferManager.setupQueue(this, null, "PROGRESSBAR",
				ZumoDroid.getInstance().getDefaultTransferPendingIntent(),
                UserSettings.getShouldUseAltStorageForDownload());
        TransferManager.startAll();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is ignored so teardown can go on.
	 */
	private void safeUnregisterReceiver(BroadcastReceiver receiver)
	{
		if (receiver != null)
		{
			try { unregisterReceiver(receiver); }
			catch (IllegalArgumentException e) {}
		}
	}

	/**
	 * Runs on the main thread. The WifiLock.class monitor keeps lock swaps here from interleaving
	 * with acquire and release on other threads.
	 */
	private final BroadcastReceiver wifiChangedReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "BroadcastReceiver received wifi intent: " + intent);

			WifiManager wifiManager = ZumoDroid.getWifiManager();
			synchronized (WifiLock.class)
			{
				switch (wifiManager.getWifiState())
				{
					// When wifi is disabled, the lock is released and dropped; acquireDeviceLocks
					// then skips wifi.
					case WifiManager.WIFI_STATE_DISABLED:
						if (wifiLock != null)
						{
							wifiLock.release();
							wifiLock = null;
						}
						break;

					// A new lock is created each time wifi comes up, and it is acquired at once
					// only when connectivity is running. Enabling, disabling and unknown states
					// fall through unchanged.
					case WifiManager.WIFI_STATE_ENABLED:
						if (wifiLock != null)
						{
							wifiLock.release();
							wifiLock = null;
						}
						wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
						wifiLock.setReferenceCounted(false);
						if (connectivityStarted)
							wifiLock.acquire();
						break;
				}
			}
		}
	};



	/**
	 * wasPlaying remembers whether a call interrupted playback, so only music paused by the call
	 * is resumed. Example: playing, then RINGING sets it and pauses, OFFHOOK pauses again, IDLE
	 * plays and clears it; music already paused stays paused.
	 */
	private final BroadcastReceiver phoneStateChangedReceiver = new BroadcastReceiver()
	{
		boolean wasPlaying = false;
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "BroadcastReceiver received phone state changed intent: " + intent);

			// get the phone state
            int state = ZumoDroid.getTelephonyManager().getCallState();
            switch (state)
            {
            case TelephonyManager.CALL_STATE_IDLE:
            	if (wasPlaying)
            	{
            		wasPlaying = false;
	            	try
	            	{
	            		realZumoService.playMusic();
	            	}
	            	catch (RemoteException re)
	            	{
	            		Log.e(TAG, "Error invoking pauseMusic() after incoming call detected.");
	            	}
	            	catch (Exception e)
	            	{
	            		Log.e(TAG, "Serious error invoking pauseMusic() after incoming call detected.");
	            	}
            	}
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
            	try
            	{
            		if (realZumoService.isMusicPlaying())
            			wasPlaying = true;
            		realZumoService.pauseMusic();
            	}
            	catch (RemoteException re)
            	{
            		Log.e(TAG, "Error invoking pauseMusic() after incoming call detected.");
            	}
            	catch (Exception e)
            	{
            		Log.e(TAG, "Serious error invoking pauseMusic() after incoming call detected.");
            	}
                break;
            }
		}
	};

	/**
	 * Every action calls the service's own binder methods directly. A null intent or action is
	 * ignored, and a configuration change only refreshes the notification's button layout.
	 */
	private final BroadcastReceiver musicControlsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (intent != null && intent.getAction() != null)
					if (intent.getAction().equals("com.elrador.droid.action.ACTION_PLAY_PAUSE"))
					{
						if (realZumoService.isMusicPlaying())
							realZumoService.pauseMusic();
						else
							realZumoService.playMusic();
					}
					else if (intent.getAction().equals("com.elrador.droid.action.ACTION_PREV"))
						realZumoService.playPreviousSong(false);
					else if (intent.getAction().equals("com.elrador.droid.action.ACTION_NEXT"))
						realZumoService.playNextSong();
					else if (intent.getAction().equals("com.elrador.droid.action.ACTION_CLOSE"))
						realZumoService.stopMusic();
					else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
						realZumoService.refreshSongNotification();
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
	};



	/**
	 * Runs a cache cleaning task when started with the clean cache extra.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// Any non-null value for the clean-cache extra starts a cleaning run; other start intents
    	// only return.
    	if (intent != null)
    	{
    		String action = intent.getStringExtra("com.elrador.droid.action.ACTION_CLEAN_CACHE");
    		if (action != null)
    		{
    			// The run holds a bind count so the service is not stopped while cleaning; both
    			// finish and cancel release it exactly once.
    			itemBound();
    			SyncTask task = new CleanCacheSyncTask();
    			task.addListener(new SyncTaskListener() {

					@Override
					public void onTaskWasCancelled(SyncTask task)
					{
						itemUnbound();
					}

					@Override
					public void onTaskDidFinish(SyncTask task,
							boolean success)
					{
						itemUnbound();
					}});
    			((CleanCacheSyncTask)task).enqueue();
    		}
    	}
    	// START_NOT_STICKY tells Android not to recreate the service with a null intent after
    	// killing it.
    	return Service.START_NOT_STICKY;
	}

	/**
	 * Connectivity broadcasts are ignored until a user is authenticated. The receiver is
	 * registered only while connectivity is running.
	 */
	private final BroadcastReceiver connectionChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!AuthenticationManager.getInstance().isAuthenticated())
				return;
			NetworkInfo newNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			Log.d(TAG, "BroadcastReceiver received connectivity changed intent: " + intent + ", network: " + newNetworkInfo);

			// A network that differs from the last one clears the last-checked time, so the next
			// enqueueIfNecessary actually rechecks the servers.
			if (newNetworkInfo != null && !newNetworkInfo.equals(lastNetworkInfo))
			{
				Log.i(TAG, "Network changed from last, will refresh server info");
				// force local server connection to be checked...
				LocalServerInfoSyncTask.resetLastChecked();
			}

			// With a connected network, a server info refresh is requested, and it is enqueued
			// only if one is needed.
			if (newNetworkInfo != null && newNetworkInfo.isConnected())
			{
				Log.i(TAG, "Request LocalServerInfoSyncTask because of connectivity change");
				LocalServerInfoSyncTask.enqueueIfNecessary();
			}
			else
			{
				// no network: mark the servers as unreachable and revalidate their connections
				Collection<LocalServer> localServers = LocalServer.getLocalServers();
	    		// Every server is marked for first discovery, and online servers have their best
	    		// connection marked unconnectable until revalidated.
	    		for (LocalServer server : localServers)
	    		{
	    			LocalServerInfo serverInfo = server.getServerInfo();
	    			serverInfo.setFirstDiscovery(true);

	    			if (serverInfo.isOnline())
	    			{
	    				ConnectionInfo c = serverInfo.getOptimalConnection();
	    				c.setConnectable(false);
	    			}
	    		}

	    		// The online-status broadcast lets listeners, including serverStatusReceiver,
	    		// react to the lost connections.
	    		Intent onlineStatusIntent = new Intent(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
	    		ZumoDroid.getInstance().sendBroadcast(onlineStatusIntent);

	    		// Any queued validation task is cancelled before a new one is enqueued, so only
	    		// one pending validation remains.
	    		LocalServerConnectionValidationTask task = new LocalServerConnectionValidationTask();
	    		SyncManager.getInstance().cancel(task, true);
	    		task.enqueue();
			}

			// Recorded even when null, so the next broadcast is compared with this one.
			lastNetworkInfo = newNetworkInfo;
		}
	};

	/**
	 * Any online-status change invalidates the player's cache, since the server behind a song may
	 * have become reachable or unreachable.
	 */
	private final BroadcastReceiver serverStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			MusicPlayerManager.getInstance().invalidateCache();
		}
	};

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "ZumoService to be destroyed.");
		// shutdown does the whole teardown before the framework's own onDestroy.
		shutdown();
		Log.d(TAG, "ZumoService destroyed.");
		super.onDestroy();
	}

	/**
	 * Records the client as running. A bind count is added only when bind is set and the client
	 * was not already running. Any pending stop is cancelled, and connectivity starts only if it
	 * is not already up and a user is authenticated.
	 */
	public void clientStarted(String client, boolean bind)
	{
		Log.i(TAG, "Client started called: " + client + ", IncludeBind=" + bind);
		boolean wasConnected;
		synchronized(this)
		{
			Boolean currentState = clientStatus.get(client);
			wasConnected = currentState == null ? false : currentState;
			clientStatus.put(client, true);
		}

		if (!wasConnected && bind)
		{
			itemBound();
		}

		synchronized (this)
		{
			// cancel(true) may interrupt a stopConnectivity already under way; stopConnectivity
			// rechecks under the lock in any case.
			if (stopConnectivityFuture != null)
			{
				stopConnectivityFuture.cancel(true);
				stopConnectivityFuture = null;
			}

			if (connectivityStarted)
				return;
		}

		if (AuthenticationManager.getInstance().isAuthenticated())
		{
			startConnectivity();
		}
	}

	/**
	 * Order: push startup, a server info check, the connectivity receiver, device locks and
	 * background ops. The flag is set last so stopConnectivity can undo each step.
	 */
	private synchronized void startConnectivity()
	{
		Log.i(TAG, "Starting connectivity");
		PushHandler.getHandler().startupAsync();

		LocalServerInfoSyncTask.enqueueIfNecessary();

		registerReceiver(connectionChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		acquireDeviceLocks();
		SyncManager.getInstance().registerBackgroundOps();

		connectivityStarted = true;
	}

	/**
	 * Marks the client stopped. When no client is left running, a stopConnectivity is scheduled
	 * STOP_CONNECTIVITY_DELAY later, replacing any pending one. A bind count is released only when
	 * unbind is set and the client had been running.
	 */
	public void clientStopped(String client, boolean unbind)
	{
		boolean wasConnected;
		synchronized(this)
		{
			Log.i(TAG, "Client stopped called: " + client + ", IncludeUnbind=" + unbind);
			Boolean currentState = clientStatus.get(client);
			wasConnected = currentState == null ? false : currentState;
			clientStatus.put(client, false);

			if (!isClientConnected())
			{
				synchronized (this)
				{
					if (stopConnectivityFuture != null)
						stopConnectivityFuture.cancel(true);

					stopConnectivityFuture = RunnableManager.getInstance().scheduleOneTimeTask(
							stopConnectivityRunnable, STOP_CONNECTIVITY_DELAY);
				}
			}

			if (wasConnected && unbind)
			{
				itemUnbound();
			}
		}
	}

	/**
	 * True when at least one recorded client is running; an empty map gives false.
	 */
	public synchronized boolean isClientConnected()
	{
		boolean connected = false;
		for (Boolean clientState : clientStatus.values())
		{
			if (clientState)
			{
				connected = true;
				break;
			}
		}
		return connected;
	}

	/**
	 * Pending delayed stopConnectivity, or null; guarded by the service monitor.
	 */
	private Future<?> stopConnectivityFuture;

	/**
	 * The flag is cleared under the lock only when no client is running, so a client that started
	 * during the delay keeps connectivity up. The teardown steps then run outside the lock.
	 */
	private void stopConnectivity()
	{
		synchronized (this)
		{
			if (connectivityStarted && !isClientConnected())
				connectivityStarted = false;
			else
				return; // will be stopped later...
		}

		Log.i(TAG, "Stopping connectivity after delay");
		PushHandler.getHandler().shutdown();

		releaseDeviceLocks();

		// Unregistering may find no receiver, e.g. if registration never happened; the exception
		// is ignored.
		try { unregisterReceiver(connectionChangedReceiver); }
		catch (IllegalArgumentException e) {}

		SyncManager.getInstance().unregisterBackgroundOps();
		// Clearing the last-checked time means the next startConnectivity checks the servers again
		// at once.
		LocalServerInfoSyncTask.resetLastChecked();
		stopConnectivityFuture = null;
	}

	/**
	 * True between startConnectivity and stopConnectivity; wifiChangedReceiver reads it to decide
	 * whether a new wifi lock is acquired.
	 */
	private boolean connectivityStarted = false;
	/**
	 * 30 seconds between the last client stopping and connectivity shutting down.
	 */
	private static final long STOP_CONNECTIVITY_DELAY = 30000l;

	private SafeRunnable stopConnectivityRunnable = new SafeRunnable()
	{

		@Override
		public void safeRun()
		{
			stopConnectivity();
		}
	};

	private NetworkInfo lastNetworkInfo;

	/**
	 * The same id is used for startForeground and for notify, so both update one notification.
	 */
	private static final int NOTIFICATION_ID_PLAYBACK = 1;
	/**
	 * 60 seconds between the last holder leaving and stopSelf.
	 */
	private static final long SHUTDOWN_DELAY = 60000l;
	/**
	 * Returned by signin and signup when the server could not be reached.
	 */
	private static final String OFFLINE = "offline";

	/**
	 * The wake lock is always acquired; the wifi lock only if one exists, under the same monitor
	 * as the wifi receiver.
	 */
	private void acquireDeviceLocks()
	{
		powerWakeLock.acquire();

		synchronized (WifiLock.class)
		{
			if (wifiLock != null)
				wifiLock.acquire();
		}
	}

	private void releaseDeviceLocks()
	{
		powerWakeLock.release();

		synchronized (WifiLock.class)
		{
			if (wifiLock != null)
				wifiLock.release();
		}
	}

	/**
	 * Teaches ServerAPI's httpz scheme to map a host to server ids and a server id to its best
	 * connection. Any setup failure is logged and startup continues without it.
	 */
	private void setupHttpzConnection()
	{
		try
		{
			ServerAPI.getInstance().configureHttpzScheme(this, new ServerAPI.HttpzSchemeDelegate()
			{
				@Override
				public Set<String> getServerIdsForHost(String host)
				{
					Set<String> serverIds;
					// A null host gives null; otherwise the set holds every server with a LAN or
					// WAN host that matches, ignoring case. Example: host "a.local" matching LAN
					// hosts of servers S1 and S2 gives {S1, S2}.
					if (host == null)
						serverIds = null;
					else
					{
						serverIds = new HashSet<String>();
						Collection<LocalServer> localServers = LocalServer.getLocalServers();
						for (LocalServer server : localServers)
						{
							// collect every lan and wan host of the server
							Set<ConnectionInfo> httpzHosts = new HashSet<ConnectionInfo>();
							// Either host list may be null; the set also drops duplicates shared
							// by both lists.
							List<ConnectionInfo> lanHosts = server.getServerInfo().getLanHosts();
							List<ConnectionInfo> wanHosts = server.getServerInfo().getWanHosts();
							if (lanHosts != null)
								httpzHosts.addAll(lanHosts);
							if (wanHosts != null)
								httpzHosts.addAll(wanHosts);

							for (ConnectionInfo connection : httpzHosts)
							{
								if (host.equalsIgnoreCase(connection.getHost()))
								{
									serverIds.add(server.getServerInfo().getServerId());
									// One match is enough to add the server, so its other hosts
									// are not checked.
									break;
								}
							}
						}
					}
					return serverIds;
				}

				@Override
				public ConnectionInfo getLocalServerConnectionInfo(String serverId)
				{
					// An unknown server id gives null instead of a connection.
					LocalServer server = LocalServer.getByServerId(serverId);
					return server == null ? null : server.getServerInfo().getOptimalConnection();
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to setup httpz", e);
		}
	}

	/**
	 * The change runs on a RunnableManager task. The flag is saved first, then the visibility
	 * transition decides whether metadata is reset or refreshed.
	 */
	private void setServerVisibility(final String serverId, final boolean visible)
	{
		RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable()
		{
			@Override
			public void safeRun()
			{
				Log.v(TAG, "setting server visibility for " + serverId + " to " + visible);
				LocalServer server = LocalServer.getByServerId(serverId, false);
				if (server != null)
				{
					LocalServerInfo serverInfo = server.getServerInfo();
					if (serverInfo != null)
					{
						boolean wasVisible = serverInfo.isVisible();
						serverInfo.setVisible(visible);
						server.save();

						// hiding a server drops its metadata
						if (wasVisible && !visible)
						{
							ZumoServer zumoServer = ZumoManager.getInstance().getServerById(serverId);
							// Metadata for every file category of the server is reset, and the
							// server is then flagged as having had its content reset.
							SyncManager.getInstance().resetMetadata(zumoServer, EnumSet.allOf(FileCategory.class));
							server.setHasResetContent(true);
						}

						// showing it again refreshes the server info
						if (!wasVisible && visible)
							new LocalServerInfoSyncTask().enqueue();
					}
				}
			}
		});
	}

	/**
	 * Bridges MusicPlayerManager events to the playback notification and the client's player
	 * callback. It keeps one reused Notification and a musicBound flag that marks whether playback
	 * currently holds a bind count.
	 */
	private class ZumoServicePlayerDelegate implements MusicPlayerManager.MusicPlayerDelegate
	{
		/**
		 * Client player callback; null means events are not forwarded.
		 */
		private IZumoServicePlayerCallback callback;
		private PendingIntent notificationIntent;
		/**
		 * Reused between updates; reset to null only by resetSongNotification, so the next update
		 * builds a new one.
		 */
		private Notification playbackNotification;
		/**
		 * True from the first playback start of a session until playback stops, while the player's
		 * client entry holds one bind count.
		 */
		private boolean musicBound;

		public void setPendingIntent(PendingIntent intent)
		{
			notificationIntent = intent;
		}

		public void setCallbacks(IZumoServicePlayerCallback c)
		{
			callback = c;
		}

		/**
		 * Tablets get the custom-layout notification with buttons; other devices get the plain
		 * text form, which uses status.
		 */
		private synchronized  Notification createSongNotification(ZumoSongBase base, String status)
		{
			return DeviceUtils.isTablet() ? createTabletSongNotification(base) : createSmartPhoneSongNotification(base, status);
		}

		/**
		 * Example: status "Now playing", title "Song", artist "Band" give ticker "Now playing ::
		 * Song" and text "Band - Song". A missing artist leaves only the title, and a null song
		 * leaves only the status.
		 */
		private synchronized Notification createSmartPhoneSongNotification(ZumoSongBase base, String status)
		{
			String title = ZumoService.this.getResources().getString(R.string.unknown_song);
			if (base != null && !StringUtils.isEmpty(base.getTitle()))
				title = base.getTitle();

			String tickerText;
			tickerText = base == null ? status : String.format("%s :: %s", status, title);

			String contentTitle = String.format("%s :: %s", ZumoDroid.getInstance().getAppName(), status);

            // The first call creates the notification with the icon and time; later calls only
            // replace its ticker text.
            if (playbackNotification == null)
                playbackNotification = new Notification(ZumoDroid.getInstance().getMusicNotificationIcon(), tickerText, System.currentTimeMillis());
            else
                playbackNotification.tickerText = tickerText;

            String contentText = null;
            if (base != null)
            {
            	if (StringUtils.isEmpty(base.getArtist()))
            		contentText = title;
            	else
            		contentText = String.format("%s - %s", base.getArtist(), title);
            }

            // The content is refreshed on the reused notification, and the ongoing flag keeps the
            // user from swiping it away.
            playbackNotification.setLatestEventInfo(ZumoService.this, contentTitle, contentText, notificationIntent);
            playbackNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            return playbackNotification;
		}

		/**
		 * Builds a RemoteViews layout with default artwork and player buttons. Cover art is
		 * fetched asynchronously and put in later, but only if the same song is still playing by
		 * then.
		 */
		private synchronized Notification createTabletSongNotification(final ZumoSongBase base)
		{
			String artist = ZumoService.this.getResources().getString(R.string.unknown_artist);
            String title = ZumoService.this.getResources().getString(R.string.unknown_song);

            // The notification is reused when present; the icon and content view are replaced on
            // every call.
            if (playbackNotification == null)
                playbackNotification = new Notification();

            playbackNotification.icon = ZumoDroid.getInstance().getMusicNotificationIcon();

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_playback);
            contentView.setImageViewResource(R.id.notif_artwork, R.drawable.notification_artwork);

            // get song thumbnail and create bitmap
           new ThumbnailSyncTask(base, ThumbnailSize.thumbnail(), new SyncTaskListener(){

				@Override
				public void onTaskDidFinish(SyncTask task, boolean success)
				{
					if (success)
					{
						synchronized (this)
						{
							// The check against the current song keeps a slow thumbnail from
							// overwriting the artwork of a later song.
							ZumoSongBase currentPlayback = MusicPlayerManager.getInstance().getCurrentSong();
							if (currentPlayback != null && currentPlayback.equals(base))
							{
								ArbitraryThumbnail thumb = ((ThumbnailSyncTask)task).getThumbnail();
								if (thumb != null && playbackNotification != null)
								{
									// The cached thumbnail file is decoded into a bitmap, and the
									// notification is posted again under the same id to show it.
									Bitmap bitmap = BitmapFactory.decodeFile(thumb.getThumbUri().getPath());
									playbackNotification.contentView.setImageViewBitmap(R.id.notif_artwork, bitmap);
									ZumoDroid.getNotificationManager().notify(NOTIFICATION_ID_PLAYBACK, playbackNotification);
								}
							}
						}
					}
				}

				@Override
				public void onTaskWasCancelled(SyncTask task)
				{
				}}).enqueue();
           // A pause button is shown unless the player is paused.
           try {
        	   // play or pause image depending on the player state
        	   if (!realZumoService.isMusicPaused())
           		contentView.setImageViewResource(R.id.notif_play_pause, R.drawable.btn_playback_pause);
           	else
           		contentView.setImageViewResource(R.id.notif_play_pause, R.drawable.btn_playback_play);

	            // next, previous and close button images
	            contentView.setImageViewResource(R.id.notif_next, R.drawable.btn_playback_next);
	            contentView.setImageViewResource(R.id.notif_prev, R.drawable.btn_playback_prev);
	            contentView.setImageViewResource(R.id.notif_close, R.drawable.btn_playback_close);
           } catch (RemoteException ex) {
        	   ex.printStackTrace();
           }

            // Unknown artist and unknown song texts stay in place when the song or its fields are
            // null or empty.
            if (base != null)
            {
                if (base.getArtist() != null && base.getArtist().length() != 0)
                    artist = base.getArtist();

                if (base.getTitle() != null && base.getTitle().length() != 0)
                    title = base.getTitle();
            }

            contentView.setTextViewText(R.id.notif_title, title);
            contentView.setTextViewText(R.id.notif_artist, artist);

            // previous button is only shown in landscape
            int previousSongButton = ZumoService.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    View.VISIBLE : View.GONE;
            // Uses the same orientation rule as refreshSongNotification, so the layout looks the
            // same after a configuration change.
            contentView.setViewVisibility(R.id.notif_prev, previousSongButton);

            // All four PendingIntents use request code 0, but each has its own action, so Android
            // keeps them as separate intents.
            PendingIntent nextSongPendingIntent = PendingIntent.getBroadcast(ZumoService.this, 0,
                    new Intent("com.elrador.droid.action.ACTION_NEXT"), 0);
            contentView.setOnClickPendingIntent(R.id.notif_next, nextSongPendingIntent);

            PendingIntent previousSongPendingIntent = PendingIntent.getBroadcast(ZumoService.this, 0,
                    new Intent("com.elrador.droid.action.ACTION_PREV"), 0);
            contentView.setOnClickPendingIntent(R.id.notif_prev, previousSongPendingIntent);

            PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(ZumoService.this, 0,
                    new Intent("com.elrador.droid.action.ACTION_PLAY_PAUSE"), 0);
            contentView.setOnClickPendingIntent(R.id.notif_play_pause, playPausePendingIntent);

            PendingIntent closePendingIntent = PendingIntent.getBroadcast(ZumoService.this, 0,
                    new Intent("com.elrador.droid.action.ACTION_CLOSE"), 0);
            contentView.setOnClickPendingIntent(R.id.notif_close, closePendingIntent);

            // The new layout and tap intent are put on the reused notification before it is
            // returned to startForeground or notify.
            playbackNotification.contentView = contentView;
            playbackNotification.contentIntent = notificationIntent;
            playbackNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            return playbackNotification;
		}

		/**
		 * Dropping the instance makes the next create call build a fresh notification instead of
		 * updating a cancelled one.
		 */
		private synchronized void resetSongNotification()
		{
			playbackNotification = null;
		}

		/**
		 * Cancels the notification, drops the instance, leaves foreground and marks the player
		 * client stopped without releasing a bind count.
		 */
		private synchronized void clearSongNotification()
		{
			ZumoDroid.getNotificationManager().cancel(NOTIFICATION_ID_PLAYBACK);
			resetSongNotification();
			ZumoService.this.stopForeground(true);
			ZumoService.this.clientStopped(MusicPlayerManager.class.getName(), false);
		}

		/**
		 * Only a tablet-style notification with a content view is refreshed; the previous button
		 * follows the current orientation.
		 */
		private synchronized void refreshSongNotification()
		{
			if (playbackNotification != null && playbackNotification.contentView != null)
            {
                playbackNotification.contentView.setViewVisibility(R.id.notif_prev,
                        ZumoService.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        View.VISIBLE : View.GONE);

                NotificationManager notificationManager = (NotificationManager) ZumoService.this.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.notify(NOTIFICATION_ID_PLAYBACK, playbackNotification);
            }
		}

		/**
		 * Forwards the selection only when a callback is set; a RemoteException is logged.
		 */
		@Override
		public void onSongSelected(ZumoSongBase song)
		{
			try
			{
				if (callback != null)
					callback.onSongSelected(song.asZumoSong());
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Error sending song selected notification, Song=" + song, re);
			}
		}

		/**
		 * Enters foreground with a now-playing notification. The player client is started with
		 * bind set only on the first start of a session, so resuming after a pause does not add
		 * another bind count.
		 */
		@Override
		public void onPlaybackStarted(ZumoSongBase song)
		{
			ZumoService.this.startForeground(NOTIFICATION_ID_PLAYBACK,
					createSongNotification(song, getResources().getString(R.string.now_playing)));
			ZumoService.this.clientStarted(MusicPlayerManager.class.getName(), !musicBound);
			musicBound = true;
			try
			{
				if (callback != null)
					callback.onPlaybackStarted(song.asZumoSong());
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Error sending playback started notification, Song=" + song, re);
			}
		}

		@Override
		public void onPlaybackPaused(ZumoSongBase song)
		{
			// Depending on the user setting, pausing either removes the notification or shows it
			// with a paused status. Both paths mark the player client stopped without releasing
			// its bind count.
			if (UserSettings.musicShouldClearNotificationOnPause())
				clearSongNotification();
			else
			{
				ZumoDroid.getNotificationManager().notify(NOTIFICATION_ID_PLAYBACK,
						createSongNotification(song, getResources().getString(R.string.now_paused)));
				ZumoService.this.clientStopped(MusicPlayerManager.class.getName(), false);
			}

			try
			{
				if (callback != null)
					callback.onPlaybackPaused(song.asZumoSong());
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Error sending playback paused notification, Song=" + song, re);
			}
		}

		/**
		 * The notification is cleared, and the bind count taken at the first playback start is
		 * released once, guarded by musicBound.
		 */
		@Override
		public void onPlaybackStopped(boolean clearMusicList)
		{
			clearSongNotification();
			if (musicBound)
			{
				musicBound = false;
				ZumoService.this.itemUnbound();
			}

			try
			{
				if (callback != null)
					callback.onPlaybackStopped(clearMusicList);
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Error sending playback stopped notification", re);
			}
		}

		/**
		 * A null error type is reported as UNKNOWN_ERROR. Any exception from the callback is
		 * logged, not only RemoteException.
		 */
		@Override
		public void onPlaybackError(ZumoSongBase song, MusicPlayerError type, int what, int arg)
		{
			if (type == null)
				type = MusicPlayerError.UNKNOWN_ERROR;

			try
			{
				if (callback != null)
					callback.onPlaybackError(song == null ? null : song.asZumoSong(), type.ordinal(), what, arg);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error sending playback error notification, Song=" + song + ", Type=" + type, e);
			}
		}

		/**
		 * Forwards the buffer percentage when a callback is set; any failure is logged.
		 */
		@Override
		public void onBufferingUpdate(int percent)
		{
			try
			{
				if (callback != null)
					callback.onBufferingUpdate(percent);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error sending updated buffer percentage", e);
			}
		}

	};

}
