/*
 * Describes an optional input, defaulting to the text False, that fails the action when any query
 * returns no value; order 20.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.in;

public interface FailIfElementIsNotFullDescriptor {
    String NAME = "Fail If Element Is Not Full"; 
    String DESCRIPTION = "Fail this action if one of the main or sub queries does not return a value.";
    boolean NULLABLE = true;
    boolean IN = true, OUT = false;
    String DEFAULT_VALUE_STRING = "False";
    int ORDER = 20;
}
