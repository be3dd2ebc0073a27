/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

public class RunChefRunListResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final String output;
    private final Integer returnCode;
    private final int status;

    public RunChefRunListResponse(String output, Integer returnCode, int status) {
        this.output = output;
        this.returnCode = returnCode;
        this.status = status;
        setSuccess(true);
    }

    public String getOutput() { return output; }
    public Integer getReturnCode() { return returnCode; }
    public int getStatus() { return status; }
}
