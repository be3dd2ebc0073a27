/*
 * Describes the first output, which carries the sub query's Xpath result; it declares no
 * nullability or default.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.out;

public interface XpathResultDescriptor {
    String NAME = "Xpath Result"; 
    String DESCRIPTION = "Xpath Result of sub query.";
    boolean IN = false, OUT = true;
    int ORDER = 1;
}
