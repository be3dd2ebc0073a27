/*
 * Parameter attributes for an optional, input-only overwrite flag, with a typed default kept next
 * to its string form.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment.descriptors;

public interface OverwriteExistingServersDescriptor
{
    static final String NAME = "Overwrite Existing Servers";
    static final String DESCRIPTION = "Indicates whether or not to overwrite the existing servers which are assigned to the server type. " +
            "Bear in mind that assigning servers that are already assigned when this flag is set clears any existing dependencies.";
    static final boolean HIDDEN = false;
    static final boolean NULLABLE = true;
    static final boolean IN = true;
    static final boolean OUT = false;
    /**
     * DEFAULT_VALUE and DEFAULT_VALUE_STRING state the same default, false, in two forms, so they
     * must be changed together.
     */
    static final Boolean DEFAULT_VALUE = false;
    static final String DEFAULT_VALUE_STRING = "False";
    /**
     * Seventh, after the server identifiers at 6.
     */
    static final int PRIORITY = 7;
}
