/* Stand-in for JNIWrapper's com.jniwrapper.PlatformContext (commercial native-call library, not served):
 * what platform the code runs on, read from the os.name / os.arch system properties (so a test JVM
 * started with -Dos.name="Windows 10" takes the Windows paths). Loads no native code. */
package com.jniwrapper;

import java.util.Locale;

public final class PlatformContext {
    private PlatformContext() {
    }

    private static String os() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    private static String arch() {
        return System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return os().startsWith("windows");
    }

    public static boolean isLinux() {
        return os().startsWith("linux");
    }

    public static boolean isMacOS() {
        return os().startsWith("mac");
    }

    /** A 64-bit process (x86-64 or arm64). */
    public static boolean isX64() {
        String model = System.getProperty("sun.arch.data.model");
        if (model != null && !model.isEmpty() && !"unknown".equals(model)) {
            return "64".equals(model);
        }
        return arch().contains("64");
    }

    /** Bytes in a native pointer. */
    public static int getPointerSize() {
        return isX64() ? 8 : 4;
    }

    /** Bytes in a C long: 4 on Windows (LLP64), the pointer size elsewhere. */
    public static int getLongSize() {
        return isWindows() ? 4 : getPointerSize();
    }

    /** Bytes in a wchar_t: 2 on Windows, 4 elsewhere. */
    public static int getWideCharSize() {
        return isWindows() ? 2 : 4;
    }
}
