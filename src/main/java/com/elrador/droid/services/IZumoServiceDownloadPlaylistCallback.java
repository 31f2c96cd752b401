/*
 * Declares the callback that reports the end of a playlist's song download as a Binder interface;
 * an implementer subclasses Stub, whose asBinder returns the object itself.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when the download of a playlist's songs has ended.
 */
public interface IZumoServiceDownloadPlaylistCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadPlaylistCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback";

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface with that string
            // finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The playlist is named by serverId and playlistId together, in both this call and the cancel
     * call.
     */
    public void onDownloadDidFinish(boolean success, String serverId, long playlistId) throws RemoteException;
    public void onDownloadWasCancelled(String serverId, long playlistId) throws RemoteException;
}
