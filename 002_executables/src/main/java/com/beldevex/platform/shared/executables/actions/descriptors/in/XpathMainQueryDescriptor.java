/*
 * Describes the required second input, the Xpath selecting the main element against which sub
 * queries may be evaluated.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.in;

public interface XpathMainQueryDescriptor {
    String NAME = "Xpath Main Query"; 
    String DESCRIPTION = "Xpath to the main target element. The entire can be executed relatively to the result of this query.";
    boolean NULLABLE = false;
    boolean IN = true, OUT = false;
    int ORDER = 2;
}
