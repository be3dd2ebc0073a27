package com.beldevex.platform.shared.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The super node's answer to an {@link AgentRequest}: the agents found, or an error message.
 */
public class AgentResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<AgentDetails> agents;
    private final String errorMessage;

    public AgentResponse(List<AgentDetails> agents, String errorMessage) {
        // Copied, so later changes to the caller's list don't show here; null stays null, as in an
        // error answer.
        this.agents = agents == null ? null : new ArrayList<AgentDetails>(agents);
        this.errorMessage = errorMessage;
    }

    /** Null unless the request could not be answered. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public List<AgentDetails> getAgents() {
        return agents;
    }
}
