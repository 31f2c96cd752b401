/*
 * Resolves a logical connection to an IPv4 address by trying its OS interface names in order and
 * taking the first 4-byte address found. It also carries the flags NetworkManager reads: whether
 * the user enabled the connection and whether a server is running on it. getHostAddress turns the
 * result into a dotted string, or null.
 */
package com.motorola.httpserver.net;

import android.content.Context;

import com.motorola.httpserver.utility.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public abstract class NetworkInterface
{

    public String[] mInterfaceName = new String [] {};
    public String mAppName = null;
    Context mContext = null;
    NetworkManager mNetMan = null;

    // Whether the user wants it or not
    public boolean mEnabled = false;
    // Whether server launched on this interface
    boolean mLocked = false;
    boolean mSecure = false;

    protected NetworkInterface( Context ctx, NetworkManager netman, String appName, String[] intfcNames )
    {
        mContext = ctx;
        mNetMan = netman;
        mAppName = appName;
        // A null name list becomes an empty array, so getIpAddress then finds nothing and returns
        // null.
        if( intfcNames == null )
            mInterfaceName = new String [] {};
        else
            mInterfaceName = intfcNames;
    }

    public InetAddress getIpAddress() {
        InetAddress add = null;

        if( mInterfaceName == null )
            return add;

        try {
            // The loop stops at the first interface that yields an IPv4 address; a name with no
            // such device makes getByName return null and is skipped.
            for ( int i=0; ( i < mInterfaceName.length ) && ( add == null ); i++ )
            {
                java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(mInterfaceName[ i ]);
                if (ni != null) 
                {
                    boolean found = false;

                    Enumeration<InetAddress> address = ni.getInetAddresses();
                    while (address.hasMoreElements() && !found) 
                    {
                            InetAddress candidate = address.nextElement();
                            // Ensure this is actually an IPv4 address
                            if (candidate.getAddress().length == 4)
                            {
                                add = candidate;
                                found = true;
                            }
                    }
                }
            }
        } catch (IOException ex) {
            // Any lookup failure is logged and yields null, the same as an interface with no IPv4
            // address.
            Log.e("NetworkInterface", ex.toString());
        }
        catch( NoSuchElementException ex )
        {
            Log.e("NetworkInterface", ex.toString());
        }
        return add;
    }

    public String getHostAddress() {
        InetAddress ia = getIpAddress();
        if (ia != null)
            return ia.getHostAddress();
        else
            return null;
    }

    public boolean getSecure()
    {
        return mSecure;
    }
}
