/*
 * Runs a Windows Installer package through msiexec in install or uninstall mode and reports the
 * outcome as a BooleanResult. execute checks, in this order, the OS, that neither the installer
 * path nor the log path holds a masked value, and that the installer file exists. It then builds
 * one msiexec command string, adds the optional log switch and any key/value properties, runs it
 * and waits for it to end. The exit code is copied to the exitCode output; any value above zero
 * becomes a failure explained by UtilsPack.explainMSIErrorCode, and otherwise createResult words
 * the success according to the mode.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;

@ActionDescriptor(name = "Run MSI Installer",
        description = "This step runs the specified MSI installer with the specified property keys and property values. " +
                "The MSI installer can be run in two execution modes Install or Uninstall. " +
                "Supported OS: Windows.",
        category = {"OS.Windows", "Installation"})
public class RunMSIInstall extends Action {

    private static final long serialVersionUID = 6653833490233525225L;

    // Selects the msiexec switch: INSTALL gives /i, and UNINSTALL gives /x.
    public enum Mode {
        INSTALL, UNINSTALL
    }
    @ParameterDescriptor(description = "The path to the MSI Installer file",
            out = false, nullable = false)
    private String installerPath;

    @ParameterDescriptor(description = "The MSI Installer execution mode, Install or Uninstall.", defaultValueAsString = "INSTALL", out = false)
    private Mode MSIExecutionMode = Mode.INSTALL;

    // A null or blank value leaves the log switch out entirely, even when logFilePath is set.
    @ParameterDescriptor(description = "Log details level. Possible options are /L[i][w][e][a][r][u][c][m][p][v][+][!][*]. Leave this input blank if no need for Log file.", defaultValueAsString = "/L*", out = false)
    private String logFileDetailsLevel = "/L*";

    // When null, no log switch is added, whatever the details level is.
    @ParameterDescriptor(description = "The path to the log file to be created by the installer. Will be created only if the Log File Details Level input is set.", out = false)
    private String logFilePath;

    // Paired by index with listValues. Both must be null or empty, or both must be non-empty with
    // the same length; otherwise execute fails before anything runs.
    @ParameterDescriptor(description = "The list of property keys. This input may be empty if no properties are needed.",
            out = false)
    private String[] listKeys;

    @ParameterDescriptor(description = "The list of property values. This input may be empty if no properties are needed.",
            out = false)
    private String[] listValues;
    
    // Holds the raw msiexec exit code. It is set only after the process ends, so it stays 0 when
    // execute stops at an earlier check or throws before waiting.
    @ParameterDescriptor(name="Exit Code", description = "the installation exit code", out = true, in = false)
    int exitCode = 0;
    
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows"};

    @Override
    public Result execute() {

        if (!UtilsPack.filterOS(oses)) {
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        // This check comes before any file access, so the command built below, which is also
        // written to the debug log, is never built from a masked installer path.
        if (hasMaskedValue("installerPath")) {
            String msg = "Installer Path should not contain password.";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        if (hasMaskedValue("logFilePath")) {
            String msg = "Log File Path should not contain password.";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        try {

            //Check that the setup file exists and it is a file.
            File setupfile = new File(getInstallerPath());
            if (!setupfile.exists() || !setupfile.isFile()) {
                String msg = UtilsPack.join(new String[]{"The setup file ", getInstallerPath(), " is missing or is not a file."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            //Build the msiexec command line
            StringBuilder sb = new StringBuilder();

            String clean_path_inst = UtilsPack.replaceFwdSlash2BckSlash(getInstallerPath());

            sb.append("msiexec");
            // Example: installerPath "app.msi" in INSTALL mode yields msiexec /i "app.msi" /qn
            // /norestart; with the default "/L*" and logFilePath "out.log", the text /L* "out.log"
            // follows.
            sb.append((MSIExecutionMode == Mode.INSTALL) ? " /i " : " /x ").append('"').append(clean_path_inst).append('"'). //Installer to run!
                    append(" /qn ").append(" /norestart ");

            //Set the appropriate log and path
            if (getLogFilePath() != null && getLogFileDetailsLevel() != null
                    && !getLogFileDetailsLevel().trim().isEmpty()) {
                // The log switch and path are added only when both a log path and a details
                // level are given, so msiexec always gets a complete log option.
                String clean_path_log = UtilsPack.replaceFwdSlash2BckSlash(logFilePath);
                sb.append(' ').append(getLogFileDetailsLevel()).append(' ').
                        append('"').append(clean_path_log).append('"').append(' ');
            }

            //Now check the list i/p for keys and values
            boolean isKeysEmpty = (getListKeys() == null) || (getListKeys().length == 0);
            // A null array and a zero-length array count as the same empty case.
            boolean isValuesEmpty = (getListValues() == null) || (getListValues().length == 0);

            //Keys empty but values are not empty then return false
            if (isKeysEmpty && !isValuesEmpty) {
                String msg = "Keys list is empty while values list is not empty";
                _log.error("Keys list is empty while values list is not empty");
                return new BooleanResult(false, "Keys list is empty while values list is not empty");
            }
            //values empty but keys are not empty then return false
            if (!isKeysEmpty && isValuesEmpty) {
                String msg = "Keys list is not empty while values list is empty";
                _log.error("Keys list is not empty while values list is empty");
                return new BooleanResult(false, "Keys list is not empty while values list is empty");
            }

            //At this point, either both keys and values are null/empty or both are not empty.
            if (!isKeysEmpty) {
                //Now sizes of keys and values should be the same
                if (getListKeys().length != getListValues().length) {
                    String msg = "The number of keys does not equal the number of values for them";
                    _log.error("The number of keys does not equal the number of values for them");
                    return new BooleanResult(false, "The number of keys does not equal the number of values for them");
                }
                // Each key is joined with the value at the same index, and a double quote is
                // passed as the third argument to joinKeyValue.
                sb.append(UtilsPack.joinKeyValue(getListKeys(), getListValues(), "\""));
            }

            _log.debug("Executing " + sb.toString());
            // The whole command is handed to exec as one string, and waitFor blocks with no
            // timeout until msiexec exits.
            Process msiproc = Runtime.getRuntime().exec(sb.toString());
            int exitValue = msiproc.waitFor();
            exitCode = exitValue;
            // Only positive codes fail. Zero, and any negative code, fall through to the success
            // result.
            if(exitValue > 0) {
                String msg = UtilsPack.join(new String[]{"Installation failed. Error:",String.valueOf(exitValue),
                        " : ", UtilsPack.explainMSIErrorCode(exitValue)});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
        } catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        return createResult();

    }

    // The message names installerPath and switches to uninstall wording when the mode is
    // UNINSTALL.
    private Result createResult() {
        String msg = "Finished successfully: Installation at [" + installerPath + "] was rendered a success.";
        if (MSIExecutionMode == Mode.UNINSTALL) {
            msg = "Finished successfully: Un-installation at [" + installerPath + "]  was rendered a success.";
        }
        return new BooleanResult(true, msg);

    }

    public String getInstallerPath() {
        return installerPath;
    }

    public void setInstallerPath(String installerPath) {
        this.installerPath = installerPath;
    }

    public String[] getListValues() {
        return listValues;
    }

    public void setListValues(String[] listValues) {
        this.listValues = listValues;
    }

    public String[] getListKeys() {
        return listKeys;
    }

    public void setListKeys(String[] listKeys) {
        this.listKeys = listKeys;
    }

    public Mode getMSIExecutionMode() {
        return MSIExecutionMode;
    }

    public void setMSIExecutionMode(Mode MSIExecutionMode) {
        this.MSIExecutionMode = MSIExecutionMode;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getLogFileDetailsLevel() {
        return logFileDetailsLevel;
    }

    // Setting this to null or whitespace turns logging off for the next execute.
    public void setLogFileDetailsLevel(String logFileDetailsLevel) {
        this.logFileDetailsLevel = logFileDetailsLevel;
    }
}
