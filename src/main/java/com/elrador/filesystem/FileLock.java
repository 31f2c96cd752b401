/*
 * Serialises writers of one remote file across threads with static maps keyed by
 * "serverId-fileId", which hold the monitor object and the owning thread. acquire registers the
 * key if it is free; otherwise it waits on that key's object until the key is removed, then tries
 * again. release, on the instance that registered the key, removes both entries and wakes the
 * waiters. A caller on the owning thread, or one passing the same file handle, goes through
 * without waiting.
 */
package com.elrador.filesystem;

import android.util.Log;

import com.elrador.file.RemoteFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class FileLock {
    private static final String TAG = FileLock.class.getSimpleName();

    private static Lock moveLock = null;
    private static Map<String, Object> writeLocks = Collections
            .synchronizedMap(new HashMap<String, Object>());
    private static Map<String, Thread> writeThreads = Collections
            .synchronizedMap(new HashMap<String, Thread>());

    /**
     * NOT_LOCKED is null, and lockId is compared against it by reference.
     */
    public static final String NOT_LOCKED = null;
    private boolean acquired = false;
    private String lockId = NOT_LOCKED;
    private RemoteFile file;
    private String fileHandle;

    public FileLock(RemoteFile file) {
        this(file, null);
    }

    public FileLock(RemoteFile file, String fileHandle) {
        this.file = file;
        this.fileHandle = fileHandle;
    }

    public void acquire() {
        acquire(false);
    }

    public void acquire(boolean reentrant) {
        if (file == null)
            return;

        // The key combines server and file id, e.g. server "abc" and file 42 give "abc-42"; a null
        // server id becomes "null-42".
        final String id = String.format("%s-%d", file.getServerId(), file
                .getFileId());
        Object syncObj;
        Thread t;

        // The check and the registration run under the class lock, so only one instance can claim
        // a given key.
        synchronized (FileLock.class) {
            syncObj = writeLocks.get(id);
            t = writeThreads.get(id);

            if (syncObj == null) {
                if (fileHandle != null)
                    syncObj = fileHandle;
                else
                    syncObj = new Object();
                lockId = id;
                acquired = true;
                writeLocks.put(id, syncObj);
                t = Thread.currentThread();
                writeThreads.put(id, t);
            }
        }

        // lockId is still unset when another instance owns the key. The same thread or file handle
        // is let through with acquired set but no lockId, so release on such an instance does
        // nothing.
        if (lockId == NOT_LOCKED) {
            if ((fileHandle != null && syncObj.equals(fileHandle))
                    || t == Thread.currentThread()) {
                acquired = true;
            } else {
                try {
                    synchronized (syncObj) {
                        // The one-second timeout lets the loop recheck the key even if a
                        // notification is missed.
                        do {
                            syncObj.wait(1000);
                        } while (writeLocks.containsKey(id));
                    }

                    acquire(reentrant);
                } catch (InterruptedException ie) {
                    Log.d(TAG, "Lock interrupted", ie);
                    acquire(reentrant);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void release() {
        // Only the registering instance removes the entries; notifyAll wakes every waiter, and
        // each of them then retries its claim on the key.
        if (isAcquiredHere() && lockId != NOT_LOCKED && file != null) {
            Object syncObj = writeLocks.remove(lockId);
            writeThreads.remove(lockId);

            if (syncObj != null) {
                synchronized (syncObj) {
                    syncObj.notifyAll();
                }
            }

            lockId = NOT_LOCKED;
            acquired = false;
        }
    }

    public boolean isAcquiredHere() {
        return lockId != NOT_LOCKED;
    }

}
