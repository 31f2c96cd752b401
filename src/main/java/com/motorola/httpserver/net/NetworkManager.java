/*
 * Routes connectivity events, by index into mInterfaces, to the NetworkManagerIntfc callback. A
 * connect is passed on only for enabled interfaces whose app name appears in mAutoStartIntfcs, and
 * a disconnect only for enabled interfaces with a running server.
 */
package com.motorola.httpserver.net;

import java.util.Vector;

public class NetworkManager
{
    NetworkManagerIntfc mNetManIntfc;
    public Vector<NetworkInterface> mInterfaces;
    String[] mAutoStartIntfcs;

    void onConnect(int idx)
    {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        // Auto-start server - start server on active connection
        if ( ni.mEnabled && isAutoConnectIntfc( idx ) )
            mNetManIntfc.onAutoConnectionConnect(idx);
    }

    void onDisconnect(int idx)
    {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if ( ni.mEnabled && ni.mLocked )
            mNetManIntfc.onActiveConnectionDisconnect(idx);
    }

    boolean isAutoConnectIntfc( int idx )
    {
        boolean found = false;
        NetworkInterface ni = mInterfaces.elementAt(idx);
        // Matches on the interface's mAppName, not its device names; mAutoStartIntfcs must be
        // non-null.
        for ( int i=0; ( i < mAutoStartIntfcs.length ) && !found; i++ )
            found = mAutoStartIntfcs[ i ].equals(ni.mAppName);
        return (found);
    }

}
