/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.io.Serializable;
import java.util.List;

public abstract class ConfigurationResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private List<String> errorMessages;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public List<String> getErrorMessages() { return errorMessages; }
    public void setErrorMessages(List<String> errorMessages) { this.errorMessages = errorMessages; }
}
