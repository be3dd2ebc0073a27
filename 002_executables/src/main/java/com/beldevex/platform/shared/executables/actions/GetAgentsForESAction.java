/*
 * Retrieves the agents connected to one execution server and copies each agent's IP, node ID and
 * host name into three parallel output arrays. execute checks the node ID, resets the outputs,
 * sends an AgentRequest through AgentToDMRequestSender and accepts only an AgentResponse without
 * an error message before filling the arrays. Every failure path returns a false BooleanResult
 * with a message instead of throwing.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.agent.AgentDetails;
import com.beldevex.platform.shared.agent.AgentRequest;
import com.beldevex.platform.shared.agent.AgentResponse;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.communication.AgentToDMRequestSender;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

@ActionDescriptor(name = "Get Agents for Execution Server", description = "This step retrieves the connected agents for a given execution server.", category = "System")
public class GetAgentsForESAction extends LocalAction {

    private static final long   serialVersionUID = 1;

    /**
     * Required input; a null, empty or whitespace-only value is rejected by execute before any
     * request is sent.
     */
    @ParameterDescriptor(name = "NodeId", description = "Execution server Node ID", out = false, in = true, nullable = false, hidden = false, order = 10)
    private String              executionServerNodeId;
    /**
     * The outputs start as empty arrays, not null, so reading them before execute or after an
     * empty reply gives length 0.
     */
    @ParameterDescriptor(name = "Agent Names", description = "An array of connected agents host names", out = true, in = false, nullable = true, hidden = false, order = 20)
    private String[]            hostNames        = new String[0];
    /**
     * Parallel to hostNames and agentNodeIds: the same index describes the same agent in all
     * three.
     */
    @ParameterDescriptor(name = "Agent IPs", description = "An array of connected agents IPs", out = true, in = false, nullable = true, hidden = false, order = 30)
    private String[]            agentIps         = new String[0];
    @ParameterDescriptor(name = "Agent Node IDs", description = "An array of connected agents Node IDs", out = true, in = false, nullable = true, hidden = false, order = 40)
    private String[]            agentNodeIds     = new String[0];

    /**
     * @return the executionServerNodeId
     */
    public String getExecutionServerNodeId() {
        return executionServerNodeId;
    }

    /**
     * @param executionServerNodeId
     *            the executionServerNodeId to set
     */
    public void setExecutionServerNodeId(String executionServerNodeId) {
        this.executionServerNodeId = executionServerNodeId;
    }

    /**
     * @return the hostNames
     */
    public String[] getHostNames() {
        return hostNames;
    }

    /**
     * @param hostNames
     *            the hostNames to set
     */
    public void setHostNames(String[] hostNames) {
        this.hostNames = hostNames;
    }

    /**
     * @return the agentIps
     */
    public String[] getAgentIps() {
        return agentIps;
    }

    /**
     * @param agentIps
     *            the agentIps to set
     */
    public void setAgentIps(String[] agentIps) {
        this.agentIps = agentIps;
    }

    /**
     * @return the agentNodeIds
     */
    public String[] getAgentNodeIds() {
        return agentNodeIds;
    }

    /**
     * @param agentNodeIds
     *            the agentNodeIds to set
     */
    public void setAgentNodeIds(String[] agentNodeIds) {
        this.agentNodeIds = agentNodeIds;
    }

    @Override
    public Result execute() {
        // Returns before the reset below, so outputs from an earlier run are left as they were on
        // this path.
        if (StringUtils.isBlank(executionServerNodeId)) {
            return new BooleanResult(false, "Execution Server Node ID can not be empty");
        }

        // Cleared before sending so an error reply or an empty agent list does not expose the
        // previous run's agents.
        hostNames = new String[0];
        agentIps = new String[0];
        agentNodeIds = new String[0];

        AgentRequest request = new AgentRequest();
        request.setExecutionServerNodeId(executionServerNodeId);
        request.setReachable(true);

        try {
            // A reply of any other type, including null, fails the instanceof check and goes to
            // the else branch.
            Serializable serializable = AgentToDMRequestSender.send(request);
            if (serializable instanceof AgentResponse) {
                AgentResponse response = (AgentResponse) serializable;
                // A non-null error message wins even if the response also lists agents.
                if (response.getErrorMessage() != null) {
                    _log.error("Execution Error: " + response.getErrorMessage());
                    return new BooleanResult(false, response.getErrorMessage());
                }
                _log.info("Processing response...");
                // A null or empty agent list keeps the zero-length arrays, so the message reports
                // 0 agents.
                if (null != response.getAgents() && !response.getAgents().isEmpty()) {
                    agentIps = new String[response.getAgents().size()];
                    agentNodeIds = new String[response.getAgents().size()];
                    hostNames = new String[response.getAgents().size()];
                    // One shared index fills all three arrays, so the second agent lands at
                    // position 1 in each.
                    int index = 0;
                    for (AgentDetails agentDetails : response.getAgents()) {
                        agentIps[index] = agentDetails.getIp();
                        agentNodeIds[index] = agentDetails.getNodeId();
                        hostNames[index++] = agentDetails.getHostName();
                    }
                }
                // The count comes from agentIps.length, e.g. three agents gives "3 Agents
                // retrieved successfully...".
                return new BooleanResult(true, agentIps.length
                                + " Agents retrieved successfully for given Execution Server NodeId : " + executionServerNodeId);
            } else {
                String errorMsg = "Execution Error: Unknown return value from NiMi...";
                _log.error(errorMsg);
                return new BooleanResult(false, errorMsg);
            }
        } catch (Exception e) {
            // Only the exception's message reaches the result; the stack trace goes to the log.
            String message = "Execution Error: ";
            _log.error(message, e);
            return new BooleanResult(false, message + e.getMessage());
        }
    }
}
