/*
 * Parameter attributes for the optional, input-only ASAP username that comes first in the order.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface AsapUsernameDescriptor
{
    static final String NAME = "ASAP User Name";
    static final String DESCRIPTION = "The Beldevex ASAP user should be permitted to edit the environment. If no username is specified then the executing user's permissions will be used.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = true;
    static final boolean OUT = false;
    /**
     * UnassignServersAction tests the field for null, not for this default text, when deciding
     * whether to send credentials.
     */
    static final String DEFAULT_VALUE_STRING = "Executing User";
    static final int PRIORITY = 1;
}
