/*
 * Expects isOnSamePrivateNetwork to hold only for two private IPv4 addresses in one subnet: pairs
 * in 192.168.1 and in 172.20.5 pass. A different 192.168 subnet fails, as does 172.32, which lies
 * outside 172.16 to 172.31. Public addresses and a host name also fail.
 */
package com.elrador.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkUtilsTest {

    @Test
    public void samePrivateNetworkNeedsPrivateAddressesInOneSubnet() {
        assertTrue(NetworkUtils.isOnSamePrivateNetwork("192.168.1.20", "192.168.1.3"));
        assertTrue(NetworkUtils.isOnSamePrivateNetwork("172.20.5.1", "172.20.5.9"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("192.168.2.20", "192.168.1.3"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("172.32.5.1", "172.32.5.9"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("8.8.8.8", "8.8.8.1"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("server.example", "10.0.0.2"));
    }
}
