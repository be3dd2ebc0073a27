/*
 * Asks the management side for the agents it sees as unreachable and exposes their IPs, node IDs
 * and host names as three output arrays. execute sends an AgentRequest with reachable set to false
 * through AgentToDMRequestSender. Any reply that is not an AgentResponse is an error, and so is a
 * response that carries an error message. When the response has no agents, the arrays keep their
 * previous contents, which start as empty arrays.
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

@ActionDescriptor(name = "Get Unreachable Agents", description = "This step retrieves the unreachable agents.", category = "System")
public class GetUnreachableAgentsAction extends LocalAction {
	private static final long serialVersionUID = 1L;

	/**
	 * The three arrays are index-aligned: entry i of each one describes the same agent. They start
	 * as empty arrays rather than null so the outputs are empty when nothing is found.
	 */
	@ParameterDescriptor(name = "Agent Names", description = "An array of unreachable agents host names", out = true, in = false, nullable = true, hidden = false, order = 10)
	private String[] hostNames = new String[0];
	
	@ParameterDescriptor(name = "Agent IPs", description = "An array of unreachable agents IPs", out = true, in = false, nullable = true, hidden = false, order = 20)
	private String[] agentIps = new String[0];

	@ParameterDescriptor(name = "Agent Node IDs", description = "An array of unreachable agents Node IDs", out = true, in = false, nullable = true, hidden = false, order = 30)
	private String[] agentNodeIds = new String[0];
	
	

	public String[] getHostNames() {
		return hostNames;
	}

	public void setHostNames(String[] hostNames) {
		this.hostNames = hostNames;
	}
	
	public String[] getAgentIps() {
		return agentIps;
	}

	public void setAgentIps(String[] agentIps) {
		this.agentIps = agentIps;
	}


	public String[] getAgentNodeIds() {
		return agentNodeIds;
	}

	public void setAgentNodeIds(String[] agentNodeIds) {
		this.agentNodeIds = agentNodeIds;
	}

	@Override
	public Result execute() {
		AgentRequest request = new AgentRequest();
		// Asks only for agents that are not reachable, as this action's descriptor states.
		request.setReachable(false);

		try {
			Serializable serializable = AgentToDMRequestSender.send(request);

			if (serializable instanceof AgentResponse) {
				AgentResponse response = (AgentResponse) serializable;

				// An error message wins over any agent list the same response may hold.
				if (response.getErrorMessage() != null) {
					_log.error("Execution Error: " + response.getErrorMessage());
					return new BooleanResult(false, response.getErrorMessage());
				}

				_log.info("Processing response...");

				if ((null != response.getAgents()) && (!response.getAgents().isEmpty())) {
					// All three arrays are sized from the same list, and the single index advances
					// only on the last assignment, so each agent fills one slot in every array.
					// With two agents, the first goes to slot 0 of all three and the second to
					// slot 1.
					agentIps = new String[response.getAgents().size()];
					agentNodeIds = new String[response.getAgents().size()];
					hostNames = new String[response.getAgents().size()];
					int index = 0;
					for (AgentDetails agentDetails : response.getAgents()) {
						agentIps[index] = agentDetails.getIp();
						agentNodeIds[index] = agentDetails.getNodeId();
						hostNames[index++] = agentDetails.getHostName();
					}
				}
				// Recomputed with a null guard so the message says 0 when the list is null or
				// empty.
				int agentCount = response.getAgents() == null ? 0 : response.getAgents().size();
				return new BooleanResult(true, agentCount + " Unreachable Agents retrieved successfully");
			} else {
				String errorMsg = "Execution Error: Unknown return value from NiMi...";
				_log.error(errorMsg);
				return new BooleanResult(false, errorMsg);
			}
		} catch (Exception e) {
			String message = "Execution Error: ";
			_log.error("Execution Error: ", e);
			return new BooleanResult(false, "Execution Error: " + e.getMessage());

		}
	}
}
