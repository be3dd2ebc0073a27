package com.beldevex.platform.shared.datamodel;

import java.io.Serializable;

/**
 * What a step ended with: success or failure, a description, and the exception behind a failure.
 */
public interface Result extends Serializable {
    /**
     * True means success; a failure may carry its cause in getException.
     */
    boolean isResult();

    String getDescription();

    Throwable getException();
}
