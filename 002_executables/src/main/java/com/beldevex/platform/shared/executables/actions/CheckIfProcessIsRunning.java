/*
 * Checks whether any running process matches a configured name or pattern, and succeeds when that
 * presence agrees with the expected state. execute validates the name, picks a Windows or Linux
 * helper from the detected OS, lists the system's processes, filters them by name and lets the
 * same helper build the final result. Validation failures and thrown exceptions both become a
 * false BooleanResult whose text starts with actionFriendlyName(). On non-Windows hosts execute
 * overwrites matchFullCommand with true, and the field keeps that value after the call.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.process.AbstractKillProcessHelper;
import com.beldevex.platform.shared.executables.actions.process.KillProcessLinuxHelper;
import com.beldevex.platform.shared.executables.actions.process.KillProcessWindowsHelper;
import com.beldevex.platform.shared.executables.actions.process.MyProcess;
import com.beldevex.platform.shared.util.UtilsPack;

import java.util.List;

@ActionDescriptor(name = "Check if Process is Running", description = "This step checks if a process is running. <br/> On Windows systems specify the process name according to the executable's file name. <br/> On Non-Windows systems specify the process name as it will appear in the file /proc/PID/status.", category = "Processes")
public class CheckIfProcessIsRunning extends Action {

    /**
     * isValid rejects an empty string here; a null value makes its equals call throw, which
     * execute's catch block turns into a false result.
     */
    @ParameterDescriptor(description = "The process name. Enter the exact process name or use regular expressions", nullable = false, out = false)
    private String processName;

    /**
     * Passed both to the helper's constructor and to createResultForCheckIfProcessIsRunning, so it
     * decides the outcome for a found and for a missing process.
     */
    @ParameterDescriptor(name = "Should Be Running", description = "Indicates whether to expect the process to be running or not. True for running, False for not running.", defaultValueAsString = "True", out = false)
    private boolean shouldBeRunnning = true;

    /**
     * Has effect only on Windows: on every other OS execute sets it to true before building the
     * helper.
     */
    @ParameterDescriptor(description = "Determines whether the process name will be matched against the process command line (relevant to Windows OS only). The Default is false. This field is referred as true in Linux", nullable = true, out = false, defaultValueAsString = "False")
    private boolean matchFullCommand = false;

    @ParameterDescriptor(description = "Determines whether the search is case-sensitive or not. The default is case-insensitive", nullable = true, out = false, defaultValueAsString = "False")
    private boolean caseSensitive = false;

    @ParameterDescriptor(description = "Indicates whether the expression that the user has entered is regular expression (java Regex). The default is false", nullable = true, out = false, defaultValueAsString = "False")
    private boolean isRegularExpression = false;

    /**
     * Filled by isValid and read back in execute to explain a validation failure.
     */
    private String errorDescription = "";

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private static final String[] oses = {"windows", "linux", "sunos", "solaris", "unix"};

    private static final long serialVersionUID = -4504746108729309898L;

    @Override
    public Result execute() {

        try {
            if (isValid()) {
                AbstractKillProcessHelper actionHelper;
                // Any OS that filterOS does not match as Windows takes the Linux helper, including
                // the Solaris and Unix entries.
                if (UtilsPack.filterOS(new String[]{"Windows"})) {
                    // Both helper branches get the same argument list, so the two platforms differ
                    // only in the helper class and in the forced command-line matching.
                    actionHelper = new KillProcessWindowsHelper(processName, matchFullCommand, null, caseSensitive, shouldBeRunnning, isRegularExpression, 60);
                } else {
                    // Assigns the field itself rather than a local, so getters called after
                    // execute report true here.
                    matchFullCommand = true;
                    actionHelper = new KillProcessLinuxHelper(processName, matchFullCommand, null, caseSensitive, shouldBeRunnning, isRegularExpression, 60);
                }
                // Listing, then name filtering, then result building must run in this order, since
                // each step consumes the previous step's list.
                List<MyProcess> allProcesses = actionHelper.getSystemProcesses();

                List<MyProcess> filteredByName = actionHelper.filterForProcessesByNameMatching(allProcesses);

                return actionHelper.createResultForCheckIfProcessIsRunning(filteredByName, shouldBeRunnning);
            }
            // Reached only when isValid returned false, so errorDescription already holds the
            // reason.
            _log.error("Validation of action " + actionFriendlyName() + " failed: " + getErrorDescription());
            return new BooleanResult(false, actionFriendlyName() + " action failed: " + getErrorDescription());
        } catch (Exception e) {
            // Exceptions without a message get a generic text pointing to the logs rather than
            // printing the word null in the result.
            if (e.getMessage() == null) {
                _log.error("Execution of action " + actionFriendlyName() + " failed.", e);
                return new BooleanResult(false, actionFriendlyName() + " action failed. View logs for more details.");
            } else {
                _log.error("Execution of action " + actionFriendlyName() + " failed: " + e.getMessage(), e);
                return new BooleanResult(false, actionFriendlyName() + " action failed: " + e.getMessage());
            }
        }
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public boolean isShouldBeRunnning() {
        return shouldBeRunnning;
    }

    public void setShouldBeRunnning(boolean shouldBeRunnning) {
        this.shouldBeRunnning = shouldBeRunnning;
    }

    public boolean isMatchFullCommand() {
        return matchFullCommand;
    }

    public void setMatchFullCommand(boolean matchFullCommand) {
        this.matchFullCommand = matchFullCommand;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isRegularExpression() {
        return isRegularExpression;
    }

    public void setRegularExpression(boolean regularExpression) {
        isRegularExpression = regularExpression;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Only the empty name is rejected here; regex syntax and other inputs are not checked before
     * the helper uses them.
     */
    protected boolean isValid() {
        if (processName.equals("")) {
            setErrorDescription("Bad input. Process Name is empty.");
            return false;
        }
        return true;
    }

    /**
     * Used as the prefix of every log line and failure text in execute; subclasses may override it
     * to rename the action in those messages.
     */
    protected String actionFriendlyName() {
        return "Check if process is running";
    }
}
