/*
 * Receives NetworkManager's connect and disconnect events, identified by interface index.
 */
package com.motorola.httpserver.net;

public interface NetworkManagerIntfc
{
    void onAutoConnectionConnect(int idx);
    void onActiveConnectionDisconnect(int idx);
}
