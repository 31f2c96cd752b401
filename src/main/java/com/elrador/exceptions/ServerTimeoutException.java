package com.elrador.exceptions;

/**
 * Connecting to or reading from the server timed out.
 */
public class ServerTimeoutException extends RemoteServerException {
    private static final long serialVersionUID = 1L;

    public ServerTimeoutException(String s, Exception cause, int errorCode) {
        super(s, cause, errorCode);
    }

    @Override
    public boolean isConnectivityIssue() {
        return true;
    }
}
