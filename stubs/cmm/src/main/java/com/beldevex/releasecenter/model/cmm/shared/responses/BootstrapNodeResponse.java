/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

public class BootstrapNodeResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final Integer returnCode;

    public BootstrapNodeResponse(Integer returnCode) {
        this.returnCode = returnCode;
        setSuccess(true);
    }

    public Integer getReturnCode() { return returnCode; }
}
