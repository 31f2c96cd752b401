package com.motorola.httpserver.webserver.security;

import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;

/**
 * An authenticator: returns 0 to let the request go on, anything else when it has already sent
 * the response.
 */
public interface SecurityAuthIntfc {
    int processRequest(Transaction req) throws IOException;
}
