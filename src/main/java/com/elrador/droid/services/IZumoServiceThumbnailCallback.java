/*
 * Declares the callback that reports a finished or cancelled thumbnail request as a Binder
 * interface. An implementer subclasses Stub, whose asBinder returns the object itself.
 */
package com.elrador.droid.services;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when a thumbnail request has ended; path is null when it failed.
 */
public interface IZumoServiceThumbnailCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceThumbnailCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceThumbnailCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * height and width come back with serverId and fileId, so the receiver can match the result to
     * its request for that file at that size.
     */
    public void onThumbnailDidFinish(String serverId, long fileId, int height, int width, Uri path) throws RemoteException;
    public void onThumbnailCancelled(String serverId, long fileId, int height, int width) throws RemoteException;
}
