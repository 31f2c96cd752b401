/*
 * Declares the callback that reports the end of an upload as a Binder interface. An implementer
 * subclasses Stub, whose asBinder returns the object itself.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoFile;

/**
 * Passed to ZumoService to learn when an upload has ended; file is null when it failed.
 */
public interface IZumoServiceUploadCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceUploadCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceUploadCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The local path identifies the upload; the same path is given to onUploadWasCancelled.
     */
    public void onUploadDidFinish(String path, ZumoFile file) throws RemoteException;
    public void onUploadWasCancelled(String path) throws RemoteException;
}
