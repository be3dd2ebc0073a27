/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

public class RunChefWorkstationCommandResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final String output;

    public RunChefWorkstationCommandResponse(String output) {
        this.output = output;
        setSuccess(true);
    }
}
