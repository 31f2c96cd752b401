/*
 * Declares the callback that follows a single file download through begin, progress and end as a
 * Binder interface. Calls are keyed by serverId and fileId, so one receiver can tell downloads
 * apart. An implementer subclasses Stub, which acts as its own binder.
 */
package com.elrador.droid.services;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when a file download begins, progresses or ends; uri is null when
 * it failed.
 */
public interface IZumoServiceDownloadProgressCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadProgressCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadProgressCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void onDownloadWillBegin(String serverId, long fileId) throws RemoteException;
    /**
     * bytesTransferred counts toward totalBytes. For example, 512 of 2048 bytes gives 512 * 100 /
     * 2048 = 25 percent. Guard against a totalBytes of zero before dividing.
     */
    public void onDownloadProgress(String serverId, long fileId, long bytesTransferred, long totalBytes) throws RemoteException;
    public void onDownloadDidFinish(String serverId, long fileId, Uri uri) throws RemoteException;
    public void onDownloadWasCancelled(String serverId, long fileId) throws RemoteException;
}
