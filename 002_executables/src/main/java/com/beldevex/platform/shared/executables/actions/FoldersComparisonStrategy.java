/*
 * Enumerates four folder comparison modes; no behaviour is attached here.
 */
package com.beldevex.platform.shared.executables.actions;

public enum FoldersComparisonStrategy {
    FULL_COMPARISON, IGNORE_EXTRA_FILES_IN_FIRST, IGNORE_EXTRA_FILES_IN_SECOND, IGNORE_EXTRA_FILES_IN_BOTH;
}
