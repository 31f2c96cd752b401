package com.elrador.exceptions;

/**
 * The server rejected the user's input; the message is meant to be shown to the user.
 */
public class ServerValidationException extends RemoteServerException {
    private static final long serialVersionUID = 1L;

    public ServerValidationException(String userMessage) {
        super(userMessage);
    }
}
