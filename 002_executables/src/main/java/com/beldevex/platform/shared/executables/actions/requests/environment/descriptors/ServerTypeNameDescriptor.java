/*
 * Parameter attributes for the required, input-only server type name.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface ServerTypeNameDescriptor
{
    static final String NAME = "Server Type Name";
    static final String DESCRIPTION = "The server type name.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = false;
    static final boolean IN = true;
    static final boolean OUT = false;
    static final String DEFAULT_VALUE_STRING = "";
    /**
     * Fifth, just before the server identifiers at 6.
     */
    static final int PRIORITY = 5;
}
