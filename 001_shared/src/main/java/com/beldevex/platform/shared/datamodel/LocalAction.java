package com.beldevex.platform.shared.datamodel;

/**
 * A step that always runs inside the agent's own process (it uses the agent's services or the
 * flow), never in a process of another user, even when credentials are set.
 */
public abstract class LocalAction extends Action {
    private static final long serialVersionUID = 1L;

    /**
     * Always false, whatever credentials the step holds.
     */
    @Override
    protected boolean remoteProcessExecutionNeeded() {
        return false;
    }
}
