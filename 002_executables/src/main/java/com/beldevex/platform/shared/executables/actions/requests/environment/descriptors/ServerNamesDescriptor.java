/*
 * Parameter attributes for an optional, output-only array of server host names, second in the
 * order after the IPs at 1.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface ServerNamesDescriptor
{
    static final String NAME = "Server Names";
    static final String DESCRIPTION = "An array of host names identifying the servers.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = false;
    static final boolean OUT = true;
    static final String DEFAULT_VALUE_STRING = "";
    static final int PRIORITY = 2;
}
