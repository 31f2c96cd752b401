/*
 * Uploads one local file to a remote destination as a queued transfer task, reporting progress and
 * honouring cancellation. execute checks the source, then sends it either through the regular
 * putFile path or, when the destination's parent is a special local server folder, through
 * uploadToSpecialFolder. Both paths call notifyWillBegin, try up to two times on
 * RemoteServerException, and pass progress to notifyProgress from an OperationControl callback
 * that throws RequestCancelled once the task is cancelled. The uploaded file's description is kept
 * in result, which getResult reads after execute returns.
 */
package com.elrador.sync.files;

import android.content.ContentValues;
import android.content.res.Resources;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;

import java.io.File;

public class UploadSyncTask extends TransferSyncTask {

    private static final String TAG = UploadSyncTask.class.getSimpleName();

    /**
     * Local file to send; execute rejects anything that is not a readable regular file.
     */
    private final File src;
    private final RemoteFile dest;
    /**
     * Null until an upload path sets it; a failed special-folder attempt sets it back to null.
     */
    private ZumoFile result;
    /**
     * When false, a regular upload is refused if the remote file already exists; special-folder
     * uploads ignore this flag.
     */
    private boolean shouldOverwrite;

    public UploadSyncTask(File src, RemoteFile dest) {
        this(src, dest, null);

    }

    /**
     * Defaults to overwriting, with userRequested and uiRequested both false.
     */
    public UploadSyncTask(File src, RemoteFile dest, SyncTask.SyncTaskListener listener) {
        this(src, dest, true, listener, false, false);
    }

    public UploadSyncTask(File src, RemoteFile dest, boolean shouldOverwrite,
            SyncTask.SyncTaskListener listener, boolean userRequested, boolean uiRequested) {
        super(listener, userRequested, uiRequested);
        this.src = src;
        this.dest = dest;
        this.shouldOverwrite = shouldOverwrite;
    }

    public ZumoFile getResult() {
        return result;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Tasks the UI asked for run as HIGH; everything else, user-requested or not, is LOW.
        return isUiRequested() ? SyncManager.Priority.HIGH : SyncManager.Priority.LOW;
    }

    @Override
    public boolean canStart() {
        // An offline destination server blocks the task regardless of the base class's own checks.
        return ZumoManager.getInstance().isServerOnline(dest.getServerId())
                ? super.canStart()
                : false;
    }

    @Override
    public String getStatusString() {
        // Falls back to the base string when resources are unavailable, when the task is neither
        // running nor queued, or when the manager does not know the destination server.
        Resources resources = ZumoDroid.getInstance().getResources();

        if (resources != null) {
            if (getStatus() == TaskStatus.RUNNING) {
                return resources.getString(R.string.sync_status_uploading);
            } else if (getStatus() == TaskStatus.QUEUED) {
                final ZumoServer server = ZumoManager.getInstance()
                        .getServerById(dest.getServerId());
                if (server != null) {
                    return resources.getString(R.string.sync_status_queued,
                            server.getServerInfo().getServerName());
                }
            }
        }

        return super.getStatusString();
    }

    @Override
    public boolean execute() throws Exception {
        boolean result = false;

        // Directories and other non-regular paths are an error rather than a soft failure, so they
        // reach the caller as an exception.
        if (!src.isFile()) {
            throw new UnsupportedOperationException("We can only upload files, File=" + src);
        }

        if (!src.exists()) {
            Log.e(TAG, "Source file doesn't exist, File=" + src);
            return false;
        }

        if (!src.canRead()) {
            Log.e(TAG, "Source file can't be read, File=" + src);
            return false;
        }

        try {
            // The destination's server and parent id decide the route; the special-folder route
            // makes no overwrite check.
            if (RemoteFile.isSpecialLocalServerFolder(dest.getServerId(), dest.getParentFileId())) {
                result = uploadToSpecialFolder();
            } else {
                result = uploadRegularFile();
            }
        } catch (Exception ex) {
            // Logged with the cancel state and rethrown unchanged, so RequestCancelled and server
            // errors still reach the caller.
            Log.e(TAG, "Could not upload " + src + " to " + dest + ", cancelled=" + isCancelled(),
                    ex);
            throw ex;
        }

        return result;
    }

    private boolean uploadRegularFile() throws RemoteServerException, RequestCancelled {
        // Checked once before any attempt, so a remote file that appears between the two attempts
        // is not detected.
        if (!shouldOverwrite && ZumoManager.getInstance().doesFileExists(src, dest)) {
            Log.e(TAG, "Uploading " + src + " to " + dest + " would be overwriting remote file");
            return false;
        }

        boolean result = false;
        notifyWillBegin();

        // At most two attempts: a RemoteServerException or an unsuccessful result moves on to the
        // second, while RequestCancelled thrown from the callback leaves the method.
        for (int i = 0; i < 2; i++) {
            try {
                Log.i(TAG, "Uploading " + src + " to " + dest);

                // Progress is reported at most once per interval.
                this.result = ZumoManager.getInstance().putFile(src, dest,
                        new OperationControl() {
                            @Override
                            public void continueOperation(long complete)
                                    throws RequestCancelled {
                                Log.v(TAG,
                                        "Uploading " + src + " to " + dest + ", complete="
                                                + complete
                                                + "/" + src.length());

                                // Throwing here is how cancellation interrupts putFile
                                // mid-transfer; otherwise progress is reported against the full
                                // local file length.
                                if (isCancelled()) {
                                    throw new RequestCancelled();
                                } else {
                                    notifyProgress(complete, src.length());
                                }
                            }

                            @Override
                            public long getInterval() {
                                return 1000;
                            }
                        });
        
                Log.i(TAG, "Completed upload of " + src + " to " + dest
                        + ", result=" + this.result + ", cancelled=" + isCancelled());

                // Success needs a returned file, no cancellation and a real file id; a file id of
                // -1 counts as failure and leads to the second attempt.
                if (this.result != null && !isCancelled() && this.result.getFileId() != -1) {
                    result = true;

                    // Store the attributes of the uploaded remote file
                    dest.updateAttributesAndSave(this.result);
                }

                // A cancelled task stops without a second attempt and returns false.
                if (result || isCancelled()) {
                    break;
                }
            } catch (RemoteServerException e) {
                Log.w(TAG, "Could not upload " + src + " to " + dest + ", attempt=" + i
                        + ", cancelled=" + isCancelled() + ", reason=" + e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Unlike the regular path, any call that returns without a RemoteServerException counts as
     * success on that attempt, and cancellation is checked only inside the progress callback.
     */
    private boolean uploadToSpecialFolder() throws RequestCancelled {
        boolean result = false;

        notifyWillBegin();

        for (int i = 0; i < 2; i++) {
            try {
                Log.i(TAG, "Upload to special folder. From " + src + " to " + dest);

                ZumoManager.getInstance().uploadToSpecialFolder(src, dest.getServerId(),
                        dest.getParentFileId(), new OperationControl() {
                            @Override
                            public void continueOperation(long complete)
                                    throws RequestCancelled {
                                Log.v(TAG,
                                        "Uploading " + src + " to " + dest + ", complete="
                                                + complete
                                                + "/" + src.length());

                                if (isCancelled()) {
                                    throw new RequestCancelled();
                                } else {
                                    notifyProgress(complete, src.length());
                                }
                            }

                            @Override
                            public long getInterval() {
                                return 1000;
                            }
                        });
                Log.i(TAG, "Completed upload of " + src + " to " + dest
                        + ", result=" + this.result + ", cancelled=" + isCancelled());

                // creating a false result
                ContentValues cv = new ContentValues();
                cv.put("file_id", 0);
                cv.put("server_id", dest.getServerId());
                cv.put("parent_file_id", dest.getParentFileId());
                cv.put("file_name", src.getName());
                this.result = new ZumoFile(cv);
                result = true;
                break;
            } catch (RemoteServerException e) {
                Log.w(TAG, "Could not upload " + src + " to " + dest + ", attempt=" + i
                        + ", cancelled=" + isCancelled() + ", reason=" + e);
                result = false;
                // Cleared so that a failed final attempt leaves getResult returning null.
                this.result = null;
            }
        }

        return result;
    }

    /**
     * Hash and equality use only dest and src, so two uploads of the same file to the same
     * destination match even when their overwrite or request flags differ.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dest == null) ? 0 : dest.hashCode());
        result = prime * result + ((src == null) ? 0 : src.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UploadSyncTask)) {
            return false;
        }
        UploadSyncTask other = (UploadSyncTask) obj;
        if (dest == null) {
            if (other.dest != null) {
                return false;
            }
        } else if (!dest.equals(other.dest)) {
            return false;
        }
        if (src == null) {
            if (other.src != null) {
                return false;
            }
        } else if (!src.equals(other.src)) {
            return false;
        }
        return true;
    }

    public String toString() {
        return super.toString() + " src=" + src + ", dest=" + dest;
    }

}
