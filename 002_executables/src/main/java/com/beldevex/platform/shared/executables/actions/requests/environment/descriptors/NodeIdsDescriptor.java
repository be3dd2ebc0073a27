/*
 * Parameter attributes for an optional array of node ids; IN false and OUT true make it a returned
 * value rather than an input.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface NodeIdsDescriptor
{
    static final String NAME = "Server Node Ids";
    static final String DESCRIPTION = "An array of node ids uniquely identifying the servers.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = false;
    static final boolean OUT = true;
    static final String DEFAULT_VALUE_STRING = "";
    static final int PRIORITY = 3;
}
