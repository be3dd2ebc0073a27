/*
 * Parameter attributes for the optional, input-only ASAP password.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface AsapPasswordDescriptor
{
    static final String NAME = "ASAP Password";
    static final String DESCRIPTION = "The Beldevex ASAP user's password.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = true;
    static final boolean OUT = false;
    static final String DEFAULT_VALUE_STRING = "";
    /**
     * Second in the order; a null password with a username set becomes an empty string in
     * UnassignServersAction's request.
     */
    static final int PRIORITY = 2;
}
