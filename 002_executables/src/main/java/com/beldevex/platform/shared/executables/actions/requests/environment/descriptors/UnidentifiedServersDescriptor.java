/*
 * Parameter attributes for an optional, output-only array of given identifiers that matched no
 * server, first in the order at 0.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface UnidentifiedServersDescriptor
{
    static final String NAME = "Unidentified Servers";
    static final String DESCRIPTION = "An array of the given server identifiers that did not match any server in Beldevex ASAP.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = false;
    static final boolean OUT = true;
    static final String DEFAULT_VALUE_STRING = "";
    /**
     * An empty array rather than null, so it can be iterated without a null check.
     */
    static final String[] DEFAULT_VALUE = {};
    static final int PRIORITY = 0;
}
