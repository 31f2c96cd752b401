/*
 * Declares the callback that reports the end of a genre download as a Binder interface; an
 * implementer subclasses Stub and hands the resulting binder to the service.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when the download of a genre's songs has ended.
 */
public interface IZumoServiceDownloadGenreCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadGenreCallback {
        /**
         * Stub registers itself under this descriptor, so queryLocalInterface with the same string
         * returns this object.
         */
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadGenreCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The genre argument names the download that ended, and success tells a completed download
     * from a failed one.
     */
    public void onDownloadDidFinish(boolean success, String genre) throws RemoteException;
    public void onDownloadWasCancelled(String genre) throws RemoteException;
}
