/*
 * Parameter attributes for the required, input-only server identifiers array, sixth in the order.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface ServerIdentifiersDescriptor
{
    static final String NAME = "Server Identifiers";
    static final String DESCRIPTION = "An array of host names, IP addresses or node IDs identifying the servers.";
    static final boolean HIDDEN = false;
    /**
     * UnassignServersAction relies on this being non-null, since it passes the array straight to
     * Collections.addAll.
     */
    static final boolean NULLABLE = false;
    static final boolean IN = true;
    static final boolean OUT = false;
    static final String DEFAULT_VALUE_STRING = "";
    static final int PRIORITY = 6;
}
