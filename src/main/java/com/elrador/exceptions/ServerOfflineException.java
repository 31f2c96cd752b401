/*
 * A RemoteServerException that reports itself as a connectivity issue, used when the server could
 * not be reached at all.
 */
package com.elrador.exceptions;

/**
 * The server could not be reached at all.
 */
public class ServerOfflineException extends RemoteServerException {
    private static final long serialVersionUID = 1L;

    public ServerOfflineException(String s) {
        super(s);
    }

    public ServerOfflineException(String s, Throwable cause) {
        super(s, cause);
    }

    /**
     * Returning true groups this exception with the socket and timeout exceptions, which also
     * report connectivity issues.
     */
    @Override
    public boolean isConnectivityIssue() {
        return true;
    }
}
