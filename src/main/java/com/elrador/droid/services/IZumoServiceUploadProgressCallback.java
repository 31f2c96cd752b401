/*
 * Declares the callback that follows one upload through begin, progress and end as a Binder
 * interface, keyed by the local path. An implementer subclasses Stub, which acts as its own
 * binder.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoFile;

/**
 * Passed to ZumoService to learn when an upload begins, progresses or ends; file is null when it
 * failed.
 */
public interface IZumoServiceUploadProgressCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceUploadProgressCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceUploadProgressCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void onUploadWillBegin(String path) throws RemoteException;
    /**
     * bytesTransferred counts toward totalBytes. For example, 1024 of 4096 gives 25 percent. Check
     * totalBytes for zero before dividing.
     */
    public void onUploadProgress(String path, long bytesTransferred, long totalBytes) throws RemoteException;
    public void onUploadDidFinish(String path, ZumoFile file) throws RemoteException;
    public void onUploadWasCancelled(String path) throws RemoteException;
}
