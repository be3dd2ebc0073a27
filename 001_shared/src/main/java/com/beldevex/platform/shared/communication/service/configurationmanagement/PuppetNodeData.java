package com.beldevex.platform.shared.communication.service.configurationmanagement;

import java.io.Serializable;

/**
 * One puppet agent node of a configuration request: its environment, its node name and the role it gets.
 */
public class PuppetNodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setters: the no-argument constructor leaves all three null for good.
     */
    private String puppetEnvironment;
    private String agentNodeName;
    private String role;

    public PuppetNodeData() {
    }

    public PuppetNodeData(String puppetEnvironment, String agentNodeName, String role) {
        this.puppetEnvironment = puppetEnvironment;
        this.agentNodeName = agentNodeName;
        this.role = role;
    }

    public String getPuppetEnvironment() {
        return puppetEnvironment;
    }

    public String getAgentNodeName() {
        return agentNodeName;
    }

    public String getRole() {
        return role;
    }
}
