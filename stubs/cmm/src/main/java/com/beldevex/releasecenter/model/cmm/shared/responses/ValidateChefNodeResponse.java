/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.Collections;

import com.beldevex.releasecenter.model.cmm.shared.KnifeRB;

public class ValidateChefNodeResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final String message;
    private final KnifeRB knifeRB;

    public ValidateChefNodeResponse(String message, KnifeRB knifeRB) {
        this.message = message;
        this.knifeRB = knifeRB;
    }

    public static ValidateChefNodeResponse getErrorValidationResponse(String errorMessage) {
        ValidateChefNodeResponse response = new ValidateChefNodeResponse(errorMessage, null);
        response.setSuccess(false);
        response.setErrorMessages(Collections.singletonList(errorMessage));
        return response;
    }

    public KnifeRB getKnifeRB() { return knifeRB; }
}
