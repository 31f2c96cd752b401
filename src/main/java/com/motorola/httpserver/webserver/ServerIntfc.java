package com.motorola.httpserver.webserver;

/**
 * Receives the server's state changes (see Server.handleMessage for the values).
 */
public interface ServerIntfc {
    void notifyServerState(int state);
}
