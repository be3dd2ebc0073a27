package com.beldevex.platform.shared.api;

import java.io.Serializable;

/**
 * The type of the folder a folder loop walks over; the flow hands it to the step as it is.
 */
public class ParameterLoopFolder implements Serializable {
    /**
     * Has no state; only its type matters.
     */
    private static final long serialVersionUID = 1L;
}
