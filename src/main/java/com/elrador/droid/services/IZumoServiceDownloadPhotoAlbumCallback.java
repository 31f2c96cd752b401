/*
 * Declares the callback that reports the end of a photo album download as a Binder interface; an
 * implementer subclasses Stub, which acts as its own binder.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;

/**
 * Passed to ZumoService to learn when the download of a photo album has ended.
 */
public interface IZumoServiceDownloadPhotoAlbumCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadPhotoAlbumCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadPhotoAlbumCallback";

        public Stub() {
            // attachInterface records this object and the descriptor, so queryLocalInterface with
            // that descriptor returns this object and not a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The album object identifies which download ended; success is false when the download failed.
     */
    public void onDownloadDidFinish(boolean success, ZumoPhotoAlbum album) throws RemoteException;
    public void onDownloadWasCancelled(ZumoPhotoAlbum album) throws RemoteException;
}
