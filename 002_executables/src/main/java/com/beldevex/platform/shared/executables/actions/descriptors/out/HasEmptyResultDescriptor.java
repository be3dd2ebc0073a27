/*
 * Describes an output flag telling whether the main query or a sub query found nothing; no ORDER
 * is declared.
 */
package com.beldevex.platform.shared.executables.actions.descriptors.out;

public interface HasEmptyResultDescriptor {
    String NAME = "Has Empty Result"; 
    String DESCRIPTION = "Whether one of the queries (Main or Sub) didn't return a result.";
    boolean IN = false, OUT = true;
}
