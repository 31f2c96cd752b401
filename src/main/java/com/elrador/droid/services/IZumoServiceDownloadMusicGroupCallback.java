/*
 * Declares the callback that reports the end of an artist's or album's song download as a Binder
 * interface; an implementer subclasses Stub and passes its binder to the service.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when the download of an artist's or album's songs has ended.
 */
public interface IZumoServiceDownloadMusicGroupCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadMusicGroupCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback";

        public Stub() {
            // attachInterface stores this object with the descriptor, so a same-process
            // queryLocalInterface for it returns the implementation directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The artist and album pair names the group; both calls take the same pair.
     */
    public void onDownloadDidFinish(boolean success, String artist, String album) throws RemoteException;
    public void onDownloadWasCancelled(String artist, String album) throws RemoteException;
}
