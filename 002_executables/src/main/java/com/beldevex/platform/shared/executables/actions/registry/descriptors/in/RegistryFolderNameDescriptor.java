/*
 * Holds constant metadata for a required, input-only parameter naming a registry folder path
 * without its hive, first in order.
 */
package com.beldevex.platform.shared.executables.actions.registry.descriptors.in;

public interface RegistryFolderNameDescriptor {

    String NAME = "Folder Path";
    String DESCRIPTION = "The path to the folder in windows registry. Please specify the path without the root hive name. For example : \"SOFTWARE\\Test\" .";
    boolean NULLABLE = false;
    boolean IN = true;
    boolean OUT = false;
    int ORDER = 1;

}
