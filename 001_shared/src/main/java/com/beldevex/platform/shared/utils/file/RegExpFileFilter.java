package com.beldevex.platform.shared.utils.file;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * Accepts files and folders whose whole name matches a regular expression (case as the system's).
 */
public class RegExpFileFilter extends RegexFileFilter {
    private static final long serialVersionUID = 1L;

    public RegExpFileFilter(String regex) {
        // IOCase.SYSTEM ignores case on Windows and respects it elsewhere, so "A.LOG" matching
        // depends on the host.
        super(regex, IOCase.SYSTEM);
    }
}
