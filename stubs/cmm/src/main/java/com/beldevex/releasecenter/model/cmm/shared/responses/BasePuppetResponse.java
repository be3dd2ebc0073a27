/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.Collections;

public class BasePuppetResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    public static BasePuppetResponse getErrorValidationResponse(String errorMessage) {
        BasePuppetResponse response = new BasePuppetResponse();
        response.setSuccess(false);
        response.setErrorMessages(Collections.singletonList(errorMessage));
        return response;
    }
}
