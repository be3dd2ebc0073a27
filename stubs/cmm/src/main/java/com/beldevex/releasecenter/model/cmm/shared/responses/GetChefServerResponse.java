/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

public class GetChefServerResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final String chefServerURL;
    private final String chefHost;

    public GetChefServerResponse(String chefServerURL, String chefHost) {
        this.chefServerURL = chefServerURL;
        this.chefHost = chefHost;
        setSuccess(true);
    }

    public String getChefHost() { return chefHost; }
}
