package com.beldevex.platform.shared.executables.actions.snmp.abstracts;

/**
 * A trap's input is invalid or the trap cannot be built; the message is shown to the user.
 */
public class SnmpException extends Exception {

    private static final long serialVersionUID = -6236476617473326925L;

    public SnmpException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying error for the logs, while the message stays readable for the
     * user.
     */
    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
