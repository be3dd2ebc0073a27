/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.requests;

public class GetPuppetEnvironmentsRequest extends ConfigurationRequest {
    private static final long serialVersionUID = 1L;

    private String puppetExePath;

    public String getPuppetExePath() { return puppetExePath; }
    public void setPuppetExePath(String puppetExePath) { this.puppetExePath = puppetExePath; }
}
