/*
 * Collects the kernel name, release and hardware platform from uname, decides whether the system
 * is 32- or 64-bit, and exposes all four as output fields. execute rejects Windows; invokeUnname
 * then fills the name, release and platform fields in that order, decideBitness reads them to set
 * the bitness flag, and createResult formats a summary. Every probe goes through runCommand, which
 * returns the first stdout line or null. Because decideBitness reads fields that invokeUnname
 * sets, the two must run in that order.
 */
package com.beldevex.platform.shared.executables.actions.os;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
UNAME - quick reference:
-m When `-p' is unknown, this is the instruction set architecture
-r name the release (revision) of the operating system you are running
-p usually i386 but could be Unknown on some systems (ex: Solaris 10)
-s The OS that kernel is implementing. Some of them:
    AIX, BSD/OS, Darwin, FreeBSD, HP-UX, IRIX, Linux, SunOS, True64, Ultrix
 */

@ActionDescriptor(name = "Get Unix/Linux OS Details",
        description = "This action retrieves various parameters of underlying Unix/Linux and alike OS." +
                "This action relies on \"uname\" system utility.",
        category = "OS.Linux/Unix")
public class DetermineNonWindowsPlatformType extends Action {


    private static final long serialVersionUID = -5037200408239824318L;

    /**
     * Reset to true at the start of each decision, so any system not recognised as 64-bit reports
     * 32-bit.
     */
    @ParameterDescriptor(name = "Is 32bit", description = "Returns true if underlying platform is 32bit, false if it's 64bit",
            out = true, in = false)
    boolean is32bit = true;

    @ParameterDescriptor(name = "OS Name", description = "Underlying OS name as reported by uname -s",
            out = true, in = false)
    String osName;

    @ParameterDescriptor(name = "Os Version", description = "Underlying OS release (version) as reported by uname -r",
            out = true, in = false)
    String osRelease;

    @ParameterDescriptor(name = "Os Platform", description = "Underlying OS platform as reported by uname -m",
            out = true, in = false)
    String osPlatform;


    /**
     * Each string goes to exec(String), which splits it on whitespace into the program and its
     * flag.
     */
    private static final String UNAME_NAME = "uname -s";
    private static final String UNAME_RELEASE = "uname -r";
    private static final String UNAME_PALTFORM_1 = "uname -p";
    private static final String UNAME_PALTFORM_2 = "uname -m";

    @Override
    public Result execute() {
        if (OSUtils.getLocalOSType().equals(OSType.WINDOWS))
            return new BooleanResult(false, "Underlying OS is not POSIX compatible.");

        // A failure here ends the action before bitness is decided; fields that were already
        // probed keep their new values.
        if (!invokeUnname()) {
            return new BooleanResult(false, "Can not invoke uname system utility");
        }

        decideBitness();

        return createResult();
    }

    private Result createResult() {
        // Example: name 'Linux', release '5.4.0', 64-bit and platform 'x86_64' give 'OS : Linux
        // 5.4.0  64bit, platform : x86_64, '.
        String s = String.format("OS : %s %s  %s, platform : %s, ", getOsName(), getOsRelease(), is32bit ? "32bit" : "64bit", getOsPlatform());
        _log.info("Result : " + s);
        return new BooleanResult(true, s);
    }


    /**
     * Chooses a probe by OS name, tested in order: a name containing 'hp' runs getconf
     * KERNEL_BITS, 'sun' or 'solaris' runs isainfo -b, and 'aix' runs getconf HARDWARE_BITMODE.
     * Only other names fall back to the platform string. The first two probes need exactly '64'
     * after trimming, while the aix probe accepts any output that contains 64. If a name-specific
     * probe fails, the result stays 32-bit with no fallback.
     */
    private void decideBitness() {
        is32bit = true;

        // HP IA, need to run commands ...
        if (getOsName().toLowerCase().contains("hp")) {
            String res = runCommand("getconf KERNEL_BITS");
            if (!bad(res) && "64".equals(res.trim())) {
                is32bit = false;
            }
        } else if (getOsName().toLowerCase().contains("sun") || getOsName().toLowerCase().contains("solaris")) {
            String res = runCommand("isainfo -b");
            if (!bad(res) && "64".equals(res.trim())) {
                is32bit = false;
            }
        } else if (getOsName().toLowerCase().contains("aix")) {
            String res = runCommand("getconf HARDWARE_BITMODE");
            if (!bad(res) && res.contains("64")) {
                is32bit = false;
            }
        // look at the reported platform
        } else if (!bad(getOsPlatform()) &&
                    (getOsPlatform().toLowerCase().contains("x64") ||
                    getOsPlatform().toLowerCase().contains("ppc64") || getOsPlatform().toLowerCase().contains("ia64")
                    || getOsPlatform().toLowerCase().contains("x86_64") || getOsPlatform().toLowerCase().contains("amd64")
                    || getOsPlatform().toLowerCase().contains("aarch64"))) {
            is32bit = false;
        }

    }

    /**
     * Returns false at the first name or release probe that fails, which can leave earlier fields
     * already set.
     */
    private boolean invokeUnname() {
        String result = runCommand(UNAME_NAME);
        if (bad(result)) {
            return false;
        }
        setOsName(result.trim());

        result = runCommand(UNAME_RELEASE);
        if (bad(result)) {
            return false;
        }
        setOsRelease(result.trim());

        // uname -p is tried first; empty output, no output or 'unknown' falls back to uname -m.
        result = runCommand(UNAME_PALTFORM_1);
        // uname -p may or may not be supported on some systems...
        if (bad(result) || "unknown".equalsIgnoreCase(result.trim())) {
            result = runCommand(UNAME_PALTFORM_2);
            // Only null is rejected on the fallback, so an empty uname -m line is accepted and
            // stored as an empty platform.
            if (result == null) {
                return false;
            }
        }

        setOsPlatform(result.trim());

        return true;
    }

    private boolean bad(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Runs one command, waits for it, and returns only its first stdout line, or null when there
     * is no output. A positive exit code returns null without reading any output; zero or a
     * negative code goes on to read it.
     */
    private String runCommand(String c) {
        try {
            Process process = Runtime.getRuntime().exec(c);
            int returnCode = process.waitFor();
            if (_log.isDebugEnabled()) {
                _log.debug("Executed " + c + ", return code [" + returnCode + "]");
            }
            if (returnCode > 0) {
                return null;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s = bufferedReader.readLine();
            bufferedReader.close();
            if (_log.isDebugEnabled()) {
                _log.debug("Output of " + c + ", is [" + s + "]");
            }
            return s;
        } catch (Exception e) {
            String s = "Could not execute " + c + " : " + e.getMessage();
            _log.error(s);
            // Besides returning null, this records a false result with the exception through
            // setResult; execute still returns its own result.
            setResult(new BooleanResult(false, s,e));
            return null;

        }
    }

    public boolean isIs32bit() {
        return is32bit;
    }

    public void setIs32bit(boolean is32bit) {
        this.is32bit = is32bit;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsRelease() {
        return osRelease;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(String osPlatform) {
        this.osPlatform = osPlatform;
    }
}
