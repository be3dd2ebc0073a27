package com.beldevex.platform.shared.communication;

/**
 * A request could not be delivered or its reply could not be read, or the receiver answered it
 * with an error.
 */
public class CommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        // Used for an error string from the reply, which has no cause.
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
