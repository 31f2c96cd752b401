/*
 * Network interface bound to the loopback device name "lo", adding nothing beyond the base class.
 */
package com.motorola.httpserver.net;

import android.content.Context;

public class LOInterface extends NetworkInterface
{
    static final String[] INTERFACE_NAMES = new String[]{"lo"};

    public LOInterface(Context ctx, NetworkManager netman, String appName)
    {
        super(ctx, netman, appName, INTERFACE_NAMES);
    }
}
