/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

public class RunPuppetAgentResponse extends RunChefRunListResponse {
    private static final long serialVersionUID = 1L;

    public RunPuppetAgentResponse(String output, Integer returnCode, int status) {
        super(output, returnCode, status);
    }
}
