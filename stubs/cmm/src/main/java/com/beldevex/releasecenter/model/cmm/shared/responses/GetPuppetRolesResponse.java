/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.List;

public class GetPuppetRolesResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private List<String> roles;

    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = roles; }
}
