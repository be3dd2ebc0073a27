package com.beldevex.platform.shared.utils.file;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Accepts files and folders whose name matches a wildcard such as "*.log" ('*' and '?'), case as the
 * system's.
 */
public class SimpleFileFilter extends WildcardFileFilter {
    private static final long serialVersionUID = 1L;

    public SimpleFileFilter(String wildcard) {
        // This is a single pattern: "*.log,*.txt" is taken as one wildcard containing a comma, not
        // as two.
        super(new String[] { wildcard }, IOCase.SYSTEM);
    }
}
