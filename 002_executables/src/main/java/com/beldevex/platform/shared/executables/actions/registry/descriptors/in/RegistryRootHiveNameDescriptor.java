/*
 * Holds constant metadata for an optional, input-only root hive parameter, third in order,
 * defaulting to the local-machine hive name.
 */
package com.beldevex.platform.shared.executables.actions.registry.descriptors.in;

public interface RegistryRootHiveNameDescriptor {

    String NAME = "Root Hive Name";
    String DESCRIPTION = "The registry root hive name.";
    boolean NULLABLE = true;
    boolean IN = true;
    boolean OUT = false;
    String DEFAULT_VALUE_STRING = "HKEY_LOCAL_MACHINE";
    int ORDER = 3;

}
