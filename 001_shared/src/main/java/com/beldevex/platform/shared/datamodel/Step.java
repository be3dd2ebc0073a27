/*
 * Wraps one Action as a flow step: the three run phases are passed straight to the action, and
 * execute also hands the action's result back to it. Each call to setState records the new state
 * and then notifies every registered listener in the order they were added. With no action set,
 * the run phases do nothing and execute returns null.
 */
package com.beldevex.platform.shared.datamodel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.execution.ExecutionEventListener;
import com.beldevex.platform.shared.datamodel.execution.StepState;
import com.beldevex.platform.shared.datamodel.execution.events.ExecutionEvent;

/**
 * One step of a flow: a titled holder of the {@link Action} it runs.
 */
public class Step implements Executable {
    private static final long serialVersionUID = 1L;

    private String stepId;
    private String stepTitle;
    private Action action;
    private boolean continueOnActionFailure;
    private StepState state = StepState.NOT_STARTED;
    /**
     * Transient, so it is null after deserialization as well as before the first add; the add,
     * remove and notify methods all allow for that.
     */
    private transient List<ExecutionEventListener> listeners;

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public void setAction(Action action) {
        this.action = action;
        if (action != null) {
            action.setParentExecutable(this);
        }
    }

    public void setContinueOnActionFailure(boolean continueOnActionFailure) {
        this.continueOnActionFailure = continueOnActionFailure;
    }

    public void localPreExecution() throws Exception {
        if (action != null) {
            action.localPreExecution();
        }
    }

    public Result execute() {
        if (action == null) {
            return null;
        }
        Result result = action.execute();
        // The result goes to the action's setResult even when it is null.
        action.setResult(result);
        return result;
    }

    public void localPostExecution() throws Exception {
        if (action != null) {
            action.localPostExecution();
        }
    }

    public StepState getState() {
        return state;
    }

    public void setState(StepState state) {
        this.state = state;
        // Fires on every call, even when the state is unchanged; the event carries no data, so
        // listeners read getState themselves.
        notifyExecutionListeners(new ExecutionEvent());
    }

    public void addExecutionEventListener(ExecutionEventListener listener) {
        if (listeners == null) {
            // A copy-on-write list lets a listener add or remove listeners while notify is looping
            // without breaking the loop.
            listeners = new CopyOnWriteArrayList<ExecutionEventListener>();
        }
        listeners.add(listener);
    }

    public void removeExecutionEventListener(ExecutionEventListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void notifyExecutionListeners(ExecutionEvent event) {
        if (listeners == null) {
            return;
        }
        for (ExecutionEventListener listener : listeners) {
            listener.executionEvent(event);
        }
    }
}
