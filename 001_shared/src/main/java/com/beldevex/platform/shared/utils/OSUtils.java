package com.beldevex.platform.shared.utils;

/**
 * Tells which operating system this process runs on, from the system property "os.name".
 */
public final class OSUtils {

    private OSUtils() {
    }

    /** The local platform; never null and never {@link OSType#ANY}. */
    public static OSType getLocalOSType() {
        // os.name is read again on every call, so a change to the property is seen at once.
        String name = getLocalOSTypeString();
        // An unset os.name counts as UNKNOWN instead of failing.
        if (name == null) {
            return OSType.UNKNOWN;
        }
        String n = name.toLowerCase();
        if (n.startsWith("windows")) {
            return OSType.WINDOWS;
        }
        if (n.startsWith("linux")) {
            return OSType.LINUX;
        }
        // These are prefix tests, so "Windows 10" and "Mac OS X" both match, and Solaris also maps
        // to SUNOS.
        if (n.startsWith("sunos") || n.startsWith("solaris")) {
            return OSType.SUNOS;
        }
        if (n.startsWith("aix")) {
            return OSType.AIX;
        }
        if (n.startsWith("hp-ux")) {
            return OSType.HPUX;
        }
        if (n.startsWith("mac") || n.startsWith("darwin")) {
            return OSType.MAC;
        }
        return OSType.UNKNOWN;
    }

    /** The platform's own name (os.name), e.g. "Linux" or "Windows 10". */
    public static String getLocalOSTypeString() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        return getLocalOSType() == OSType.WINDOWS;
    }

    /** True on the POSIX platforms (Linux, Solaris, AIX, HP-UX, Mac). */
    public static boolean isUnix() {
        OSType type = getLocalOSType();
        // UNKNOWN counts as neither Unix nor Windows, so isUnix() and isWindows() can both be
        // false.
        return type == OSType.LINUX || type == OSType.SUNOS || type == OSType.AIX || type == OSType.HPUX
                || type == OSType.MAC;
    }
}
