package com.elrador.droid.services;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when a file download has ended; uri is null when it failed.
 */
public interface IZumoServiceDownloadCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void onDownloadDidFinish(String serverId, long fileId, Uri uri) throws RemoteException;
    public void onDownloadWasCancelled(String serverId, long fileId) throws RemoteException;
}
