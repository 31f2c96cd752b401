/*
 * Lists this device's IPv4 addresses and decides whether two dotted IPv4 strings share a private
 * LAN. getLocalIpAddresses walks every interface that is up and not loopback and keeps only its
 * IPv4 addresses. isOnSamePrivateNetwork parses both strings with parseIPv4, rejects either one
 * outside the private ranges via isPrivate, and then compares the first three octets.
 */
package com.elrador.utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * @return the IPv4 addresses of this device's active, non-loopback interfaces
     */
    public static Collection<String> getLocalIpAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as no interfaces, so the result is an empty list
            // rather than an exception.
            for (NetworkInterface ni : interfaces == null ? new ArrayList<NetworkInterface>()
                    : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // Addresses collected before the failure are still returned, so the caller gets a list
            // that may be empty but is never null.
            Log.w(TAG, "Cannot list network interfaces", e);
        }
        return addresses;
    }

    /**
     * True when both addresses are in the same private (RFC 1918) range and the same /24 subnet,
     * the usual size of a private LAN.
     */
    public static boolean isOnSamePrivateNetwork(String host, String localIp) {
        int[] a = parseIPv4(host);
        int[] b = parseIPv4(localIp);
        if (a == null || b == null || !isPrivate(a) || !isPrivate(b)) {
            return false;
        }
        return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
    }

    private static boolean isPrivate(int[] ip) {
        return ip[0] == 10 || (ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31) || (ip[0] == 192 && ip[1] == 168);
    }

    private static int[] parseIPv4(String address) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts and then
        // fails to parse. A null address gives zero parts and returns null.
        String[] parts = address == null ? new String[0] : address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int[] ip = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                ip[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (ip[i] < 0 || ip[i] > 255) {
                return null;
            }
        }
        return ip;
    }
}
