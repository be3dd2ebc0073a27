/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.requests;

import java.io.Serializable;

public abstract class ConfigurationRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
