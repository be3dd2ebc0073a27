/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.Map;

public class GetChefNodesResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> nodesAndIPs;

    public GetChefNodesResponse(Map<String, String> nodesAndIPs) {
        this.nodesAndIPs = nodesAndIPs;
    }

    public Map<String, String> getNodesAndIPs() { return nodesAndIPs; }
}
