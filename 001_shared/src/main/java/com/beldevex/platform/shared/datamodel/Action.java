/*
 * Holds the state every step carries: its result, optional run-as credentials, a random action id,
 * masked display values, parameter placeholder lists and a step state. The parent executable and
 * the listeners are transient, so they are not written out when the step is serialized. initialize
 * only fills in fields that are null and keeps any value already set. Each setState call notifies
 * the registered listeners.
 */
package com.beldevex.platform.shared.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.execution.ExecutionEventListener;
import com.beldevex.platform.shared.datamodel.execution.StepState;
import com.beldevex.platform.shared.datamodel.execution.events.ExecutionEvent;
import com.beldevex.platform.shared.parameter.InParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.OutParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

/**
 * The base of every step. The agent builds the step, calls {@link #initialize()}, sets its
 * input fields, then {@link #localPreExecution()}, {@link #execute()}, {@link #setResult(Result)}
 * and {@link #localPostExecution()}, and reads its output fields.
 */
public abstract class Action implements Executable {
    private static final long serialVersionUID = 1L;

    protected static transient Logger _log = LoggerFactory.getLogger(Action.class);

    private Result result;
    private String credentialsUsername;
    private Password credentialsPassword;
    /**
     * Every new instance draws its own random id at construction; initialize assigns a fresh one
     * only when the field is null.
     */
    private String actionID = UUID.randomUUID().toString();
    /** field name -> the secret-free value shown for that field (String, or Object[] for arrays) */
    private Map<String, Object> maskedValues = new HashMap<String, Object>();
    private ArrayList<InParameterPlaceHolder> inParameters = new ArrayList<InParameterPlaceHolder>();
    private ArrayList<OutParameterPlaceHolder> outParameters = new ArrayList<OutParameterPlaceHolder>();
    private StepState state = StepState.NOT_STARTED;
    /**
     * Transient, so a step read back from a stream has no parent until setParentExecutable is
     * called again.
     */
    private transient Executable parentExecutable;
    /**
     * Transient and created only by the first addExecutionEventListener, so it is null until a
     * listener is added and after deserialization.
     */
    private transient List<ExecutionEventListener> listeners;

    public abstract Result execute();

    /**
     * Makes the step ready to be run. Keeps whatever was already set on it (fields, credentials,
     * result).
     */
    public void initialize() {
        // Each check repairs only a null field, for example after setInParameters(null) or a
        // deserialized step lacking the value; collections that are already present keep their
        // contents.
        if (maskedValues == null) {
            maskedValues = new HashMap<String, Object>();
        }
        if (actionID == null) {
            actionID = UUID.randomUUID().toString();
        }
        if (inParameters == null) {
            inParameters = new ArrayList<InParameterPlaceHolder>();
        }
        if (outParameters == null) {
            outParameters = new ArrayList<OutParameterPlaceHolder>();
        }
    }

    /** Runs after the input fields are set and before {@link #execute()}. */
    public void localPreExecution() throws ParametersException {
    }

    /** Runs after {@link #execute()}, also when it failed. */
    public void localPostExecution() throws ParametersException {
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    protected boolean hasMaskedValue(String fieldName) {
        // Null-safe: with no map it reports no masked value instead of throwing.
        return maskedValues != null && maskedValues.containsKey(fieldName);
    }

    protected Object getMaskedValue(String fieldName) {
        return maskedValues == null ? null : maskedValues.get(fieldName);
    }

    /**
     * Creates the map on first use; a second call for the same field name replaces the earlier
     * masked value.
     */
    public void setMaskedParameter(String fieldName, String maskedValue) {
        if (maskedValues == null) {
            maskedValues = new HashMap<String, Object>();
        }
        maskedValues.put(fieldName, maskedValue);
    }

    public String getCredentialsUsername() {
        return credentialsUsername;
    }

    public void setCredentialsUsername(String credentialsUsername) {
        this.credentialsUsername = credentialsUsername;
    }

    public Password getCredentialsPassword() {
        return credentialsPassword;
    }

    public void setCredentialsPassword(Password credentialsPassword) {
        this.credentialsPassword = credentialsPassword;
    }

    /** True when the step must run as another user (credentials are set). */
    protected boolean remoteProcessExecutionNeeded() {
        // A user name of only whitespace counts as unset: "  " trims to length 0 and gives false,
        // so the step runs without switching user.
        return credentialsUsername != null && credentialsUsername.trim().length() > 0;
    }

    protected String getActionID() {
        return actionID;
    }

    protected boolean isValid() {
        return true;
    }

    protected Executable getParentExecutable() {
        return parentExecutable;
    }

    public void setParentExecutable(Executable parentExecutable) {
        this.parentExecutable = parentExecutable;
    }

    protected ArrayList<InParameterPlaceHolder> getInParameters() {
        return inParameters;
    }

    public void setInParameters(ArrayList<InParameterPlaceHolder> inParameters) {
        this.inParameters = inParameters;
    }

    public void setOutParameters(ArrayList<OutParameterPlaceHolder> outParameters) {
        this.outParameters = outParameters;
    }

    public StepState getState() {
        return state;
    }

    /**
     * Every call fires a new event, even when the state does not change. The listeners run on the
     * calling thread before this method returns.
     */
    public void setState(StepState state) {
        this.state = state;
        notifyExecutionListeners(new ExecutionEvent());
    }

    public void addExecutionEventListener(ExecutionEventListener listener) {
        if (listeners == null) {
            // A CopyOnWriteArrayList lets listeners be added or removed while
            // notifyExecutionListeners is iterating, without a ConcurrentModificationException.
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
        // With no listener ever added, the event is dropped.
        if (listeners == null) {
            return;
        }
        // The loop walks a snapshot, so a listener that removes itself or adds another during the
        // call does not change this round of notifications.
        for (ExecutionEventListener listener : listeners) {
            listener.executionEvent(event);
        }
    }
}
