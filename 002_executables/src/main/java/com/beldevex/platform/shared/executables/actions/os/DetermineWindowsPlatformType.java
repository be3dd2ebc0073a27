/*
 * Reports details of the running Windows system through WindowsOsUtils: whether it is 32-bit, the
 * service pack text and number, and flags for several Windows releases. execute rejects
 * non-Windows hosts and reads bitness. It then clears the release flags and service pack number,
 * refills them from WindowsOsUtils, and returns a summary with the version, service pack and
 * bitness. An OsUtilsException while reading bitness ends the run early with a true result
 * carrying its message; any other exception gives a false result.
 */
package com.beldevex.platform.shared.executables.actions.os;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.windows.WindowsOsUtils;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

@ActionDescriptor(name = "Get Microsoft Windows OS Details",
        description = "This action retrieves various parameters of underlying Microsoft Windows OS",
        category = "OS.Windows")
public class DetermineWindowsPlatformType extends Action {

    private static final long serialVersionUID = -7183567095427234175L;

    /**
     * Set only from isOS32Bit; if that call throws, the field keeps its previous value.
     */
    @ParameterDescriptor(name = "Is 32bit", description = "Returns true if underlying platform is 32bit, false if it's 64bit",
            out = true, in = false)
    boolean is32bit;

    /**
     * Filled by updateOutputs and also inserted into the summary text.
     */
    @ParameterDescriptor(name = "Service Pack", description = "Returns the service pack information",
            out = true, in = false)
    String servicePackString = "";

    @ParameterDescriptor(name = "Is Windows XP", description = "Returns true if underlying OS is Microsoft Windows XP",
            out = true, in = false)
    boolean isWinXP;

    @ParameterDescriptor(name = "Is Windows 2000", description = "Returns true if underlying OS is Microsoft Windows 2000",
            out = true, in = false)
    boolean isWin2k;

    @ParameterDescriptor(name = "Is Windows 2003", description = "Returns true if underlying OS is Microsoft Windows 2003",
            out = true, in = false)
    boolean isWin2k3;

    @ParameterDescriptor(name = "Is Windows 2008", description = "Returns true if underlying OS is Microsoft Windows 2008",
            out = true, in = false)
    boolean isWin2k8;

    @ParameterDescriptor(name = "Is Windows Vista", description = "Returns true if underlying OS is Microsoft Windows Vista",
            out = true, in = false)
    boolean isWinVista;

    @ParameterDescriptor(name = "Is Windows 7", description = "Returns true if underlying OS is Microsoft Windows Vista",
            out = true, in = false)
    boolean isWin7;

    /**
     * -1 is the value that falsify writes before the real number is read.
     */
    @ParameterDescriptor(name = "Service Pack Number", description = "Returns number of service pack if present, -1 if not present",
            out = true, in = false)
    int servicePackNumber;

    @Override
    public Result execute() {

        if (!OSUtils.getLocalOSType().equals(OSType.WINDOWS)) {
            return new BooleanResult(false, "Underlying operating system is not Microsoft Windows");
        }
        // ok, no doubt that it's windows
        try {
            // The architecture lookup only feeds a debug line, and any exception from it is
            // ignored so that it cannot stop the action.
            try {
                //just to see the architecture
                _log.debug("Architecture type : " + WindowsOsUtils.getNativeProcessorArchitecture());
            } catch (Exception e) {
            }

            try {
                this.is32bit = WindowsOsUtils.isOS32Bit();
            } catch (WindowsOsUtils.OsUtilsException e) {
                _log.info(e.getMessage(), e);
                // Returns true, not false, when bitness cannot be determined; the release flags
                // and service pack outputs are left untouched.
                return new BooleanResult(true, e.getMessage());
            }
            // Clearing first means that if a WindowsOsUtils call in updateOutputs throws, the
            // flags not yet read are false and the number is -1 instead of values from an earlier
            // run.
            falsify();
            updateOutputs();
            // Example: if getOsVersion returns 'Windows 7', the service pack text is 'Service Pack
            // 1' and the system is 32-bit, the summary is 'Windows version:<br>Windows 7 Service
            // Pack 1 32bit'.
            String s = String.format("Windows version:<br>%s %s %s",
                    WindowsOsUtils.getOsVersion(), servicePackString,  is32bit ? "32bit" : "64bit");
            _log.debug(s);
            return new BooleanResult(true, s);
        } catch (Exception e) {
            String message = "Unexpected error occurred : " + e.getMessage();
            _log.error(message, e);
            return new BooleanResult(false, message);
        }
    }

    /**
     * The Server 2003 and 2008 flags each cover the base release and its R2 variant by OR-ing two
     * checks.
     */
    private void updateOutputs() {
        this.servicePackString = WindowsOsUtils.getServicePackInfo();
        this.isWinXP = WindowsOsUtils.isWinXP();
        this.isWin2k = WindowsOsUtils.isWin2k();
        this.isWin2k3 = WindowsOsUtils.isServer2003() || WindowsOsUtils.isServer2003R2();
        this.isWin2k8 = WindowsOsUtils.isServer2008() || WindowsOsUtils.isServer2008R2();
        this.isWinVista = WindowsOsUtils.isVista();
        this.isWin7 = WindowsOsUtils.isWin7();
        this.servicePackNumber = WindowsOsUtils.getServicePackNum();
    }

    /**
     * Resets every release flag to false and the service pack number to -1; the service pack
     * string and bitness are not reset here.
     */
    private void falsify() {
        this.isWinXP = false;
        this.isWin2k = false;
        this.isWin2k3 = false;
        this.isWin2k8 = false;
        this.isWinVista = false;
        this.isWin7 = false;
        servicePackNumber = -1;
    }


}
