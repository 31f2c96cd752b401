package com.elrador.exceptions;

/**
 * The connection broke or the server sent no (or a broken) response.
 */
public class ServerSocketException extends RemoteServerException {
    private static final long serialVersionUID = 1L;

    public ServerSocketException(String s, Exception cause, int errorCode) {
        super(s, cause, errorCode);
    }

    @Override
    public boolean isConnectivityIssue() {
        return true;
    }
}
