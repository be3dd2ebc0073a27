package com.beldevex.platform.shared.datamodel.execution;

import java.io.Serializable;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.execution.events.ExecutionEvent;

/**
 * Something a flow executes: prepared by {@link #localPreExecution()}, run by {@link #execute()},
 * cleaned up by {@link #localPostExecution()}, with a state and listeners told of its events.
 */
public interface Executable extends Serializable {
    void localPreExecution() throws Exception;

    /**
     * May return null, as Step does without an action and Evaluator does when no result was set.
     */
    Result execute();

    void localPostExecution() throws Exception;

    StepState getState();

    void setState(StepState state);

    void addExecutionEventListener(ExecutionEventListener listener);

    void removeExecutionEventListener(ExecutionEventListener listener);

    void notifyExecutionListeners(ExecutionEvent event);
}
