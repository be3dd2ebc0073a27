/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): the host's Windows
 * version, taken from os.name (as the JVM names the Windows it runs on) unless the state sets os.* entries. */
package com.jniwrapper.win32.host;

import java.util.Locale;

public final class OsInfo {
    public static final int VER_NT_WORKSTATION = 1;
    public static final int VER_NT_SERVER = 3;
    public static final int PROCESSOR_ARCHITECTURE_INTEL = 0;
    public static final int PROCESSOR_ARCHITECTURE_ARM64 = 12;
    public static final int PROCESSOR_ARCHITECTURE_AMD64 = 9;

    public final long major;
    public final long minor;
    public final long build;
    public final long platformId;
    public final String csdVersion;
    public final long servicePackMajor;
    public final long servicePackMinor;
    public final long suiteMask;
    public final long productType;
    public final int processorArchitecture;
    public final boolean wow64;
    /** GetSystemMetrics(SM_SERVERR2): 1 on Windows Server 2003 R2. */
    public final boolean serverR2;

    private OsInfo(WindowsHost.State s) {
        String os = System.getProperty("os.name", "Windows 10");
        String n = os.toLowerCase(Locale.ROOT);
        boolean server = n.contains("server") || n.contains("2003") || n.contains("2008") || n.contains("2012")
                || n.contains("2016") || n.contains("2019") || n.contains("2022");
        long[] v;
        String csd = "";
        long sp = 0;
        if (n.contains("2000")) {
            v = new long[]{5, 0, 2195};
            csd = "Service Pack 4";
            sp = 4;
        } else if (n.contains("xp")) {
            v = new long[]{5, 1, 2600};
            csd = "Service Pack 3";
            sp = 3;
        } else if (n.contains("2003")) {
            v = new long[]{5, 2, 3790};
            csd = "Service Pack 2";
            sp = 2;
        } else if (n.contains("vista") || (n.contains("2008") && !n.contains("r2"))) {
            v = new long[]{6, 0, 6002};
            csd = "Service Pack 2";
            sp = 2;
        } else if (n.contains("windows 7") || n.contains("2008 r2")) {
            v = new long[]{6, 1, 7601};
            csd = "Service Pack 1";
            sp = 1;
        } else if (n.contains("8.1") || n.contains("2012 r2")) {
            v = new long[]{6, 3, 9600};
        } else if (n.contains("windows 8") || n.contains("2012")) {
            v = new long[]{6, 2, 9200};
        } else if (n.contains("11") || n.contains("2022")) {
            v = new long[]{10, 0, n.contains("2022") ? 20348 : 22631};
        } else {
            v = new long[]{10, 0, n.contains("2016") ? 14393 : n.contains("2019") ? 17763 : 19045};
        }
        major = num(s, "os.major", v[0]);
        minor = num(s, "os.minor", v[1]);
        build = num(s, "os.build", v[2]);
        platformId = num(s, "os.platformId", 2);
        csdVersion = s.getProperty("os.csdVersion", csd);
        servicePackMajor = num(s, "os.servicePackMajor", sp);
        servicePackMinor = num(s, "os.servicePackMinor", 0);
        suiteMask = num(s, "os.suiteMask", 0x100);
        productType = num(s, "os.productType", server ? VER_NT_SERVER : VER_NT_WORKSTATION);
        String arch = System.getProperty("os.arch", "amd64").toLowerCase(Locale.ROOT);
        int defArch = arch.contains("aarch64") || arch.contains("arm64") ? PROCESSOR_ARCHITECTURE_ARM64
                : arch.contains("64") ? PROCESSOR_ARCHITECTURE_AMD64 : PROCESSOR_ARCHITECTURE_INTEL;
        processorArchitecture = (int) num(s, "os.processorArchitecture", defArch);
        // Unless the state sets os.wow64, this is false whatever the JVM's bitness, unlike
        // Windows, where a 32-bit process on 64-bit Windows runs under WOW64.
        wow64 = Boolean.parseBoolean(s.getProperty("os.wow64", "false"));
        serverR2 = Boolean.parseBoolean(s.getProperty("os.serverR2", Boolean.toString(n.contains("2003 r2"))));
    }

    private static long num(WindowsHost.State s, String key, long def) {
        String v = s.getProperty(key);
        return v == null ? def : Long.decode(v.trim());
    }

    public static OsInfo get() {
        return WindowsHost.read(OsInfo::new);
    }
}
