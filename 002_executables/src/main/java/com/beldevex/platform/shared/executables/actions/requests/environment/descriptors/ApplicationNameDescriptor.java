/*
 * Parameter attributes for the required, input-only application name that UnassignServersAction
 * reads into its annotation.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface ApplicationNameDescriptor
{
    static final String NAME = "Application Name";
    static final String DESCRIPTION = "The application name.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = false;
    static final boolean IN = true;
    static final boolean OUT = false;
    static final String DEFAULT_VALUE_STRING = "";
    /**
     * Third in the order, after username and password.
     */
    static final int PRIORITY = 3;
}
