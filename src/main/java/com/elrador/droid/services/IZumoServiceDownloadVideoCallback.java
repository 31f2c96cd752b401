/*
 * Carries two download-status callbacks across processes through Android's Binder. A caller
 * invokes Proxy methods, which flatten the arguments into a Parcel and send them with a numeric
 * transaction code. On the receiving side, Stub.onTransact reads the same fields back in the same
 * order and calls the concrete implementation. Stub.asInterface chooses between the two: an
 * in-process binder yields the local object directly, and any other binder is wrapped in a Proxy.
 * Both ends must agree on the descriptor string, the transaction codes and the field order, and a
 * null video travels as a 0 flag with no payload.
 */
package com.elrador.droid.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.elrador.api.parcelable.ZumoVideo;

/**
 * This interface is the callback passed to ZumoService for tracking the
 * progress of a video download.
 */
public interface IZumoServiceDownloadVideoCallback extends IInterface {
    public static abstract class Stub extends Binder implements IZumoServiceDownloadVideoCallback {
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoServiceDownloadVideoCallback";

        /**
         * Transaction codes count up from FIRST_CALL_TRANSACTION; Proxy and onTransact must use
         * the same value for each method, or a call lands in the wrong case.
         */
        static final int TRANSACTION_onDownloadDidFinish = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDownloadWasCancelled = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object to same-process callers instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder gives null; a binder living in this process that implements the interface
         * is returned as is; anything else is wrapped in a Proxy that marshals calls.
         */
        public static IZumoServiceDownloadVideoCallback asInterface(IBinder binder) {
            IZumoServiceDownloadVideoCallback result = null;
            
            if (binder != null) {
                IInterface foundObject = binder.queryLocalInterface(DESCRIPTOR);
                if ((foundObject != null) && (foundObject instanceof IZumoServiceDownloadVideoCallback)) {
                    result = (IZumoServiceDownloadVideoCallback)foundObject; 
                } else {
                    result = new Proxy(binder);
                }
            }
            
            return result;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Reply with the interface descriptor.
                    reply.writeString(DESCRIPTOR);
                } break;

                case TRANSACTION_onDownloadDidFinish: {
                    // Download task finished.
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order Proxy wrote them: the boolean as an int, then a
                    // presence flag, then the video only when that flag is nonzero.
                    final boolean progressWasShown = (data.readInt() != 0);
                    
                    ZumoVideo video = null;
                    if (data.readInt() != 0) {
                        video = ZumoVideo.CREATOR.createFromParcel(data);
                    }

                    this.onDownloadDidFinish(progressWasShown, video);
                    // Marks the reply as successful, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                } break;

                case TRANSACTION_onDownloadWasCancelled: {
                    // Download task was cancelled.
                    data.enforceInterface(DESCRIPTOR);
                    ZumoVideo video = null;

                    if (data.readInt() != 0) {
                        video = ZumoVideo.CREATOR.createFromParcel(data);
                    }

                    this.onDownloadWasCancelled(video);
                    reply.writeNoException();
                } break;

                default: {
                    // Codes not handled here go to Binder's default handling.
                    result = super.onTransact(code, data, reply, flags);
                } break;
            }

            return result;
        }

        private static class Proxy implements IZumoServiceDownloadVideoCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDownloadDidFinish(boolean progressWasShown, ZumoVideo forVideo) throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, even when transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order must match onTransact: interface token, the boolean as 1 or
                    // 0, a presence flag, then the video's own fields.
                    data.writeInt(progressWasShown ? 1 : 0);
                    if (forVideo != null) {
                        data.writeInt(1);
                        forVideo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onDownloadDidFinish, data, reply, 0);
                    // Rethrows on this side any exception that the remote implementation wrote
                    // into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDownloadWasCancelled(ZumoVideo video) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // Same layout as onDownloadDidFinish, but without the boolean.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (video != null) {
                        data.writeInt(1);
                        video.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onDownloadWasCancelled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Called when the download task has finished.
     */
    public void onDownloadDidFinish(boolean progressWasShown, ZumoVideo forVideo) throws RemoteException;

    /**
     * Called when the download was cancelled.
     */
    public void onDownloadWasCancelled(ZumoVideo video) throws RemoteException;
}
