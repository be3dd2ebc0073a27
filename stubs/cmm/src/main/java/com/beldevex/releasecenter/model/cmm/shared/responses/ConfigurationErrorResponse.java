/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.Collections;

public class ConfigurationErrorResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final String runId;

    public ConfigurationErrorResponse(String errorMessage) {
        this(errorMessage, null);
    }

    public ConfigurationErrorResponse(String errorMessage, String runId) {
        setSuccess(false);
        setErrorMessages(Collections.singletonList(errorMessage));
        this.runId = runId;
    }

    public String getRunId() { return runId; }
}
