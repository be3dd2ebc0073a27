/*
 * Immutable, serializable value holding one agent's node id, IP address and host name, as carried
 * in an AgentResponse list; the constructor stores each value as given, nulls included.
 */
package com.beldevex.platform.shared.agent;

import java.io.Serializable;

/**
 * One agent of the execution network.
 */
public class AgentDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final String ip;
    private final String hostName;

    public AgentDetails(String nodeId, String ip, String hostName) {
        this.nodeId = nodeId;
        this.ip = ip;
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getHostName() {
        return hostName;
    }
}
