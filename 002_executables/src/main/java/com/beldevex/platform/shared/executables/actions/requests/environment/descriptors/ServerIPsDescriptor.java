/*
 * Parameter attributes for an optional array of server IPs, first in the order; IN false and OUT
 * true make it a returned value rather than an input.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface ServerIPsDescriptor
{
    static final String NAME = "Server IPs";
    static final String DESCRIPTION = "An array of IP addresses identifying the servers.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = false;
    static final boolean OUT = true;
    static final String DEFAULT_VALUE_STRING = "";
    static final int PRIORITY = 1;
}
