/*
 * Gathers the servers of a server type into three lists that addServer keeps aligned by appending
 * to all of them at once; each getter hands out the live list, not a copy.
 */
package com.beldevex.platform.shared.assignment;

import java.util.ArrayList;

/**
 * The servers assigned to a server type: three parallel lists, entry i of each naming the same
 * server.
 */
public class GetServerTypeAssignmentResponse extends ServerTypeAssignmentResponse {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> assignedServerIps = new ArrayList<String>();
    private final ArrayList<String> assignedServerNames = new ArrayList<String>();
    private final ArrayList<String> assignedServerNodeIds = new ArrayList<String>();

    /**
     * Passes a null error message up, so this response always reports success.
     */
    public GetServerTypeAssignmentResponse() {
        super(null);
    }

    /**
     * Adding to just one list through its getter would shift the indexes and pair an IP with the
     * wrong name or node id.
     */
    public void addServer(String ip, String name, String nodeId) {
        assignedServerIps.add(ip);
        assignedServerNames.add(name);
        assignedServerNodeIds.add(nodeId);
    }

    public ArrayList<String> getAssignedServerIps() {
        return assignedServerIps;
    }

    public ArrayList<String> getAssignedServerNames() {
        return assignedServerNames;
    }

    public ArrayList<String> getAssignedServerNodeIds() {
        return assignedServerNodeIds;
    }
}
