package com.beldevex.platform.shared.datamodel.execution;

import com.beldevex.platform.shared.datamodel.execution.events.ExecutionEvent;

/**
 * Told of the events of an {@link Executable} it was added to.
 */
public interface ExecutionEventListener {
    /**
     * Step calls this on the thread that changed its state.
     */
    void executionEvent(ExecutionEvent event);
}
