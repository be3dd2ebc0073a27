/*
 * Reports facts about the running Windows system through native calls made with jniwrapper: the
 * Windows version and service pack, the native processor architecture, system metrics, and whether
 * the current process runs under WOW64. Version detection happens once, in init, which reads a
 * VersionInfoEx and sets static flags and strings. Every public version getter calls init first,
 * so the getters can be called in any order. getDesiredRegistryAccessMode turns the WOW64 check
 * into a registry access mode, computed once and cached, which RegKeyFinder uses for every
 * registry step.
 */
package com.beldevex.platform.shared.util.windows;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.LastError;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.system.SystemInfo;
import com.jniwrapper.win32.ui.User32;
import com.beldevex.platform.shared.util.windows.structs.VersionInfoEx;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsOsUtils {

    protected static transient Logger _log = LoggerFactory.getLogger(WindowsOsUtils.class);

    //OSVERSIONINFO

    public static final int VER_PLATFORM_WIN32s = 0;
    /**
     * Platform ids compared with VersionInfoEx.getPlatformId; only the NT value leads to detection
     * in init.
     */
    public static final int VER_PLATFORM_WIN32_WINDOWS = 1;
    public static final int VER_PLATFORM_WIN32_NT = 2;

    /**
     * Product types. init tests only for the workstation value and treats any other value as a
     * server.
     */
    public static final int VER_NT_WORKSTATION = 1;
    public static final int VER_NT_DOMAIN_CONTROLLER = 2;
    public static final int VER_NT_SERVER = 3;

    public static final int PRODUCT_ULTIMATE = 1;
    public static final int PRODUCT_HOME_BASIC = 2;
    public static final int PRODUCT_HOME_PREMIUM = 3;
    public static final int PRODUCT_ENTERPRISE = 4;
    public static final int PRODUCT_HOME_BASIC_N = 5;
    public static final int PRODUCT_BUSINESS = 6;
    public static final int PRODUCT_STANDARD_SERVER = 7;
    public static final int PRODUCT_DATACENTER_SERVER = 8;
    public static final int PRODUCT_SMALLBUSINESS_SERVER = 9;
    public static final int PRODUCT_ENTERPRISE_SERVER = 10;
    public static final int PRODUCT_STARTER = 11;
    public static final int PRODUCT_DATACENTER_SERVER_CORE = 12;
    public static final int PRODUCT_STANDARD_SERVER_CORE = 13;
    public static final int PRODUCT_ENTERPRISE_SERVER_CORE = 14;
    public static final int PRODUCT_ENTERPRISE_SERVER_IA64 = 15;
    public static final int PRODUCT_BUSINESS_N = 16;
    public static final int PRODUCT_WEB_SERVER = 17;
    public static final int PRODUCT_CLUSTER_SERVER = 18;
    public static final int PRODUCT_HOME_SERVER = 19;
    public static final int PRODUCT_STORAGE_EXPRESS_SERVER = 20;
    public static final int PRODUCT_STORAGE_STANDARD_SERVER = 21;
    public static final int PRODUCT_STORAGE_WORKGROUP_SERVER = 22;
    public static final int PRODUCT_STORAGE_ENTERPRISE_SERVER = 23;
    public static final int PRODUCT_SERVER_FOR_SMALLBUSINESS = 24;
    public static final int PRODUCT_SMALLBUSINESS_SERVER_PREMIUM = 25;

    public static final int VER_SERVER_NT = 0x80000000;
    public static final int VER_WORKSTATION_NT = 0x40000000;
    public static final int VER_SUITE_SMALLBUSINESS = 0x00000001;
    public static final int VER_SUITE_ENTERPRISE = 0x00000002;
    public static final int VER_SUITE_BACKOFFICE = 0x00000004;
    public static final int VER_SUITE_COMMUNICATIONS = 0x00000008;
    public static final int VER_SUITE_TERMINAL = 0x00000010;
    public static final int VER_SUITE_SMALLBUSINESS_RESTRICTED = 0x00000020;
    public static final int VER_SUITE_EMBEDDEDNT = 0x00000040;
    public static final int VER_SUITE_DATACENTER = 0x00000080;
    public static final int VER_SUITE_SINGLEUSERTS = 0x00000100;
    public static final int VER_SUITE_PERSONAL = 0x00000200;
    public static final int VER_SUITE_BLADE = 0x00000400;
    public static final int VER_SUITE_EMBEDDED_RESTRICTED = 0x00000800;
    public static final int VER_SUITE_SECURITY_APPLIANCE = 0x00001000;
    /**
     * Compared in init for equality with the whole suite mask.
     */
    public static final int VER_SUITE_STORAGE_SERVER = 0x00002000;
    public static final int VER_SUITE_COMPUTE_SERVER = 0x00004000;

    /**
     * Metric index passed to getSystemMetrics; a nonzero answer marks Server 2003 R2 in init.
     */
    private static final int SM_SERVERR2 = 89;

    /**
     * Set at the end of the first init, even when the system is not classified, so detection never
     * repeats.
     */
    private static boolean initialized = false;

    private static boolean vista = false;
    private static boolean server2008 = false;
    private static boolean win7 = false;
    private static boolean server2008R2 = false;
    private static String servicePackInfo;

    private static boolean server2003R2 = false;
    private static boolean server2003 = false;

    private static boolean winXP = false;

    private static boolean win2k = false;

    /**
     * Stays null when init gives the system no name, for example for an NT system with major
     * version 6 and minor version 3.
     */
    private static String osVersion;

    /**
     * Stays -1 unless the platform is NT with a major version above 4.
     */
    private static int servicePackNum = -1; //Used to hold the Service Pack Number

    /**
     * Looks up GetNativeSystemInfo and falls back to a name with an A suffix; it returns -1 only
     * when that second lookup throws. The call fills a SystemInfo, and a nonzero code from invoke
     * becomes an IllegalStateException that carries the Windows error text.
     */
    public static long getNativeProcessorArchitecture() {
        String funcName = "GetNativeSystemInfo";
        Function function = null;
        try {
            function = Kernel32.getInstance().getFunction(funcName);
        } catch (Throwable e) {
        }
        if (function == null) {
            try {
                function = Kernel32.getInstance().getFunction("GetNativeSystemInfoA");
            } catch (Throwable e) {
                // Function not available on this OS; not treated as an error
                return -1;
            }

        }

        SystemInfo si = new SystemInfo();
        long lastErrorCode = function.invoke(null, new Parameter[]{new Pointer(si)});

        if (lastErrorCode != 0) {
            String message = LastError.getMessage(lastErrorCode);
            throw new IllegalStateException(message);
        }
        return si.getProcessorArchitecture();
    }

    /**
     * Tries GetSystemMetrics and falls back to a name with an A suffix when the lookup throws; the
     * native int result is returned unchanged.
     */
    public static int getSystemMetrics(int param) {
        Function f = null;
        try {
            f = User32.getInstance().getFunction("GetSystemMetrics");
        } catch (Exception e) {
            // Fall back to the ANSI entry point
            f = User32.getInstance().getFunction("GetSystemMetricsA");
        }

        Int res = new Int();
        f.invoke(res, new Int(param));
        return (int) res.getValue();
    }

    /**
     * Classifies by major and minor version, then by product type. 6.0 is Vista or Server 2008,
     * 6.1 is Windows 7 or Server 2008 R2, 6.2 is Windows 8 or Server 2012 (name only, no flag),
     * 5.2 is one of the 2003-family names, 5.1 is XP and 5.0 is 2000. For example, major 6, minor
     * 1 and a workstation product type set win7 and "Windows 7", while any other product type sets
     * server2008R2.
     */
    private static void init() {
        if (initialized) {
            return;
        }

        VersionInfoEx osvi = new VersionInfoEx();

        // A system that is not NT, or that has a major version of 4 or lower, leaves all flags
        // false, osVersion null and servicePackNum -1.
        if ((VER_PLATFORM_WIN32_NT == osvi.getPlatformId()) && (osvi.getMajorVersion() > 4)) {
            if (osvi.getMajorVersion() == 6) {
                if (osvi.getMinorVersion() == 0) {
                    if (osvi.getProductType() == VER_NT_WORKSTATION) {
                        vista = true;
                        osVersion = "Windows Vista";
                    } else {
                        server2008 = true;
                        osVersion = "Windows Server 2008";
                    }
                }

                if (osvi.getMinorVersion() == 1) {
                    if (osvi.getProductType() == VER_NT_WORKSTATION)
                    {
                        win7 = true;
                        osVersion = "Windows 7";
                    } else  // Windows Server 2008 R2
                    {
                        server2008R2 = true;
                        osVersion = "Windows Server 2008 R2";
                    }
                }

                if (osvi.getMinorVersion() == 2) {
                    if (osvi.getProductType() == VER_NT_WORKSTATION)
                    {
                        osVersion = "Windows 8";
                    } else  // Windows Server 2012
                    {
                        osVersion = "Windows Server 2012";
                    }
                }

            } // if (osvi.getMajorVersion()

            SystemInfo si = new SystemInfo();

            // The 5.2 checks run in order, so the system-metrics R2 test takes precedence over the
            // suite-mask and architecture tests. The suite mask must equal the compared value
            // exactly, not just contain its bit.
            if (osvi.getMajorVersion() == 5 && osvi.getMinorVersion() == 2) {
                if (getSystemMetrics(SM_SERVERR2) != 0) {
                    server2003R2 = true;
                    osVersion = "Windows Server 2003 R2";
                } else if (osvi.getSuiteMask() == VER_SUITE_STORAGE_SERVER) {
                    server2003 = true;
                    osVersion = "Windows Storage Server 2003";
                } else if (osvi.getSuiteMask() == 0x00008000) {
                    osVersion = "Windows Home Server";
                } else if (
                    osvi.getProductType() == VER_NT_WORKSTATION &&
                        si.getProcessorArchitecture() == 9) {
                    // A 5.2 workstation with that processor architecture is counted as XP, so
                    // isWinXP is true for it as well.
                    winXP = true;
                    osVersion = "Windows XP Pro x64";
                } else {
                    // Any other 5.2 system is taken as Server 2003.
                    server2003 = true;
                    osVersion = "Windows Server 2003";
                }
            }

            if (osvi.getMajorVersion() == 5 && osvi.getMinorVersion() == 1) {
                winXP = true;
                osVersion = "Windows XP";
            }

            if (osvi.getMajorVersion() == 5 && osvi.getMinorVersion() == 0) {
                win2k = true;
                osVersion = "Windows 2000";
            }

            // The service pack values are stored for every NT system above version 4, including
            // versions that got no name.
            servicePackNum = (int) osvi.getServicePackMajor();
            servicePackInfo = osvi.getVersion();

        }

        initialized = true;
    }

    /**
     * Each getter calls init first, so the flag reflects detection whichever getter runs first.
     */
    public static boolean isVista() {
        init();
        return vista;
    }

    public static boolean isServer2008() {
        init();
        return server2008;
    }

    public static boolean isWin7() {
        init();
        return win7;

    }

    public static boolean isServer2008R2() {
        init();
        return server2008R2;

    }

    public static String getServicePackInfo() {
        init();
        return servicePackInfo;
    }

    public static boolean isServer2003R2() {
        init();
        return server2003R2;
    }

    /**
     * True for both Windows Storage Server 2003 and plain Server 2003, but not for Server 2003 R2.
     */
    public static boolean isServer2003() {
        init();
        return server2003;
    }

    /**
     * True for 5.1 and also for a 5.2 workstation with the architecture value tested in init.
     */
    public static boolean isWinXP() {
        init();
        return winXP;
    }

    public static boolean isWin2k() {
        init();
        return win2k;
    }

    /**
     * Runs detection first, so it returns null only when the platform is not classified.
     */
    public static String getOsVersion() {
        init();
        return osVersion;
    }

    /**
     * Runs detection first, so it returns -1 only when detection fills no service pack number.
     */
    public static int getServicePackNum() {
        init();
        return servicePackNum;
    }

    /**
     * Package-visible cache for the access mode. Null means it has not been computed yet, and it
     * is written only inside the synchronized getter.
     */
    @GuardedBy("WindowsOsUtils.class")
    static RegistryKey.RegistryAccessMode regAccessMode = null;

    /**
     * Synchronized on the class, so concurrent first calls compute the mode once. DEFAULT is used
     * when isOS32Bit returns true or throws OsUtilsException, and WOW64 otherwise. Any other
     * exception leaves the cache null, so the next call tries again.
     */
    public static synchronized RegistryKey.RegistryAccessMode getDesiredRegistryAccessMode() {
        if (regAccessMode == null) {
            try {
                if (isOS32Bit()) {
                    regAccessMode = RegistryKey.RegistryAccessMode.DEFAULT;
                } else {
                    regAccessMode = RegistryKey.RegistryAccessMode.WOW64;
                }
            } catch (OsUtilsException e) {
                _log.warn("Could not determine os bitness.", e);
                regAccessMode = RegistryKey.RegistryAccessMode.DEFAULT;
            }
        }
        return regAccessMode;
    }

    /**
     * Tries IsWow64ProcessA, then IsWow64Process. When it finds neither, it returns true;
     * otherwise it asks Windows whether the current process runs under WOW64 and returns false
     * only when the answer is yes.
     */
    public static boolean isOS32Bit() throws OsUtilsException {
        Function fIsWow64Process = null;

        try {
            fIsWow64Process = Kernel32.getInstance().getFunction("IsWow64ProcessA");
        } catch (Throwable ignore) {

        }
        if (fIsWow64Process == null) {
            try {
                fIsWow64Process = Kernel32.getInstance().getFunction("IsWow64Process");
            } catch (Throwable ignore) {
            }

        }

        // Without an IsWow64Process function the OS is treated as 32 bit
        if (fIsWow64Process != null) {
            Bool res = new Bool(false);
            Bool callRes = new Bool(false);
            CurrentProcess currentProcess = new CurrentProcess();

            // res receives the WOW64 answer and callRes the BOOL result of the call; a nonzero
            // error code or a false call result raises OsUtilsException.
            long lastErrorCode = fIsWow64Process.invoke(callRes, new Parameter[]{currentProcess, new Pointer(res)});
            if (lastErrorCode != 0) {
                String message = LastError.getMessage(lastErrorCode);
                throw new OsUtilsException("Error invoking Windows API: " + message);
            }

            if (!callRes.getValue()) {
                throw new OsUtilsException("Error invoking Windows API.");
            }

            if (res.getValue()) {
                return false; //os is 64bit, does work on WOW64
            } else {
                return true; //os is 32Bit
            }
        }

        return true;
    }

    /**
     * Checked exception thrown by isOS32Bit when the WOW64 query fails;
     * getDesiredRegistryAccessMode catches it and falls back to DEFAULT.
     */
    public static class OsUtilsException extends Exception {
        public OsUtilsException() {
        }

        public OsUtilsException(String message) {
            super(message);
        }

        public OsUtilsException(String message, Throwable cause) {
            super(message, cause);
        }

        public OsUtilsException(Throwable cause) {
            super(cause);
        }
    }


}
