package com.beldevex.platform.shared.datamodel.execution.events;

import java.io.Serializable;

import com.beldevex.platform.shared.datamodel.execution.Executable;

/**
 * An {@link Executable} changed its state.
 */
public class ExecutionEvent implements Serializable {
    /**
     * The event has no fields, so listeners read the new state themselves.
     */
    private static final long serialVersionUID = 1L;
}
