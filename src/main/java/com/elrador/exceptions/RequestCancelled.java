package com.elrador.exceptions;

import java.io.IOException;

/**
 * Thrown when the user or the app stops a running request. It is an IOException so that it can
 * leave a stream write, and deliberately not a RemoteServerException, which would mean a failure.
 */
public class RequestCancelled extends IOException {
    private static final long serialVersionUID = 1L;

    public RequestCancelled() {
        super("Request cancelled");
    }
}
