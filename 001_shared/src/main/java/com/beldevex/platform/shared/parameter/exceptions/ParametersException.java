package com.beldevex.platform.shared.parameter.exceptions;

/**
 * A step parameter could not be set, resolved or read.
 */
public class ParametersException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * It is unchecked, so callers need not declare it.
     */
    public ParametersException(String message) {
        super(message);
    }
}
