package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Passed to ZumoService to learn when a task started through ZumoService (sync, file or album
 * update) has ended.
 */
public interface IZumoServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void onTaskDidFinish(boolean success) throws RemoteException;
    public void onTaskWasCancelled() throws RemoteException;
}
