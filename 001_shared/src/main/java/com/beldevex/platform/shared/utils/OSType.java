package com.beldevex.platform.shared.utils;

/**
 * The operating system families a step tells apart. {@link #ANY} is only an expectation (it
 * matches every platform); {@link #UNKNOWN} is what an unrecognised platform is.
 */
public enum OSType {
    WINDOWS("Windows"),
    LINUX("Linux"),
    SUNOS("SunOS"),
    AIX("AIX"),
    HPUX("HP-UX"),
    MAC("Mac OS"),
    UNKNOWN("Unknown"),
    ANY("Any");

    private final String displayName;

    OSType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The display name is what string concatenation and log lines show, e.g. "HP-UX" rather than
     * "HPUX".
     */
    @Override
    public String toString() {
        return displayName;
    }
}
