package com.elrador.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.DeadObjectException;
import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoPhotoAlbumBase;
import com.elrador.api.interfaces.ZumoPlaylistBase;
import com.elrador.api.interfaces.ZumoVideoBase;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.app.RunnableManager;
import com.elrador.constants.FileCategory;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.TransferNotificationType;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.DownloadStateManager;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.services.ZumoService;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.files.DownloadCollectionTask;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.files.UploadSyncTask;
import com.elrador.sync.transfers.MusicGroupDownload;
import com.elrador.sync.transfers.PhotoAlbumDownload;
import com.elrador.sync.transfers.UserDownload;
import com.elrador.sync.transfers.UserTransfer;
import com.elrador.sync.transfers.VideoFolderDownload;
import com.elrador.sync.transfers.notifications.TransferNotification;
import com.elrador.utils.JSONReader;
import com.elrador.utils.JSONWriter;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the state of user requested transfers, saves queue information so it can be restored
 * and notifies the user of the progress of the transfers.
 * <p>
 * Important Responsibilities
 * <ul>
 * <li>Provides a mechanism to queue individual files for download</li>
 * <li>Provides a mechanism to queue collections of remote files for download as a group</li>
 * <li>Persists the user transfer state and requested files in a "Transfer Queue"</li>
 * <li>Ensures that only one service client is started while transfers are running, and
 * stops that client when all the transfers are complete.</li>
 * </ul>
 * </p>
 */
public class TransferManager {
    public static final String TAG = TransferManager.class.getSimpleName();

    /**
     * The name of the default Transfer Queue.
     */
    private static final String DEFAULT_QUEUE = ZumoDroid.getInstance().getAppName();

    /**
     * All of the transfer queues, one instance per queue name.
     */
    private static Map<String, TransferManager> transferQueues =
        new ConcurrentHashMap<String, TransferManager>();

    /**
     * Private so every instance comes from getOrCreateQueue, which keeps one manager per queue
     * name. The default queue name is read from the application instance when this class loads, so
     * that instance must exist before TransferManager is first used.
     */
    private TransferManager(String queueName) {
        name = queueName;
    }

    /*
     * Class Methods for getting and Creating Transfer Queues
     */

    /**
     * @return The Default Instance of a Transfer Manager
     */
    public static TransferManager getDefaultInstance() {
        // Returns the same object on every call, which lets saveState test for the default queue
        // with ==.
        return getOrCreateQueue(DEFAULT_QUEUE);
    }

    /**
     * Will get or create a new Transfer Queue. Used to get instances of {@link TransferManager}.
     *
     * @param queueName The Queue name to obtain a Transfer Queue with; null selects the
     * default queue.
     * @return The Transfer Queue requested.
    */
    public static synchronized TransferManager getOrCreateQueue(String queueName) {
        // A null name and the app name resolve to one shared manager.
        if (queueName == null) {
            queueName = DEFAULT_QUEUE;
        }

        // The get and the put run under the class lock, so two threads asking for the same new
        // name still share one manager. The concurrent map alone would not make this
        // check-then-put atomic.
        TransferManager manager = transferQueues.get(queueName);
        if (manager == null) {
            // Setup and Initialize a new Transfer Manager and save it
            manager = new TransferManager(queueName);
            transferQueues.put(queueName, manager);
        }
        return manager;
    }

    /**
     * Sets up the queue's notification and starts the queue.
     *
     * @param serviceContext The context of the currently running {@link ZumoService}
     * @param queueName The name of the queue to setup a notification for.
     * @param type The built-in type of notification to display.
     * @param pendingIntent The pending intent used for the notification, also used when
     * the transfers have finished.
     * @param useAltExternalStorage Whether to use the Alternative External Storage Directory
     * or not for downloads for this Transfer Manager.
     */
    public static void setupQueue(ZumoService serviceContext, String queueName, TransferNotificationType type,
                                  PendingIntent pendingIntent, boolean useAltExternalStorage) {
        // Passing the same intent twice makes the finished notification open the same target as
        // the in-progress one.
        setupQueue(serviceContext, queueName, type, pendingIntent, pendingIntent, useAltExternalStorage);
    }

    /**
     * Sets up the queue's notification and starts the queue.
     *
     * @param serviceContext The context of the currently running {@link ZumoService}
     * @param queueName The name of the queue to setup a notification for.
     * @param type The built-in type of notification to display.
     * @param pendingIntent The pending intent used for the notification.
     * @param finishedPendingIntent The pending intent used for the notification once the
     * transfers have finished.
     * @param useAltExternalStorage Whether to use the Alternative External Storage Directory
     * or not for downloads for this Transfer Manager.
     */
    public static void setupQueue(ZumoService serviceContext, String queueName, TransferNotificationType type,
                                  PendingIntent pendingIntent, PendingIntent finishedPendingIntent,
                                  boolean useAltExternalStorage) {

        TransferManager manager = getOrCreateQueue(queueName);

        //Setup a new Transfer Notification
        TransferNotification notification = TransferNotification.createTransferNotification(
            manager.getName(), type, serviceContext, pendingIntent, finishedPendingIntent);
        // The notification, context and storage choice are set before startup, because startup
        // schedules restoreState. Transfers re-added there copy the storage flag and report to
        // this notification. If the queue is already running, startup does nothing and only the
        // new settings apply.
        manager.setNotificationAndContext(notification, serviceContext);
        manager.setUseAltExternalStorage(useAltExternalStorage);
        manager.startup();
    }

    /**
     * Sets up the queue's notification and starts the queue.
     *
     * @param serviceContext The context of the currently running {@link ZumoService}
     * @param queueName The name of the queue to setup a notification for.
     * @param notificationType The name of a {@link TransferNotificationType}; null selects
     * the default type.
     * @param pendingIntent The pending intent used for the notification, also used when
     * the transfers have finished.
     * @param useAltExternalStorage Whether to use the Alternative External Storage Directory
     * or not for downloads for this Transfer Manager.
     */
    public static void setupQueue(ZumoService serviceContext, String queueName, final String notificationType,
                                  PendingIntent pendingIntent, boolean useAltExternalStorage) {
        // TransferNotificationType.valueOf throws IllegalArgumentException for a name that matches
        // no constant. Only null falls back to DEFAULT.
        setupQueue(serviceContext, queueName, notificationType == null ? TransferNotificationType.DEFAULT :
            TransferNotificationType.valueOf(notificationType), pendingIntent, useAltExternalStorage);
    }

    /**
     * Sets up the queue's notification and starts the queue.
     *
     * @param serviceContext The context of the currently running {@link ZumoService}
     * @param queueName The name of the queue to setup a notification for.
     * @param notificationType The name of a {@link TransferNotificationType}; null selects
     * the default type.
     * @param pendingIntent The pending intent used for the notification.
     * @param finishedPendingIntent The pending intent used for the notification once the
     * transfers have finished.
     * @param useAltExternalStorage Whether to use the Alternative External Storage Directory
     * or not for downloads for this Transfer Manager.
     */
    public static void setupQueue(ZumoService serviceContext, String queueName, final String notificationType,
                                  PendingIntent pendingIntent, PendingIntent finishedPendingIntent,
                                  boolean useAltExternalStorage) {
        // Same conversion as above: null gives DEFAULT, an unknown name throws.
        setupQueue(serviceContext, queueName, notificationType == null ? TransferNotificationType.DEFAULT :
            TransferNotificationType.valueOf(notificationType), pendingIntent, finishedPendingIntent,
                useAltExternalStorage);
    }

    /// Listeners notified of transfer item changes and progress
    private final Map<String, IZumoServiceTransferCallback> globalListeners =
        Collections.synchronizedMap(new HashMap<String, IZumoServiceTransferCallback>());
    public void registerGlobalListener(String tag, IZumoServiceTransferCallback callback) {
        // Registering again with an existing tag replaces the earlier callback.
        globalListeners.put(tag, callback);
    }

    public void removeGlobalListener(String tag) {
        globalListeners.remove(tag);
    }

    /**
     * Starts up all Transfer Queues and clears all notifications of the app
     */
    public static synchronized void startAll() {
        for (TransferManager m : transferQueues.values()) {
            // startup is a no-op for queues that are already running.
            m.startup();
        }

        Context context = InitializationManager.getSavedContext();
        if (context != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification the app has posted, not only those of transfer
            // queues. It is skipped while no context has been saved.
            nm.cancelAll();
        }
    }

    /**
     * Shuts down all Transfer Queues
     * @param deleteAllTransfers Deletes all persistent data for transfers
     */
    public static synchronized void shutdownAll(boolean deleteAllTransfers) {
        for (TransferManager manager : transferQueues.values()) {
            // shutdown is a no-op for queues that are not running.
            manager.shutdown(deleteAllTransfers);
        }
    }

    /**
     * USER downloads go into this manager's persisted queue and are counted in its notification.
     * DEFAULT and UI downloads are enqueued directly as sync tasks and are neither persisted nor
     * counted. Uploads are enqueued directly for all three.
     */
    public enum TransferRequestType {
        DEFAULT,
        USER,
        UI
    }

    /// Variables

    /// Whether the TransferManager has started or not
    private boolean isRunning;

    /// The name of the Transfer Queue
    private String name;
    public String getName() {
        return name;
    }

    public String getClientName() {
        // The queue name is appended so each queue registers its own client with the service. For
        // a queue named Music this gives com.elrador.sync.TransferManagerMusic. clientStarted and
        // clientStopped must always receive the same string.
        return TransferManager.class.getName() + getName();
    }

    /// Notification - Used System wide Notifications about Transfer state
    /// Lock protecting notification object changes
    private final Object notificationLock = new Object();

    public void resetNotification() {
        // Java monitors are reentrant, so setNotificationAndContext can call this while already
        // holding notificationLock.
        synchronized (notificationLock) {
            if (notification != null) {
                notification.reset();
                notification.clearOneTimeNotification();
            }
        }
    }

    private TransferNotification notification;
    public TransferNotification getNotification() {
        synchronized (notificationLock) {
            return notification;
        }
    }

    private ZumoService serviceContext;

    private void setNotificationAndContext(
            TransferNotification notification, ZumoService serviceContext) {
        synchronized (notificationLock) {
            // A different notification replaces the old one only after the old one is reset, so
            // the old state is not left showing. An equal one is updated in place and the existing
            // object is kept.
            if (this.notification != null) {
                if (!this.notification.equals(notification)) {
                    //Remove old notification
                    resetNotification();
                    this.notification = notification;
                } else { //Simply update the existing notification
                    this.notification.updateNotification(notification);
                }
            } else {
                this.notification = notification;
            }

            // The context is stored even when the notification is unchanged. startTransfers,
            // taskFinished and shutdown use it for clientStarted and clientStopped.
            this.serviceContext = serviceContext;
        }
    }

    /// Whether we should be storing downloads in ALT-DIR or not
    private boolean useAltExternalStorage = false;
    public void setUseAltExternalStorage(boolean altExternalStorage) {
        useAltExternalStorage = altExternalStorage;
    }

    public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    /**
     * Download a file by Itself
     * <p>Will Set the ResourceType to STREAM for audio and video files,
     * and DOWNLOAD for all other file types.</p>
     *
     * @param file The File to download, may not be null
     * @param reqType The TransferRequestType for this download, may not be null; UI is not
     * allowed for streamable file types
     * @param listener The listener for events from the Sync Task, may be null.
     */
    public void downloadFile(ZumoFileBase file, TransferRequestType reqType, SyncTask.SyncTaskListener listener) {

        // Get the default resource type based on the request information
        ResourceType type = ResourceType.DOWNLOAD;
        // Music and Video are always fetched as STREAM and everything else as DOWNLOAD.
        // cancelDownload(ZumoFileBase, ...) derives the type the same way, so the two must change
        // together.
        if (file.getCategory() == FileCategory.Music || file.getCategory() == FileCategory.Video) {
            type = ResourceType.STREAM;
        }

        // User Interaction downloads of streamable types are not a valid use, throw an exception!
        if (type == ResourceType.STREAM && reqType == TransferRequestType.UI) {
            throw new IllegalArgumentException("User Interaction downloads are invalid for " +
                "streamable file types. File=" + file);
        }

        downloadFile(file, type, reqType, listener);
    }

    /**
     * Download a file by Itself
     * <p>If the file's metadata is missing it is fetched first and the download retried.
     * USER requests are queued as user transfers, other requests are enqueued directly.</p>
     *
     * @param file The File to download, may not be null
     * @param type The ResourceType to download, may not be null
     * @param reqType The TransferRequestType for this download, may not be null
     * @param listener The listener for events from the Sync Task, may be null.
     */
    public void downloadFile(ZumoIdentifiable file, ResourceType type, TransferRequestType reqType,
                             SyncTask.SyncTaskListener listener) {
        // Defensive
        if (file == null || type == null || reqType == null) {
            throw new NullPointerException("Missing Info to Download: File=" + file + ", Type="
                + type + ", ReqType=" + reqType);
        }

        // Without a local record or its metadata nothing can be downloaded yet. A metadata sync
        // runs first, and its listener calls this method again with the same arguments. On failure
        // or cancellation the caller's listener gets a null task, since the metadata task is not
        // the download. cancelDownload cancels this metadata task when no record exists.
        RemoteFile rFile = RemoteFile.getByFile(file);
        if (rFile == null || !rFile.hasMetadata()) {
            //Obtain the File's Metadata
            SyncTask metadataSync = new FileMetadataSyncTask(file,
                FileMetadataSyncTask.Type.SELF, new SyncTask.SyncTaskListener() {
                    @Override
                    public void onTaskDidFinish(SyncTask task, boolean success) {
                        if (success) {
                            // Retry the download after success finding metadata!
                            downloadFile(file, type, reqType, listener);
                        } else if (listener != null) {
                            // Defer to main listener
                            listener.onTaskDidFinish(null, false);
                        }
                    }

                    @Override
                    public void onTaskWasCancelled(SyncTask task) {
                        if (listener != null) {
                            // Defer to main listener
                            listener.onTaskWasCancelled(null);
                        }
                    }
                });
            metadataSync.enqueue();
            return;
        }

        // USER requests are deduplicated by tag in the user queue. Other requests bypass the
        // queue, so they get no persistence and no queue notification.
        if (TransferRequestType.USER.equals(reqType)) {
            addUserTransfer(new UserDownload(rFile, listener));
        } else {
            final CachedFile cachedFile = CachedFile.getForFileAndType(rFile, type);
            if (cachedFile == null) {
                throw new NullPointerException("Missing Info to Download: File=" + cachedFile +
                    ", ReqType=" + reqType);
            }

            // The last argument is true for UI requests and for files already in the cache.
            DownloadSyncTask task = new DownloadSyncTask(cachedFile, listener, null, false,
                TransferRequestType.UI.equals(reqType) || cachedFile.isCached());
            task.enqueue();
        }
    }

    public void downloadArtistAndAlbum(String artist, String album, SyncTask.SyncTaskListener listener) {
        addUserTransfer(new MusicGroupDownload(artist, album, listener));
    }

    public void downloadGenre(String genre, SyncTask.SyncTaskListener listener) {
        addUserTransfer(new MusicGroupDownload(genre, listener));
    }

    public void downloadPlaylist(String serverId, long playlistId, SyncTask.SyncTaskListener listener) {
        addUserTransfer(new MusicGroupDownload(serverId, playlistId, listener));
    }

    public void downloadPhotoAlbum(ZumoPhotoAlbum metadata, SyncTask.SyncTaskListener listener) {
        // An album that cannot be resolved is ignored without calling the listener.
        PhotoAlbum album = PhotoAlbum.getByPhotoAlbum(metadata);
        if (album != null) {
            addUserTransfer(new PhotoAlbumDownload(album, listener));
        }
    }

    /**
     * Downloads a single Video File if the node is a leaf, otherwise the whole folder of videos.
     *
     * @param metadata The video node that represents the leaf or collection of videos to download.
     * @param listener The listener to add to this download.
     */
    public void downloadVideoNode(ZumoVideoBase metadata, SyncTask.SyncTaskListener listener) {
        // A node that cannot be resolved is ignored without calling the listener. A leaf goes
        // through downloadFile, so it is queued as a USER transfer with the type chosen from its
        // category.
        VideoNode video = VideoNode.getByFile(metadata);
        if (video != null) {
            if (video.isLeaf()) {
                downloadFile(video, TransferRequestType.USER, listener);
            } else {
                addUserTransfer(new VideoFolderDownload(video, listener));
            }
        }
    }

    /**
     * Uploads file to directory
     *
     * @param src The local {@link File} to upload
     * @param parentId The destination directory to upload the file to
     * @param shouldOverwrite Should we overwrite the given file?
     * @param listener The listener to add to this upload
     * @return true if the destination file already existed, false otherwise
     */
    public boolean uploadFileToFolder(File src, ZumoIdentifiable parentId,
                                      boolean shouldOverwrite, SyncTask.SyncTaskListener listener) {
        return uploadFileToFolder(src, parentId, shouldOverwrite, TransferRequestType.USER, listener);
    }

    /**
     * Uploads file to directory
     *
     * @param src The local {@link File} to upload
     * @param parentId The destination directory to upload the file to
     * @param shouldOverwrite Should we overwrite the given file?
     * @param reqType The TransferRequestType for this upload, may not be null
     * @param listener The listener to add to this upload
     * @return true if the destination file already existed, false otherwise
     */
    public boolean uploadFileToFolder(File src, ZumoIdentifiable parentId,
                                      boolean shouldOverwrite, TransferRequestType reqType,
                                      SyncTask.SyncTaskListener listener) {
        // If the parent cannot be resolved, dest is null and uploadFile throws
        // NullPointerException.
        RemoteFile parentDir = RemoteFile.getByFile(parentId);
        RemoteFile dest = parentDir == null ? null : parentDir.findOrCreate(
                src.getName());

        return uploadFile(src, dest, shouldOverwrite, reqType, listener);
    }

    /**
     * Uploads file to filepath
     *
     * @param src The local {@link File} to upload
     * @param dest The destination file to upload contents into
     * @param shouldOverwrite Should we overwrite the given file?
     * @param listener The listener to add to this upload
     * @return true if the destination file already existed, false otherwise
     */
    private boolean uploadFile(File src, RemoteFile dest, boolean shouldOverwrite,
                               TransferRequestType reqType, SyncTask.SyncTaskListener listener) {

        // Defensive
        if (src == null || dest == null || reqType == null) {
            throw new NullPointerException("Missing Info to Upload: File=" + src + ", " +
                    "Dest=" + dest + ", ReqType=" + reqType);
        }

        // Directories and missing paths are rejected before anything is queued.
        if (!src.isFile()) {
            throw new UnsupportedOperationException("We can only upload files, File=" + src);
        }

        // Exists means dest is not a new record. It is computed before any upload is queued, so
        // true is returned even when shouldOverwrite lets the upload replace the file.
        boolean exists = !dest.isNewRecord();
        if (!exists || shouldOverwrite) {

            Log.i(TAG, "Upload File=" + src + ", Dest=" + dest + ", ReqType=" + reqType);

            // A request type not listed here falls to default and is not uploaded, yet the method
            // still returns normally.
            switch (reqType) {
                case USER:
                case DEFAULT:
                case UI:
                    TransferSyncTask syncTask =
                            new UploadSyncTask(src, dest, shouldOverwrite, listener, false,
                                    reqType == TransferRequestType.UI);
                    syncTask.enqueue();
                    break;
                default:
                    break;
            }
        } else {
            Log.i(TAG, "Not uploading file as it would be overwritten, File=" + src);
        }

        return exists;
    }

    /**
     * Cancels download for Zumo and ResourceType
     *
     * @param file The {@link ZumoIdentifiable} file to cancel
     * @param reqType The TransferRequestType for this download
     * @param mayInterruptIfRunning Attempt to interrupt the download if it is in progress
     * @return <code>false</code> if the download could not be cancelled, typically because it has
     * already completed normally; <code>true</code> otherwise
     */
    public boolean cancelDownload(ZumoFileBase file, TransferRequestType reqType, boolean mayInterruptIfRunning) {
        // Must match the type chosen by downloadFile(ZumoFileBase, ...); otherwise the cancel
        // targets a different cached resource.
        ResourceType type = ResourceType.DOWNLOAD;
        if (file.getCategory() == FileCategory.Music || file.getCategory() == FileCategory.Video) {
            type = ResourceType.STREAM;
        }
        return cancelDownload(file, type, reqType, mayInterruptIfRunning);
    }

    /**
     * Cancels download for Zumo and ResourceType
     *
     * @param file The {@link ZumoIdentifiable} file to cancel
     * @param rType The type of resource to cancel
     * @param reqType The TransferRequestType for this download
     * @param mayInterruptIfRunning Attempt to interrupt the download if it is in progress
     * @return <code>false</code> if the download could not be cancelled, typically because it has
     * already completed normally; <code>true</code> otherwise
     */
    public boolean cancelDownload(ZumoIdentifiable file, ResourceType rType,
                                  TransferRequestType reqType, boolean mayInterruptIfRunning) {
        boolean result = false;

        if (file != null) {
            RemoteFile rFile = RemoteFile.getByFile(file);
            // For USER requests a UserDownload is built only to compute the tag. The queued or
            // recently completed transfer with that tag is what gets cancelled. A tag found in
            // neither list falls through to cancelling a plain download task.
            if (rFile != null && TransferRequestType.USER.equals(reqType)) {
                UserTransfer transferCopy = new UserDownload(rFile);
                UserTransfer transfer = getTransfer(transferCopy.getTag());
                if (transfer != null) {
                    return cancel(transfer, mayInterruptIfRunning);
                }
            }

            if (rFile != null) {
                CachedFile cFile = CachedFile.getForFileAndType(rFile, rType);
                // This task is never enqueued; it is only handed to SyncManager.cancel.
                TransferSyncTask download = new DownloadSyncTask(cFile, false,
                    reqType == TransferRequestType.UI || cFile.isCached());
                result = SyncManager.getInstance().cancel(download, mayInterruptIfRunning);
            } else { // Cancel a metadata sync
                // With no local record, the only pending work can be the metadata sync that
                // downloadFile starts.
                SyncTask task = new FileMetadataSyncTask(file, FileMetadataSyncTask.Type.SELF);
                result = SyncManager.getInstance().cancel(task, mayInterruptIfRunning);
            }
        }
        return result;
    }

    /**
     * Cancels upload to directory
     *
     * @param src The source file to cancel uploading
     * @param parentId The directory ID to cancel the uploading into
     * @param mayInterruptIfRunning Attempt to interrupt the upload if it is in progress
     * @return <code>false</code> if the upload could not be cancelled, typically because it has
     * already completed normally; <code>true</code> otherwise
     */
    public boolean cancelUploadToFolder(File src, ZumoIdentifiable parentId, boolean mayInterruptIfRunning) {
        return cancelUploadToFolder(src, parentId, TransferRequestType.USER, mayInterruptIfRunning);
    }

    /**
     * Cancels upload to directory
     *
     * @param src The source file to cancel uploading
     * @param parentId The directory ID to cancel the uploading into
     * @param reqType The type of request for this upload
     * @param mayInterruptIfRunning Attempt to interrupt the upload if it is in progress
     * @return <code>false</code> if the upload could not be cancelled, typically because it has
     * already completed normally; <code>true</code> otherwise
     */
    public boolean cancelUploadToFolder(File src, ZumoIdentifiable parentId,
                                        TransferRequestType reqType, boolean mayInterruptIfRunning) {
        boolean result = false;

        // Null arguments return false without calling SyncManager.
        if (src != null && parentId != null) {
            RemoteFile parentDir = RemoteFile.getByFile(parentId);
            RemoteFile file = parentDir == null ? null : parentDir.findOrCreate(src.getName());
            switch (reqType) {
                case USER:
                case DEFAULT:
                case UI:
                    // Built only to be passed to SyncManager.cancel and never enqueued.
                    UploadSyncTask upload = new UploadSyncTask(src, file);
                    result = SyncManager.getInstance().cancel(upload, mayInterruptIfRunning);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Save the Transfer Queue to JSON in the App Preferences.
     */
    public synchronized void saveState() {
        // The queue is stored as one JSON list under userTransfers.<queue name>, for example
        // userTransfers.Music. Queued transfers come first in queue order. Completed ones follow
        // only when their status is FAILED, so failed transfers come back after a restart.
        // Completed transfers with any other status are not stored.
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            Log.e(TAG, "Could not save preferences");
        } else {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // Save the downloading jobs
            List<Map<String, Object>> transferItems = new ArrayList<Map<String,Object>>(
                userTransfers.size());
            for (UserTransfer userTransfer : getUserTransfers(true, false)) {
                transferItems.add(userTransfer.getItemData());
            }

            // Save any failed jobs
            for (UserTransfer userTransfer : getUserTransfers(false, true)) {
                if (userTransfer.getStatus() == TaskStatus.FAILED) {
                    transferItems.add(userTransfer.getItemData());
                }
            }

            JSONWriter writer = new JSONWriter();
            prefsEditor.putString(String.format("%s.%s", "userTransfers", getName()),
                writer.write(transferItems));
            // Only the default queue writes numItemsDefault, which getNumItemsDefault reads
            // without creating a manager.
            if (getDefaultInstance() == this) {
                prefsEditor.putInt("numItemsDefault", transferItems.size());
                Log.i(TAG, String.format("Saving %d items to store", transferItems.size()));
            }
            // apply updates the preferences in memory at once and writes them to disk
            // asynchronously.
            prefsEditor.apply();
        }
    }

    /**
     * Restores the state of the Transfer Queue manager from a JSON string retrieved from the
     * App's preferences.
     */
    @SuppressWarnings("unchecked")
    private void restoreState() {
        // Items that createFromItemData cannot rebuild are skipped. The rest are added with
        // notifications off, so the queue is announced and started once after the loop instead of
        // once per item. addUserTransfer still saves state for each item.
        SharedPreferences prefs = getPreferences();
        boolean anyAdded = false;
        if (prefs == null) {
            Log.e(TAG, "Could not load preferences");
        } else {
            String jsonData = prefs.getString(String.format("%s.%s", "userTransfers", getName()), null);
            if (jsonData != null) {
                JSONReader reader = new JSONReader();

                Log.d(TAG, "Restoring jobs: " + jsonData);

                // The stored value must be a JSON list of objects; any other shape fails this
                // cast.
                List<Map<String, Object>> transferItems = (List<Map<String, Object>>)reader.read(jsonData);
                for (Map<String, Object> itemData : transferItems) {
                    UserTransfer userTransfer = UserTransfer.createFromItemData(itemData);
                    if (userTransfer != null) {
                        anyAdded = true;
                        addUserTransfer(userTransfer, false);
                    }
                }

                if (anyAdded) {
                    // Let the Library know about the current download progress and start transfers
                    notifyTransferQueueChanged();

                    startTransfers();
                }
            }
        }
    }

    /**
     * Returns the SharedPreferences associated with the TransferManager
     * @return A Shared Preferences value from the library data store
     */
    private SharedPreferences getPreferences() {
        // Falls back to the application instance when no context has been saved. The file name
        // must match getNumItemsDefault, and shutdown clears this same file.
        Context context = InitializationManager.getSavedContext();
        if (context == null) {
            context = ZumoDroid.getInstance();
        }

        return context.getSharedPreferences("TransferManager", Context.MODE_PRIVATE);
    }

    /**
     * Get the TransferManager default queue number of items.
     * @return the number of items in the TransferManager default queue
     */
    public static int getNumItemsDefault(Context context) {
        // Returns 0 for a null context, or when the default queue has never been saved.
        int value = 0;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("TransferManager",
                Context.MODE_PRIVATE);
            value = prefs.getInt("numItemsDefault", 0);
        }
        return value;
    }

    /**
     * Connects the TransferManager to the external state so it can automatically update itself
     */
    public synchronized void startup() {
        // isRunning pairs startup with shutdown. Receivers are registered once per run and
        // unregistered only if registered, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        if (!isRunning) {
            isRunning = true;

            // Register receivers for updates in status from ZumoDroid
            IntentFilter intentFilter = new IntentFilter();

            // Restart transfers on online status, data saver, wifi and battery changes
            intentFilter.addAction(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
            intentFilter.addAction("com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current battery
            // state to the receiver right away.
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            ZumoDroid.getInstance().registerReceiver(statusChangedReceiver, intentFilter);

            IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount intents carry a file: URI, and a filter without this data scheme would
            // never match them.
            storageFilter.addDataScheme("file");
            ZumoDroid.getInstance().registerReceiver(storageChangedReceiver, storageFilter);

            // Restore the persisted user transfers
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Restore runs on the scheduled task, so startup returns before the saved
                    // queue is read back.
                    restoreState();
                }
            });
        }
    }

    /** Disconnects the TransferManager External State Notifications */
    public synchronized void shutdown(boolean deleteAllTransfers) {
        if (isRunning) {
            // Cleared first so that the taskFinished calls made by cancel below do not start the
            // next transfer.
            isRunning = false;

            ZumoDroid.getInstance().unregisterReceiver(statusChangedReceiver);
            ZumoDroid.getInstance().unregisterReceiver(storageChangedReceiver);

            // Stop any queued user transfers
            List<UserTransfer> tasks = getUserTransfers(true, false);
            for (UserTransfer task : tasks) {
                // cancel moves each transfer to the completed list through taskFinished. With
                // persist false it skips its own extra save and queue notice. When transfers are
                // kept, each is put back as queued so the saveState below records it.
                cancel(task, true, false);

                // if persisting state, we should add the job back to the pending list
                if (!deleteAllTransfers) {
                    userTransfers.put(task.getTag(), task);
                }
            }

            resetNotification();

            // Either wipe all persisted transfer data or save the current queue
            if (deleteAllTransfers) {
                // Clearing the editor wipes the whole TransferManager preferences file. That
                // removes every queue's saved transfers and numItemsDefault, not only this queue's
                // data.
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.clear();
                editor.apply();
            } else {
                saveState();
            }

            // Clear List of active and waiting transfers so it can load fresh!
            activeTransfers.clear();
            userTransfers.clear();
            completedTransfers.clear();

            // Releases the client only if this queue took it in startTransfers, keeping
            // clientStarted and clientStopped paired.
            if (holdsClientStarted && serviceContext != null) {
                serviceContext.clientStopped(getClientName(), true);
                holdsClientStarted = false;
            }
        }
    }

    /// Active and Waiting User Transfers
    private final Map<String, UserTransfer> userTransfers =
            Collections.synchronizedMap(new LinkedHashMap<String, UserTransfer>());

    /// The most recently completed user transfers, at most 50
    private final Map<String, UserTransfer> completedTransfers =
            Collections.synchronizedMap(new LinkedHashMap<String, UserTransfer>() {
        private static final long serialVersionUID = 7565226149452184588L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, UserTransfer> eldest) {
            // Eviction follows insertion order. Once a put brings the map to 51 entries, the
            // oldest inserted entry is dropped.
            return size() > 50;
        }
    });

    private UserTransfer getTransfer(String tag) {
        UserTransfer transfer = null;
        // Queued transfers are checked before completed ones, so a tag present in both resolves to
        // the queued transfer.
        if (tag != null) {
            transfer = userTransfers.get(tag);
            if (transfer == null) {
                transfer = completedTransfers.get(tag);
            }
        }
        return transfer;
    }

    private UserTransfer getTransfer(ZumoTransferItem zTransfer) {
        return zTransfer != null ? getTransfer(zTransfer.getTag()) : null;
    }

    private UserTransfer getTransfer(TransferSyncTask syncTask) {
        return syncTask != null ? getTransfer(syncTask.getTag()) : null;
    }

    /** The Active Transfers managed by this Transfer Manager **/
    private Set<String> activeTransfers =
            Collections.synchronizedSet(new HashSet<String>());

    /** Whether we hold the service clientStarted interests or not **/
    private boolean holdsClientStarted = false;

    /** Return a List of queued and optionally completed transfers from this queue **/
    public List<ZumoTransferItem> getZumoTransfers(boolean includeQueued, boolean includeComplete) {
        List<UserTransfer> transfers = getUserTransfers(includeQueued, includeComplete);
        List<ZumoTransferItem> items = new ArrayList<ZumoTransferItem>(transfers.size());
        for (UserTransfer transfer : transfers) {
            items.add(transfer.toZumoTransferItem());
        }
        return items;
    }

    public List<UserTransfer> getUserTransfers(boolean includeQueued, boolean includeComplete) {
        // This is only a capacity hint for the list.
        int size = 1;
        if (includeQueued) {
            size += userTransfers.size();
        }
        if (includeComplete) {
            size += completedTransfers.size();
        }
        List<UserTransfer> items = new ArrayList<UserTransfer>(size);

        if (includeQueued) {
            // The copy is taken under the map's own lock, as iterating a synchronized map
            // requires. The returned list is a snapshot, so callers such as shutdown and
            // restartFailedTransfers can change the maps while walking it. Queued transfers come
            // before completed ones.
            synchronized (userTransfers) {
                for (UserTransfer item : userTransfers.values()) {
                    items.add(item);
                }
            }
        }

        if (includeComplete) {
            synchronized (completedTransfers) {
                for (UserTransfer item : completedTransfers.values()) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Add a User Transfer to the queue, notify about it and start transfers.
     *
     * @param userTransfer The User Transfer to perform
     */
    private void addUserTransfer(UserTransfer userTransfer) {
        addUserTransfer(userTransfer, true);
    }

    private synchronized void addUserTransfer(UserTransfer userTransfer,
                                              boolean includeNotifications) {
        if (!isRunning) {
            // Adding to a stopped manager starts it first, which also schedules restoreState.
            startup();
        }

        // Copied onto the transfer each time it is added, including when restartTransfer re-adds
        // it.
        userTransfer.setUseAltExternalStorage(shouldUseAltExternalStorage());

        synchronized (userTransfers) {
            // Already queued, only make sure transfers are running
            if (userTransfers.containsKey(userTransfer.getTag())) {
                startTransfers();
                return;
            }

            Log.i(TAG, "Adding user transfer: " + userTransfer);
            userTransfers.put(userTransfer.getTag(), userTransfer);

            notifyTransferQueueChanged();
        }

        // A re-added tag leaves the completed list, so it is never listed as queued and completed
        // at the same time.
        completedTransfers.remove(userTransfer.getTag());
        saveState();

        // Notify sync manager that tasks exist to be performed
        if (includeNotifications) {
            // restoreState passes false and announces the queue once after its loop.
            notifyTransferQueueChanged();
            startTransfers();
        }
    }

    /**
     * Add a completed {@link UserTransfer} to the list of currently tracked completed
     * transfers, as the most recent entry and with the current timestamp.
     * @param complete A completed {@link UserTransfer} to add.
     */
    private void addCompletedTransfer(UserTransfer complete) {
        synchronized (completedTransfers) {
            // Remove first so the re-inserted entry becomes the newest one
            completedTransfers.remove(complete.getTag());
            // The timestamp marks the latest completion and is replaced each time the transfer is
            // re-inserted.
            long downloadTime = System.currentTimeMillis();
            complete.setTimeStamp(downloadTime);
            completedTransfers.put(complete.getTag(), complete);
        }
    }

    public void clearCompletedTransfers() {
        completedTransfers.clear();
        notifyItemChanged();
    }

    public void removeCompletedTransfer(ZumoTransferItem transferItem) {
        UserTransfer selectedTransfer = completedTransfers.remove(transferItem.getTag());

        // Notify the platform that downloads have been cleared
        if (selectedTransfer != null) {
            // Listeners are told only when something was actually removed.
            notifyItemChanged();
        }
    }

    /**
     * Will start any user transfers that are pending in the queue and restart failed
     * transfers that should be restarted.
     */
    public void restartTransfers() {
        // Pending transfers are started before failed ones are re-added. Each re-add calls
        // startTransfers again through addUserTransfer.
        startTransfers();
        restartFailedTransfers();
    }

    /** The number of items completed by finished transfers of the current queue run. */
    private long mCompletedItems = 0;

    /** The number of items completed for the current download. */
    private long mCurrentCompletedItems = 0;

    private synchronized void startTransfers() {
        // Does nothing while stopped, which shutdown relies on.
        if (isRunning) {
            // Go through all pending user transfers and enqueue their tasks
            for (UserTransfer userTransfer : userTransfers.values()) {
                // At most one user transfer runs at a time. Once any tag is active the loop stops.
                // The next transfer starts only when taskFinished frees the slot and calls this
                // method again.
                if (activeTransfers.size() >= 1) {
                    break; // Don't start anymore if there are active transfers
                } else if (activeTransfers.size() != userTransfers.size()) {
                    // Only start new transfers if not started already!
                    if (!activeTransfers.contains(userTransfer.getTag()) &&
                            userTransfer.canStart()) {
                        Log.i(TAG, "Enqueuing transfer tasks for transfer=" + userTransfer);

                        // Get all the transfer tasks associated with this download
                        List<SyncTask> transferTasks = userTransfer.getTransferTasks();
                        // The main task takes the transfer's tag so callbacks can find the
                        // transfer through getTransfer(syncTask). This manager's listener is
                        // attached before anything is enqueued, so no finish event is missed.
                        TransferSyncTask mainTask = userTransfer.getMainTask();
                        if (mainTask != null) {
                            mainTask.setTag(userTransfer.getTag());
                            mainTask.addListener(transferManagerListener);
                            for (SyncTask.SyncTaskListener l : userTransfer.getListeners()) {
                                mainTask.addListener(l);
                            }
                        }

                        for (SyncTask task : transferTasks) {
                            task.enqueue();
                        }

                        // The service client is taken only when the first transfer becomes active
                        // and the client is not yet held. taskFinished or shutdown releases it.
                        // Without a service context the client is never taken.
                        if (activeTransfers.isEmpty() && !holdsClientStarted) {
                            // Indicate interest in sync cycle
                            if (serviceContext != null) {
                                serviceContext.clientStarted(getClientName(), true);
                                holdsClientStarted = true;
                            }
                        }

                        notifyTransferStarted(userTransfer);

                        // Track the transfer as active
                        activeTransfers.add(userTransfer.getTag());
                    }
                }
            }

            // Reached when transfers are queued but none is active, and the notification then
            // shows a reason. The checks run in this order and the first match wins. A data saver
            // block over mobile is therefore reported ahead of being offline, storage, charging or
            // wifi restrictions.
            if (activeTransfers.isEmpty() && userTransfers.size() > 0) {
                Resources r = ZumoDroid.getInstance().getResources();

                // No transfer could start, tell the notification why
                DownloadStateManager downloadState = new DownloadStateManager(
                    ZumoDroid.getInstance());
                if (MotoUtils.isDataSaverOn(ZumoDroid.getInstance())
                        && ZumoDroid.isConnectingOverMobile()) {
                    notifyTransferCantStart(r.getString(R.string.transfer_waiting_wifi));
                } else if (!ZumoDroid.isOnline()) {
                    notifyTransferCantStart(r.getString(R.string.transfer_waiting_network));
                } else if (!Storage.isExternalStorageAvailable()) {
                    notifyTransferCantStart(r.getString(R.string.transfer_no_sdcard));
                } else if (downloadState.isChargingRestrictionActive()) {
                    notifyTransferCantStart(
                        r.getString(R.string.transfer_waiting_charger));
                } else if (downloadState.isWifiRestrictionActive()) {
                    notifyTransferCantStart(
                        r.getString(R.string.transfer_waiting_wifi));
                } else {
                    // Use the status of the first queued transfer's main task
                    UserTransfer userTransfer = null;
                    // The first transfer in insertion order supplies the status message.
                    for (UserTransfer transfer : userTransfers.values()) {
                        userTransfer = transfer;
                        break;
                    }
                    if (userTransfer != null) {
                        notifyTransferCantStart(
                            userTransfer.getMainTask().getStatusString());
                    } else {
                        notifyTransferCantStart(
                            r.getString(R.string.transfer_cant_start));
                    }
                }
            }
        }
    }

    /**
     * Removes the user transfer from the queue, moves it to the completed transfers and
     * starts any other transfers that exist.
     *
     * @param userTransfer The jobs that was executing.
     * @param wasCancelled Whether or not the task was cancelled.
     */
    private synchronized void taskFinished(UserTransfer userTransfer, boolean wasCancelled) {
        // A null transfer is ignored entirely.
        if (userTransfer != null) {
            final String tag = userTransfer.getTag();
            // Removing the tag from the queue decides which branch runs. Only the first finish of
            // a tag moves it to the completed list, saves state and sends a finish notice. A
            // repeated finish only re-sends the completed status.
            final UserTransfer prev = userTransfers.remove(tag);
            if (prev != null) {
                addCompletedTransfer(prev);

                // State is saved after the transfer leaves the queue, so the finished transfer is
                // persisted only if it failed.
                saveState();

                // Job has finished and is removed from queue!
                activeTransfers.remove(prev.getTag());

                // The client is released once the queue is empty, balancing the clientStarted in
                // startTransfers.
                if (userTransfers.isEmpty() && holdsClientStarted) {
                    // All tasks are done, no longer interested in any sync cycles.
                    serviceContext.clientStopped(getClientName(), true);
                    holdsClientStarted = false;
                }

                // Progress counters restart from zero for the next batch.
                if (userTransfers.isEmpty()) {
                    // The Queue is Finished, so make sure the queue total is reset.
                    mCompletedItems = 0;
                    mCurrentCompletedItems = 0;
                }

                notifyTransferFinished(prev, wasCancelled);
            } else {
                if (userTransfers.isEmpty()) {
                    // The Queue is Finished, so make sure the queue total is reset.
                    mCompletedItems = 0;
                    mCurrentCompletedItems = 0;
                }

                // Task was already finished previously, respond with previous status
                UserTransfer complete = completedTransfers.get(tag);
                if (complete != null) {
                    // Re-sent with wasCancelled false, even if the first finish was a cancel.
                    notifyTransferFinished(complete, false);
                }
            }

            // And finally start any new or restartable transfers!
            startTransfers();
        }
    }

    /**
     * Cancel the User Transfer associated with this item.
     *
     * @param userDownload The transfer item who has a download initiated, or queued
     * @param mayInterruptIfRunning True if the thread executing this task should be interrupted;
     * otherwise, in-progress tasks are allowed to complete
     * @return <code>false</code> if no transfer exists for the item; <code>true</code> otherwise
     */
    public boolean cancel(ZumoTransferItem userDownload, boolean mayInterruptIfRunning) {
        // Returns false when the item's tag is neither queued nor among the recent completed
        // transfers.
        return cancel(getTransfer(userDownload), mayInterruptIfRunning);
    }

    /**
     * @param mayInterruptIfRunning True if the thread executing the tasks should be interrupted
     * @see #cancel(ZumoTransferItem, boolean)
     */
    public boolean cancel(final UserTransfer userTransfer, boolean mayInterruptIfRunning) {
        return cancel(userTransfer, mayInterruptIfRunning, true);
    }

    /**
     * @param persist Whether cancel should save the queue and notify about the change.
     */
    public synchronized boolean cancel(final UserTransfer userTransfer, boolean mayInterruptIfRunning,
            boolean persist) {
        if (userTransfer == null) {
            return false;
        }

        Log.i(TAG, "Cancelling User Transfer: " + userTransfer);

        // Cancel the running tasks, or tell the listeners if nothing was started yet
        if (userTransfer.getMainTask(true) != null) {
            // When the main task exists, every transfer task is cancelled and reports through its
            // own listeners. When it does not, nothing was started, so the transfer's listeners
            // are called directly with a null task.
            for (SyncTask syncTask : userTransfer.getTransferTasks()) {
                syncTask.cancel(mayInterruptIfRunning);
            }
        } else if (userTransfer.getListeners() != null) {
            for (SyncTask.SyncTaskListener listener : userTransfer.getListeners()) {
                listener.onTaskWasCancelled(null);
            }
        }

        // Remove the cancelled job from the queue
        taskFinished(userTransfer, true);

        // Re-persist the cancelled jobs
        if (persist) {
            // Shutdown passes false and saves once itself after cancelling all transfers.
            saveState();
            notifyTransferQueueChanged();
        }
        // Returns true for any non-null transfer, even one that was no longer queued.
        return true;
    }

    /**
     * Checks for completed transfers that should be restarted and restarts them.
     */
    private synchronized void restartFailedTransfers() {
        synchronized (completedTransfers) {
            // All restart decisions are taken on one snapshot before any transfer is re-added.
            List<UserTransfer> transfers = new ArrayList<UserTransfer>(
                completedTransfers.size());
            for (final UserTransfer transfer : getUserTransfers(false, true)) {
                if (transfer.shouldRestart()) {
                    transfers.add(transfer);
                }
            }
            for (UserTransfer transfer : transfers) {
                restartTransfer(transfer);
            }
        }
    }

    /**
     * Restarts a failed download.
     *
     * @param transferItem The transfer item to restart
     * @return the restarted transferItem
     */
    public ZumoTransferItem restartTransfer(ZumoTransferItem transferItem) {
        ZumoTransferItem item = null;
        UserTransfer selectedTransfer = getTransfer(transferItem);
        if (selectedTransfer != null) {
            UserTransfer restarted = restartTransfer(selectedTransfer);
            if (restarted != null) {
                item = restarted.toZumoTransferItem();
            }
        }
        return item;
    }

    /**
     * Restarts a failed download.
     *
     * @param transfer The transfer to restart
     * @return the transfer that was restarted
     */
    public UserTransfer restartTransfer(UserTransfer transfer) {
        if (transfer != null) {
            Log.i(TAG, "Restarting transfer=" + transfer);

            // These steps run in order. The transfer leaves the completed list and its status is
            // reset before addUserTransfer queues and starts it.
            completedTransfers.remove(transfer.getTag());
            transfer.reset();
            addUserTransfer(transfer);
            notifyItemChanged();
            return transfer;
        }
        return null;
    }

    public boolean isItemQueued(ZumoFileBase item) {
        boolean result = false;

        RemoteFile rFile = RemoteFile.getByFile(item);
        if (rFile == null) {
            return result;
        }

        UserDownload download = new UserDownload(rFile);
        // A UserDownload is built only for its tag. Only queued transfers are checked, not
        // completed ones.
        result = userTransfers.containsKey(download.getTag());

        return result;
    }

    public boolean isMusicPlaylistQueued(ZumoPlaylistBase item) {
        boolean result = false;

        MusicGroupDownload download = new MusicGroupDownload(item.getServerId(),
            item.getPlaylistId());
        result = userTransfers.containsKey(download.getTag());


        return result;
    }

    public boolean isMusicArtistAlbumQueued(String artist, String album) {
        boolean retValue = false;
        MusicGroupDownload download = new MusicGroupDownload(artist, album);
        retValue = userTransfers.containsKey(download.getTag());

        // Check if all of the artist's music is queued for download too
        if (!retValue && album != null) {
            // A download of all of the artist's music is stored with a null album. It therefore
            // also counts as queuing any single album of that artist.
            download = new MusicGroupDownload(artist, (String) null);
            retValue = userTransfers.containsKey(download.getTag());
        }

        return retValue;
    }

    public boolean isPhotoAlbumQueued(ZumoPhotoAlbumBase photoAlbum) {
        PhotoAlbum album = PhotoAlbum.getByPhotoAlbum(photoAlbum);
        PhotoAlbumDownload download = new PhotoAlbumDownload(album, null);

        return userTransfers.containsKey(download.getTag());
    }

    public boolean isVideoFolderQueued(ZumoVideoBase item) {
        boolean retValue = false;

        VideoNode videoNode = VideoNode.getByFile(item);
        if (videoNode == null) {
            return retValue;
        }

        VideoFolderDownload download = new VideoFolderDownload(videoNode, null);
        retValue = userTransfers.containsKey(download.getTag());

        return retValue;
    }

    /** Restarts transfers when the online, data saver, wifi or battery state changes */
    private BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE".equals(action)) {
                // An extra value of 1 stops here; a missing extra reads as 0 and falls through.
                int dataSaver = intent.getIntExtra("dsm", 0);
                if (dataSaver == 1) {
                    return;
                }
            }

            // Ignore online status changes if ZumoDroid status is not online
            if (!ZumoDroid.getInstance().getOnlineStatusChangedNotification().equals(action)
                || intent.getBooleanExtra("com.elrador.local.server.serverStatus", true)) {

                // Reached for every other action. It is also reached for the online status action,
                // unless that intent's server status extra is false; a missing extra counts as
                // true.
                DownloadStateManager downloadState = new DownloadStateManager(
                    ZumoDroid.getInstance());

                // If we are disconnected from wifi, or we are no longer plugged in, then don't start transfers
                if (!(("android.net.wifi.STATE_CHANGE".equals(action)) && downloadState.isWifiRestrictionActive()) &&
                    !((Intent.ACTION_BATTERY_CHANGED.equals(action)) && downloadState.isChargingRestrictionActive())) {
                    // A wifi change is ignored while the wifi restriction is active, and a battery
                    // change while the charging restriction is active. Every other case restarts
                    // both pending and failed transfers.
                    restartTransfers();
                }
            }
        }
   };
   private BroadcastReceiver storageChangedReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
               // A newly mounted volume only starts pending transfers; failed ones are not
               // restarted here.
               startTransfers();
           }
       }
   };

    /** Listener for the status of tasks that are part of an ongoing User Transfer **/
    private TransferSyncTask.TransferListener transferManagerListener = new TransferSyncTask.TransferListener() {

        @Override
        public void onTransferUpdated(TransferSyncTask syncTask, long current, long total) {
            // Only user requested tasks are reported
            if (syncTask.isUserRequested()) {
                // A user-requested task whose tag matches no queued or recent transfer is only
                // logged.
                UserTransfer transfer = getTransfer(syncTask);
                if (transfer == null) {
                    Log.w(TAG, "State mismatch, a UserTransfer should exist for the syncTask: "
                        + syncTask);
                } else {
                    // Track the highest completed item count of a collection download
                    if (syncTask instanceof DownloadCollectionTask) {
                        DownloadCollectionTask collectionTask = (DownloadCollectionTask) syncTask;
                        long temp = collectionTask.getCompletedItems();
                        // Within one collection the count only grows, so an out-of-order update
                        // cannot move progress backwards.
                        if (temp > mCurrentCompletedItems) {
                            mCurrentCompletedItems = temp;
                        }
                    }

                    notifyItemUpdated(transfer, current, total);

                    // Reset after notifying, so the cancelled task's last update still shows its
                    // count once.
                    if (syncTask.isCancelled()) {
                        // Reset the current count after the update of a cancelled task
                        mCurrentCompletedItems = 0;
                    }
                }
            }
        }

        @Override
        public void onTaskDidFinish(SyncTask finishedTask, final boolean success) {
            if (finishedTask instanceof TransferSyncTask) {
                TransferSyncTask syncTask = (TransferSyncTask) finishedTask;
                final UserTransfer transfer = getTransfer(syncTask);
                if (transfer != null) {
                    Log.i(TAG, "Task finished: " + syncTask + ", transfer: " + transfer);

                    // This will cause a 100% update before it is removed for a given tracked value
                    final ZumoTransferItem zTransfer = transfer.toZumoTransferItem();
                    // Reported as total of total before the transfer is removed, so listeners see
                    // it reach 100%.
                    notifyItemUpdated(transfer, zTransfer.getTotal(), zTransfer.getTotal());

                    if (syncTask instanceof DownloadCollectionTask) {
                        DownloadCollectionTask collectionTask = (DownloadCollectionTask)syncTask;
                        // A collection adds the items it completed, for example 10 of 12; any
                        // other task adds 1.
                        mCurrentCompletedItems = collectionTask.getCompletedItems();
                    } else {
                        mCurrentCompletedItems = 1;
                    }

                    // Added to the running total before taskFinished removes the transfer. When
                    // the finish notice is computed, the total still equals completed plus
                    // remaining items.
                    mCompletedItems += mCurrentCompletedItems;
                    mCurrentCompletedItems = 0;

                    // Triggers the transfer finished state of the main job
                    taskFinished(transfer, false);

                    // Immediately notify the listeners of transfer item changes!
                    notifyItemChanged();
                }
            }
        }

        @Override
        public void onTransferWillBegin(TransferSyncTask syncTask) {
            Log.i(TAG, "Transfer will begin: " + syncTask);
        }

        @Override
        public void onTaskWasCancelled(SyncTask syncTask) {
            Log.i(TAG, "Transfer was cancelled: " + syncTask);
            if (syncTask instanceof TransferSyncTask) {
                TransferSyncTask transferTask = (TransferSyncTask)syncTask;

                UserTransfer transfer = getTransfer(transferTask);
                if (transfer != null) {
                    // Only listeners are told here; the queue itself changes through cancel and
                    // taskFinished.
                    notifyItemChanged();
                }
            }
        }
    };

    /// User Transfer Status and Notifications

    /**
     * Send out a notification that a transfer should have started, but cannot start.
     * @param message The reason the transfer cannot start yet.
     */
    private void notifyTransferCantStart(String message) {
        if (getNotification() != null) {
            getNotification().onTransferCantStart(message);
        }
    }

    /**
     * Broadcast event that a user transfer has started.
     * @param transfer The active transfer element.
     */
    private void notifyTransferStarted(UserTransfer transfer) {
        // The notification, including its one-time notification, is reset before each transfer
        // starts.
        resetNotification();
        if (getNotification() != null) {
            getNotification().onTransferStarted(transfer, getTotalQueuedItems(),
                getCompletedItems());
        }
    }

    /**
     * Broadcast event that a user transfer has ended with either a failure or success
     * @param transfer The transfer element just finished.
     * @param wasCancelled Whether or not the transfer was cancelled.
     */
    private void notifyTransferFinished(UserTransfer transfer, boolean wasCancelled) {
        // If the task was cancelled, remove its completed items from the totals so they
        // are not counted twice.
        if (wasCancelled) {
            // A cancelled transfer's items, counted by getCompletedTransferItems, are taken back
            // out of the completed count. The result never drops below 0.
            mCurrentCompletedItems = 0;
            mCompletedItems -= getCompletedTransferItems(transfer);

            if (mCompletedItems < 0) {
                mCompletedItems = 0;
            }
        }

        // The Queue is Finished, so make sure the queue total is reset.
        if (getCompletedItems() == getTotalQueuedItems()) {
            // When completed equals total, for example 3 of 3 after the last transfer, the
            // counters restart for the next batch.
            mCompletedItems = 0;
            mCurrentCompletedItems = 0;
        }

        // Cancelled transfers get no finished notification
        if (getNotification() != null && !wasCancelled) {
            // The notification reports success for any status other than FAILED.
            getNotification().onTransferFinished(transfer,
                    transfer.getStatus() != TaskStatus.FAILED, getTotalQueuedItems(),
                    getCompletedItems());
        }
        notifyTransferQueueChanged();
    }

    /**
     * Called when a change has occurred in the queue that did not necessarily affect a transfer
     * item itself, so that a queued icon, for example, can update as necessary.
     */
    private void notifyTransferQueueChanged() {
        if (getNotification() != null) {
            getNotification().onTransferQueueChanged(getTotalQueuedItems(), getCompletedItems());
        }

        notifyItemChanged();
    }

    /**
     * Get the number of completed items so far from this transfer queue.
     */
    private int getCompletedItems() {
        // Each counter is cast to int separately before adding.
        return (int)mCurrentCompletedItems + (int)mCompletedItems;
    }

    /**
     * Get the number of completed queued items so far from a transfer.
     */
    private int getCompletedTransferItems(UserTransfer transfer) {
        int total = 0;

        // Get the total items to render for each task
        TransferSyncTask syncTask = transfer.getMainTask(true);
        // Uses the same per-transfer count that onTaskDidFinish adds, so a cancel subtracts what a
        // finish would add.
        if (syncTask instanceof DownloadCollectionTask) {
            DownloadCollectionTask collection = (DownloadCollectionTask)syncTask;
            total += collection.getCompletedItems();
        } else {
            total += 1;
        }

        return total;
    }

   /**
    * Broadcast event that a single entry in the User Transfer Queue has been changed.
    * Listeners whose process has died are removed.
    */
    private void notifyItemChanged() {
        // Iteration holds the map's lock, as a synchronized map requires. Listeners whose process
        // died are removed after the loop, since removing during keySet iteration would throw
        // ConcurrentModificationException. Other errors are logged and the listener is kept.
        synchronized (globalListeners) {
            Set<String> badListeners = new HashSet<String>();
            for (String tag : globalListeners.keySet()) {
                IZumoServiceTransferCallback listener = globalListeners.get(tag);
                try {
                    listener.onTransferItemChanged();
                } catch (DeadObjectException e) {
                    badListeners.add(tag);
                } catch (Exception e) {
                    Log.w(TAG, "Could not notify listener", e);
                }
            }
            // Remove
            for (String tag : badListeners) {
                globalListeners.remove(tag);
            }
        }
    }

    /**
     * Broadcast event that an item in the User Transfer Queue has updated. The updated
     * transfer information will be broadcasted to both the custom listener, and the
     * default system notification.
     * @param transfer The User Transfer who has updated.
     * @param current The current position in byte to update for the given job.
     * @param total The total number of bytes to update for the given job.
     */
    private void notifyItemUpdated(UserTransfer transfer, long current, long total) {
        if (transfer != null) {
            ZumoTransferItem item = transfer.toZumoTransferItem();
            if (item != null) {
                synchronized (globalListeners) {
                    // Dead listeners are handled the same way as in notifyItemChanged.
                    Set<String> badListeners = new HashSet<String>();
                    for (String tag : globalListeners.keySet()) {
                        IZumoServiceTransferCallback listener = globalListeners.get(tag);
                        try {
                            listener.onTransferProgress(item, current, total);
                        } catch (DeadObjectException e) {
                            badListeners.add(tag);
                        } catch (Exception e) {
                            Log.w(TAG, "Could not notify listener", e);
                        }
                    }

                    // Remove
                    for (String tag : badListeners) {
                        globalListeners.remove(tag);
                    }
                }
            }

            // Update the system notification, progress is out of 10000
            if (getNotification() != null) {
                // Progress is scaled to 10000, and each queued item is worth an equal share. A
                // non-collection transfer adds its byte fraction of one share. Example: 4 items
                // with 1 done and 50 of 200 bytes give a share of 2500 and a value of 2500 + 2500
                // * 50 / 200 = 3125. A collection's progress moves only as its items complete.
                float tot = 10000.0F;
                float divisor = tot / getTotalQueuedItems();
                float val = getCompletedItems() * divisor;
                if (!(transfer.getMainTask() instanceof DownloadCollectionTask)) {
                    val += divisor * current / total;
                }

                getNotification().onTransferUpdated(transfer, (long)val, (long)tot);
                // Every progress update also refreshes the queue notification and the item
                // listeners.
                notifyTransferQueueChanged();
            }
        }
    }

    /**
     * Get the total number of items of this queue, counting the items of collection
     * downloads and the items already completed.
     * @return A count of the total number of items so far that were queued to sync.
     */
    private int getTotalQueuedItems() {
        int total = 0;
        // Completed items stay in the total, so progress does not jump back when a transfer leaves
        // the queue. Example: two single files, one collection of 12 and 3 items already done give
        // 2 + 12 + 3 = 17.
        for (final UserTransfer userTransfer : userTransfers.values()) {
            // Get the total items to render for each task
            TransferSyncTask syncTask = userTransfer.getMainTask(true);
            if (syncTask instanceof DownloadCollectionTask) {
                DownloadCollectionTask collection = (DownloadCollectionTask)syncTask;
                total += collection.getTotalItems();
            } else {
                total += 1;
            }
        }

        total = (int)mCompletedItems + total;
        return total;
    }
}
