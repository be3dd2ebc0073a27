/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.requests;

public class GetPuppetRolesRequest extends GetPuppetEnvironmentsRequest {
    private static final long serialVersionUID = 1L;
}
