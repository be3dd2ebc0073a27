package com.beldevex.platform.shared.assignment;

import java.io.Serializable;

/**
 * Why a {@link ServerTypeAssignmentRequest} failed.
 */
public class ServerTypeAssignmentErrorMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The kind of failure. */
    public enum ErrorType {
        /** The request could not be carried out. */
        UNEXPECTED,
        /** The user name or password was not accepted. */
        AUTHENTICATION,
        /** The request names an application, environment or server type that does not exist, or lacks a value. */
        VALIDATION
    }

    /**
     * toString gives "VALIDATION: text" from type and message.
     */
    private final ErrorType type;
    private final String message;

    public ServerTypeAssignmentErrorMessage(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
