/*
 * Tracks USB networking from broadcast intents. An up action marks the link connected and reports
 * index 2 to NetworkManager once an IPv4 address exists, polling every 150 ms through ConnectTask
 * while none is assigned. A down action clears the flag and reports the disconnect. getIpAddress
 * returns null while the link is not connected.
 */
package com.motorola.httpserver.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.motorola.httpserver.utility.Log;

import java.net.InetAddress;

public class USBInterface extends NetworkInterface
{
    static final String[] INTERFACE_NAMES = new String[]{"usbl0", "usb0"};
    ConnectTask mConnectTask;
    boolean mConnected;
    Handler mHandler;

    @Override
    public InetAddress getIpAddress()
    {
        return mConnected ? super.getIpAddress() : null;
    }


    protected USBInterface()
    {
        // Passing null for every argument leaves the base with an empty interface-name list and no
        // context or manager.
        super(null, null, null, null);
    }
    public class USBConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.motorola.intent.action.USBLANUP".equals(action))
            {
                if (mConnected) 
                    return;
                // The flag is set before the lookup because getIpAddress returns null while
                // mConnected is false.
                mConnected = true;
                if (getIpAddress() != null)
                {
                    mNetMan.onConnect(2);
                }
                else
                {
                    // Address not yet assigned; poll again shortly
                    mHandler.postDelayed(mConnectTask, 150);
                }
            }

            if ("com.motorola.intent.action.USBLANDOWN".equals(action))
            {
                if (!mConnected) 
                    return;
                mConnected = false;
                mNetMan.onDisconnect(2);
            }
        }
    }

    class ConnectTask implements Runnable
    {
        int mRetry = 5;
        @Override
        public void run()
        {
            if (getIpAddress() != null)
            {
                mRetry = 5;
                mConnected = true;
                mNetMan.onConnect(2);
            }
            else
            {
                // With mRetry starting at 5, the task runs at most six times, 150 ms apart, before
                // giving up; both success and failure reset mRetry to 5 for the next connection.
                if (mRetry > 0)
                {
                    mRetry--;
                    mHandler.postDelayed(this, 150);
                }
                else
                {
                    Log.e("USBInterface", "Failed to detect USBLAN IP!");
                    mConnected = false;
                    mRetry = 5;
                }
            }
        }
    }
}
