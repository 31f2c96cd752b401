/*
 * Downloads one resource of a remote file into its cache path. execute picks the stream,
 * thumbnail, preview or download URI by the CachedFile's type. It copies the response body to disk
 * while a callback checks for cancellation and reports progress, then lets the CachedFile finish
 * the download. downloadItem is the shared step the collection tasks use to download each member
 * through sub-tasks.
 */
package com.elrador.sync.files;

import android.net.Uri;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.transfers.UserDownload;
import com.elrador.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches one resource of a remote file into the cache path of its CachedFile, reporting progress
 * and stopping when cancelled. A resource already cached is not fetched again.
 */
public class DownloadSyncTask extends TransferSyncTask {
    private static final String TAG = DownloadSyncTask.class.getSimpleName();

    private final CachedFile cachedFile;
    private final OperationControl control;
    /**
     * Volatile because execute writes the progress while getCompleted and getTotal may be read
     * from another thread.
     */
    private volatile long completed;
    private volatile long total;

    /**
     * @param control also told of the progress and may cancel the download; may be null
     */
    public DownloadSyncTask(CachedFile cachedFile, SyncTaskListener listener, OperationControl control,
            boolean userRequested, boolean uiRequested) {
        super(listener, userRequested, uiRequested);
        this.cachedFile = cachedFile;
        this.control = control;
    }

    /**
     * A copy that only serves as the key to cancel the queued task.
     */
    public DownloadSyncTask(CachedFile cachedFile, boolean userRequested, boolean uiRequested) {
        this(cachedFile, null, null, userRequested, uiRequested);
    }

    public Uri getDownloadUri() {
        return Uri.fromFile(cachedFile.getCachePath());
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return isUiRequested() ? SyncManager.Priority.HIGH : SyncManager.Priority.LOW;
    }

    @Override
    public boolean canStart() {
        // Waits while the file's server is offline; only then do the base class's conditions
        // apply.
        return ZumoManager.getInstance().isServerOnline(cachedFile.getRemoteFile().getServerId())
                ? super.canStart()
                : false;
    }

    @Override
    public boolean execute() throws IOException {
        // An already cached resource needs no request, but finishDownload still runs, so the same
        // completion step follows as after a fetch.
        if (cachedFile.isCached()) {
            cachedFile.finishDownload();
            return true;
        }
        RemoteFile file = cachedFile.getRemoteFile();
        ZumoServer server = ZumoManager.getInstance().getServerById(file.getServerId());
        if (server == null) {
            // An unknown server makes the task fail without throwing.
            return false;
        }
        URI uri = getResourceURI(server, file.getFileId());
        // The stored file size is only a first estimate; a known Content-Length replaces it below.
        total = file.getFileSize();
        notifyWillBegin();

        File dest = cachedFile.getCachePath();
        // Creates the cache directory so the FileOutputStream can open the file.
        dest.getParentFile().mkdirs();
        HttpResponse response = ServerAPI.getInstance().executeRequest(new HttpGet(uri), null);
        try {
            int status = response.getStatusLine().getStatusCode();
            // 206 is accepted as well as 200, so a partial-content reply is written like a full
            // one.
            if (status != 200 && status != 206) {
                throw new RemoteServerException("Could not download " + file, status);
            }
            HttpEntity entity = response.getEntity();
            // A length of -1 means the server sent none, and the estimate is kept.
            if (entity.getContentLength() >= 0) {
                total = entity.getContentLength();
            }
            OutputStream out = new FileOutputStream(dest);
            try {
                completed = StreamUtils.copyStream(entity.getContent(), out, new OperationControl() {
                    @Override
                    public void continueOperation(long done) throws RequestCancelled {
                        // Checking here lets cancellation stop the copy at the next progress
                        // callback instead of after the whole body.
                        if (isCancelled()) {
                            throw new RequestCancelled();
                        }
                        if (control != null) {
                            control.continueOperation(done);
                        }
                        completed = done;
                        notifyProgress(done, total);
                    }

                    @Override
                    public long getInterval() {
                        // How often the callback runs, in the units StreamUtils.copyStream uses
                        // for intervals.
                        return 1000;
                    }
                });
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Download of " + file + " stopped, cancelled=" + isCancelled() + ", reason=" + e);
            // A partly written file is removed so it is not taken for a cached copy; the exception
            // still reaches the caller.
            dest.delete();
            throw e;
        } finally {
            ServerAPI.getInstance().finishResponse(response);
        }
        notifyProgress(completed, total);
        cachedFile.finishDownload();
        // The result is what the CachedFile reports after finishing, not merely that the copy
        // ended.
        return cachedFile.isCached();
    }

    private URI getResourceURI(ZumoServer server, long fileId) throws RemoteServerException {
        // Any type other than the three named falls through to the plain download URI.
        switch (cachedFile.getType()) {
            case STREAM:
                return server.streamURI(fileId, null, false);
            case THUMBNAIL:
                return server.thumbnailURI(fileId, false);
            case PREVIEW:
                return server.previewURI(fileId, false);
            default:
                return server.downloadURI(fileId, false);
        }
    }

    /**
     * Downloads one item of a collection on the collection task's own thread, fetching the file's
     * metadata first when it is not stored yet, and counts it as processed, and as completed when
     * it succeeded.
     */
    static boolean downloadItem(DownloadCollectionTask collection, ZumoIdentifiable item) throws RequestCancelled {
        // Checked before each item, so a cancelled collection stops between items.
        if (collection.isCancelled()) {
            throw new RequestCancelled();
        }
        RemoteFile file = RemoteFile.getByFile(item);
        if (file == null || !file.hasMetadata()) {
            try {
                // The metadata fetch runs directly on this thread; a failure is only logged, the
                // file is looked up again, and a file still missing counts as a failed item.
                new FileMetadataSyncTask(item, FileMetadataSyncTask.Type.SELF).execute();
            } catch (RemoteServerException e) {
                Log.w(TAG, "No metadata for " + item.getServerId() + "/" + item.getFileId() + ": " + e);
            }
            file = RemoteFile.getByFile(item);
        }
        // Success is what executeSubTasks reports for the transfer tasks created for the file.
        boolean done = file != null && collection.executeSubTasks(UserDownload.createTransferTasks(file, collection.shouldUseAltStorage()));
        if (done) {
            collection.setCompletedItems(collection.getCompletedItems() + 1);
        }
        // Processed grows for every item, failed or not, which moves the paging offset of the
        // collection tasks forward.
        collection.setProcessedItems(collection.getProcessedItems() + 1);
        return done;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the 64-bit id into an int by XOR of its halves; for id 5 the high half is 0 and
        // the term is 5.
        result = prime * result + (int) (cachedFile.getLocalFileId() ^ (cachedFile.getLocalFileId() >>> 32));
        result = prime * result + ((cachedFile.getType() == null) ? 0 : cachedFile.getType().hashCode());
        return result;
    }

    /**
     * Equal for the same resource of the same file with the same request flags. The file's row id
     * is left out, as it changes when a new CachedFile is first saved.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        DownloadSyncTask other = (DownloadSyncTask) obj;
        return cachedFile.getLocalFileId() == other.cachedFile.getLocalFileId()
                && cachedFile.getType() == other.cachedFile.getType();
    }

    @Override
    public String toString() {
        return super.toString() + " " + cachedFile;
    }
}
