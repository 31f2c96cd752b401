/*
 * A single shared connection that starts and binds the Zumo service, counts its clients and hands
 * the service proxy to listeners. The first connectService call starts and binds the service and
 * queues the caller's listener. When the binder arrives, onServiceConnected stores the proxy,
 * calls every queued listener and empties the queue. Later callers are queued if the proxy has not
 * arrived yet, or are called back on a new thread if it has. Each disconnectService call removes
 * one client, and the service is unbound only when the count reaches zero or the system reports
 * the service lost.
 */
package com.elrador.droid.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.ZumoService;
import com.elrador.utils.SafeRunnable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ZumoServiceConnection implements ServiceConnection, ZumoServiceHandler {
    public interface Listener {
        void onZumoServiceConnected();
    }

    private static final String TAG = ZumoServiceConnection.class.getSimpleName();

    /**
     * Null until onServiceConnected runs, and set back to null whenever the service is unbound.
     */
    private IZumoService zumoService = null;
    /**
     * Holds the result of bindService, so a failed bind leaves this false and the next
     * connectService tries again.
     */
    private boolean isBound = false;

    private static ZumoServiceConnection instance;

    /**
     * Listeners still waiting for the first proxy; the set is emptied after each delivery, so no
     * listener is called twice for one connection.
     */
    private Set<Listener> connectionListeners = Collections.synchronizedSet(new HashSet<Listener>());
    private Context savedContext;
    /**
     * Counts connectService calls not yet matched by disconnectService; for example, two
     * activities connect (2), one leaves (1), and the service stays bound.
     */
    private int connections;

    private ZumoServiceConnection() {
        connections = 0;
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first callers all receive
     * the same object.
     */
    public static synchronized ZumoServiceConnection getInstance() {
        if (instance == null) {
            instance = new ZumoServiceConnection();
        }

        return instance;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName className, IBinder service) {
        Log.v(TAG, "onServiceConnected");
        zumoService = IZumoService.Stub.asInterface(service);

        for (Listener listener : connectionListeners) {
            listener.onZumoServiceConnected();
        }
        // After this, new callers find a non-null proxy and go through the thread branch of
        // connectService instead of the queue.
        connectionListeners.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.v(TAG, "onServiceDisconnected");
        // A system-reported disconnect forces the count to zero, so the binding is dropped even
        // while activities still hold connections.
        disconnectService(savedContext, true);
    }

    public synchronized void connectService(Context savedContext, Listener listener) {
        Log.v(TAG, "connectService");
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        if (!isBound) {
            Log.v(TAG, "Attempting to start service");
            Intent intent;
            if (ZumoDroid.getInstance().useServiceClassIntent()) {
                intent = new Intent(savedContext, ZumoService.class);
            } else {
                intent = new Intent("com.motorola.motocast.services.IZumoService");
            }

            // We need to start the service in order for it to stay alive if the
            // activity gets destroyed for any reason (lack of memory, etc).
            // Consider it like we're calling bindService.
            savedContext.startService(new Intent(intent));

            connectionListeners.add(listener);
            // Flag 0 does not create the service on bind; the startService call above is what
            // creates it and keeps it running.
            isBound = savedContext.bindService(intent, this, 0);
            this.savedContext = savedContext;
        } else {
            // The service is already bound, but are we already connected to it? If not then keep waiting.
            if (getZumoService() == null) {
                connectionListeners.add(listener);
            } else {
                (new Thread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // Runs on a new thread, so the listener is called outside this
                        // synchronized method instead of inside the caller's stack.
                        listener.onZumoServiceConnected();
                    }
                })).start();
            }
        }
        // Counted even when bindService failed, so every connect still needs a matching
        // disconnect.
        connections++;
    }

    public void disconnectService() {
        disconnectService(savedContext, false);
    }
    
    private synchronized void disconnectService(Context context, boolean forceDisconnect) {
        Log.v(TAG, "disconnectService");
        // A forced call zeroes the count; a normal call decrements it but never below zero.
        if(forceDisconnect) {
            connections = 0;
        } else if(connections >0){
            connections--;
        }
        
        // Unbinding also clears the proxy, so getZumoService returns null until a later
        // connectService delivers a new one.
        if (isBound && connections == 0) {
            Log.v(TAG, "unbindService");
            context.unbindService(this);
            isBound = false;
            zumoService = null;
        }
    }

    @Override
    public IZumoService getZumoService() {
        return zumoService;
    }

}
