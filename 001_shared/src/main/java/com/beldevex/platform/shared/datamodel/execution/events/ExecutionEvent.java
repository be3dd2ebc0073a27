package com.beldevex.platform.shared.datamodel.execution.events;

import java.io.Serializable;

import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.execution.StepState;

/**
 * An {@link Executable} changed its state.
 */
public class ExecutionEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Executable source;
    private final StepState state;

    public ExecutionEvent(Executable source, StepState state) {
        this.source = source;
        this.state = state;
    }

    public Executable getSource() {
        return source;
    }

    public StepState getState() {
        return state;
    }
}
