/*
 * Declares the callback for transfer queue activity as a Binder interface: per-item progress, and
 * a plain signal when the queue changes. An implementer subclasses Stub, which acts as its own
 * binder.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoTransferItem;

/**
 * Passed to ZumoService to learn when an item of a transfer queue progresses, or the queue changes.
 */
public interface IZumoServiceTransferCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceTransferCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceTransferCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * completed counts toward total for the given item. For example, 3 of 12 means a quarter is
     * done.
     */
    public void onTransferProgress(ZumoTransferItem item, long completed, long total) throws RemoteException;
    /**
     * Carries no details, so the receiver has to read the queue again to learn what changed.
     */
    public void onTransferItemChanged() throws RemoteException;
}
