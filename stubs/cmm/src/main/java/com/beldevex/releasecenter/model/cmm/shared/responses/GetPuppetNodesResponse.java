/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.Map;

public class GetPuppetNodesResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private Map<String, String> nodesAndEnv;

    public Map<String, String> getNodesAndEnv() { return nodesAndEnv; }
    public void setNodesAndEnv(Map<String, String> nodesAndEnv) { this.nodesAndEnv = nodesAndEnv; }
}
