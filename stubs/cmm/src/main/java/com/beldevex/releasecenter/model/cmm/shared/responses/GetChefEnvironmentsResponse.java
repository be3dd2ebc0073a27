/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.List;

public class GetChefEnvironmentsResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final List<String> environments;

    public GetChefEnvironmentsResponse(List<String> environments) {
        this.environments = environments;
        setSuccess(true);
    }

    public List<String> getEnvironments() { return environments; }
}
