/*
 * Restarts the host by passing its reboot command and event log description to RestartHelper;
 * RestartMachineAction fills both fields through the setters before running it.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.RestartHelper;

/**
 * 
 * 
 * Restart machine
 * 
 * Restart the host using a command line accordingly to the host Operating System, run from a remote process.
 *
 */
public class RestartMachineRemoteAction extends Action {
    /**
     * The defaults are a null description and an empty command, used as they are when the setters
     * are not called.
     */
    String eventLogDescription = null;
    String rebootCommand = "";
    private static final long serialVersionUID = -8788585661909613714L;

    @Override
    public Result execute() {
        _log.info("shutting down the machine from a remote process");
        RestartHelper.restartMachine(this.rebootCommand, this.eventLogDescription);
        // Execution reaches this line only if restartMachine returns, and that case is always
        // reported as a failed result.
        return new BooleanResult(false, "Restart did not succeeded :-(");
    }

    public String getEventLogDescription() {
        return this.eventLogDescription;
    }

    public void setEventLogDescription(String eventLogDescription) {
        this.eventLogDescription = eventLogDescription;
    }

    public String getRebootCommand() {
        return this.rebootCommand;
    }

    public void setRebootCommand(String rebootCommand) {
        this.rebootCommand = rebootCommand;
    }

  
}
