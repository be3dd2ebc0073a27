/*
 * Parameter attributes for the required, input-only environment name.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface EnvironmentNameDescriptor
{
    static final String NAME = "Environment Name";
    static final String DESCRIPTION = "The environment name.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = false;
    static final boolean IN = true;
    static final boolean OUT = false;
    static final String DEFAULT_VALUE_STRING = "";
    /**
     * Fourth in the order, between application name at 3 and server type name at 5.
     */
    static final int PRIORITY = 4;
}
