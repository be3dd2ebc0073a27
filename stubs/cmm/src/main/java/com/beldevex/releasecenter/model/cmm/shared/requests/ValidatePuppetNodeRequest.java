/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.requests;

public class ValidatePuppetNodeRequest extends ConfigurationRequest {
    private static final long serialVersionUID = 1L;

    private String confLocation;
    private String executionLocation;

    public String getConfLocation() { return confLocation; }
    public void setConfLocation(String confLocation) { this.confLocation = confLocation; }
    public String getExecutionLocation() { return executionLocation; }
    public void setExecutionLocation(String executionLocation) { this.executionLocation = executionLocation; }
}
