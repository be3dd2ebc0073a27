package com.beldevex.platform.shared.agent;

import com.beldevex.platform.shared.communication.SynchronousRequest;

/**
 * Asks the super node for the agents of the network: the reachable agents connected to one
 * execution server, or the unreachable agents (of one execution server when its node id is set).
 */
public class AgentRequest extends SynchronousRequest {
    private static final long serialVersionUID = 1L;

    private String executionServerNodeId;
    /**
     * Defaults to false, so an unfilled request asks for the unreachable agents; a null node id
     * leaves the execution server unnamed.
     */
    private boolean reachable;

    public String getExecutionServerNodeId() {
        return executionServerNodeId;
    }

    public void setExecutionServerNodeId(String executionServerNodeId) {
        this.executionServerNodeId = executionServerNodeId;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }
}
