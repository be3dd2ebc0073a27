/*
 * Describes the optional fourth input, an Xpath relative to the main query result; an absolute
 * path such as '//' bypasses it.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.in;

public interface XpathSubQueryDescriptor {
    String NAME = "Xpath Query"; 
    String DESCRIPTION = "Xpath Query which can be written relatively to the main query. If an absolute path is written (e.g. using '//') the main query will be irrelevant."; 
    boolean NULLABLE = true;
    boolean IN = true, OUT = false;
    int ORDER = 4;
}
