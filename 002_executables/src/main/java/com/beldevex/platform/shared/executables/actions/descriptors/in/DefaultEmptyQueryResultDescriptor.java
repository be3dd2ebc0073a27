/*
 * Describes the nullable, input-only third parameter, which supplies the value used when a sub
 * query returns nothing.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.in;

public interface DefaultEmptyQueryResultDescriptor {
    String NAME = "Default Empty Query Result"; 
    String DESCRIPTION = "The default value result for any sub query that returned with no result."; 
    boolean NULLABLE = true;
    boolean IN = true, OUT = false;
    String DEFAULT_VALUE_STRING = "Empty String";
    int ORDER = 3;
}
