/*
 * Checks, before a restart, that the agent is able to restart the local machine.
 * runEnableRestartPrivilegesAction copies credentials and the reboot command from a
 * RestartMachineAction, initializes and runs this action through ActionExecutionState.Execute, and
 * returns its result. On Windows, execute enables the shutdown privilege on the current process
 * token. On other systems, when no reboot command is set, it only checks that a shutdown utility
 * file exists.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.process.CurrentProcess;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.ActionExecutionState;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;

public class EnableRestartPrivilegesAction extends Action {

    private String rebootCommand = "";

    /**
     * Any Throwable from pre-execution or execution is logged and not rethrown, so the caller
     * receives whatever getResult holds at that point.
     */
    public static Result runEnableRestartPrivilegesAction(RestartMachineAction sourceAction) {
        EnableRestartPrivilegesAction checkCredentialsAction = new EnableRestartPrivilegesAction();
        checkCredentialsAction.setCredentialsUsername(sourceAction.getCredentialsUsername());
        checkCredentialsAction.setCredentialsPassword(sourceAction.getCredentialsPassword());
        checkCredentialsAction.rebootCommand = sourceAction.getRebootCommand();
        checkCredentialsAction.initialize();
        try {
            checkCredentialsAction.localPreExecution();
            ActionExecutionState.Execute.exec(checkCredentialsAction);
        } catch (Throwable e) {
            _log.error("error execute action CheckCredentialsAction", e);
            
        }
        return checkCredentialsAction.getResult();
    }

    @Override
    public Result execute() {
        if (remoteProcessExecutionNeeded()) {
            _log.debug("no remote execution needed");
        } else {
            _log.debug("run action under " + getCredentialsUsername() + " credentials");
        }

        OSType osType = OSUtils.getLocalOSType();
        if (osType != OSType.WINDOWS) {
            // A non-blank custom reboot command skips the file check entirely; only the default
            // shutdown utility path is verified.
            if (rebootCommand == null || rebootCommand.trim().isEmpty()) {
                File file = null;
                if (osType == OSType.LINUX) {
                    file = new File("/sbin/shutdown");
                } else if (osType == OSType.SUNOS) {
                    file = new File("/usr/sbin/shutdown");
                } else {
                    _log.warn(String.format("Cannot resolve OS type [%s]", osType));
                    file = new File("/usr/sbin/shutdown");
                    if (!file.exists()) {
                        file = new File("/sbin/shutdown");
                    }
                    _log.warn(String.format("Assuming shutdown utility is [%s]", file));
                }
                if (!file.exists()) {
                    _log.warn("Can not access " + file);
                    return new BooleanResult(false, "Can not access " + file);
                }
            }
        } else {
            if (!setUpPriveleges()){
                return new BooleanResult(false, "Agent does not have enough permissions to restart this machine");
            }
        }
        return new BooleanResult(true,"Action run successfully - Restart action is prepared!");
    }

    /**
     * Opens the current process token and enables SeShutdownPrivilege on it; false at either step
     * makes execute report insufficient permissions.
     */
    private static boolean setUpPriveleges() {
        AccessToken currentToken = new AccessToken();
        if (!com.jniwrapper.win32.security.AccessToken.openProcessToken(new CurrentProcess(), 40, currentToken)) {
            _log.error("Getting Process Token failed");
            return false;
        }
        if (!currentToken.enablePrivelege("SeShutdownPrivilege")) {
            _log.error("Updating Process Token failed");
            return false;
        }
        
        return true;
    }
 
}
