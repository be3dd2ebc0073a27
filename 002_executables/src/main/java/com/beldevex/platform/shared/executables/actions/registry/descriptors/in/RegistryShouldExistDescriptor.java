/*
 * Holds constant metadata for an optional fourth input telling whether the folder or key should
 * exist, defaulting to the string "true".
 */
package com.beldevex.platform.shared.executables.actions.registry.descriptors.in;

public interface RegistryShouldExistDescriptor {

    String NAME = "Should Exist";
    String DESCRIPTION = "Indicates whether to expect the folder or key to exist or not, True for exist, False for not exist.";
    boolean NULLABLE = true;
    boolean IN = true;
    boolean OUT = false;
    String DEFAULT_VALUE_STRING = "true";
    int ORDER = 4;

}
