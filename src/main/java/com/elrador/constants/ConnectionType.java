/*
 * Ranks connection routes, naming LOCAL the best and RELAY the worst.
 */
package com.elrador.constants;

public enum ConnectionType {
    LOCAL, LAN, WAN, RELAY;

    public static final ConnectionType WORST = ConnectionType.RELAY;
    public static final ConnectionType BEST = ConnectionType.LOCAL;
}
