/*
 * Holds constant metadata for an optional, input-only parameter naming a registry key, second in
 * order.
 */
package com.beldevex.platform.shared.executables.actions.registry.descriptors.in;

public interface RegistryKeyNameDescriptor {

    String NAME = "Key Name";
    String DESCRIPTION = "The key name in windows registry.";
    boolean NULLABLE = true;
    boolean IN = true;
    boolean OUT = false;
    int ORDER = 2;

}
