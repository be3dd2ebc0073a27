/*
 * Restarts the local host in two phases. localPreExecution enables restart privileges through
 * EnableRestartPrivilegesAction and, if that succeeds, pauses the current flow and starts a
 * background RestartMachine thread; execute then just returns the result stored earlier. The
 * thread waits three seconds, stops the lifecycle manager, and then restarts either through a
 * separate RestartMachineRemoteAction or directly through RestartHelper, passing along the reboot
 * command and event log description held on this action.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.ActionExecutionState;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.flowcontrol.FlowManager;
import com.beldevex.platform.shared.lifecycle.LifecycleManager;
import com.beldevex.platform.shared.lifecycle.LifecycleManagerFactory;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;
import com.beldevex.platform.shared.util.RestartHelper;

/**
 * 
 * Restart machine
 * 
 * Restart the host using a command line accordingly to the host Operating System.
 *
 */
@ActionDescriptor(
    name = "Restart host",
    description = "This step will restart the local machine "
            + "that this step runs on. The step supports Linux, Unix and Windows systems.",
    category = "System")
public class RestartMachineAction extends Action {
    @ParameterDescriptor(description = "Only for Windows systems, this description will be entered in the Windows Event Log as "
            + "the description of the restart operation.", out = false)
    String eventLogDescription = null;
    @ParameterDescriptor(description = "Comand line to execute for reboot in POSIX systems. "
            + "Leave empty for autodetection.", out = false)
    String rebootCommand = "";
    private static final long serialVersionUID = -8788585661909613714L;
    
    /**
     * Runs before execute, and the result set here is the one execute later returns, so a
     * privilege failure is reported without any thread being started.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void localPreExecution() throws ParametersException {
        super.localPreExecution();
        Result result = EnableRestartPrivilegesAction.runEnableRestartPrivilegesAction(this);
        if (result.isResult()) {
            LifecycleManager lifecycleManager = LifecycleManagerFactory.getManager();
            RestartMachine rm = new RestartMachine(lifecycleManager);
            // The flow is paused before the thread starts, so the pause takes effect before any of
            // the thread's work begins.
            FlowManager.getMyFlowController().pause();
            rm.start();
            setResult(new BooleanResult(true, "Restart sequence finished."));
        } else {
            setResult(result);
        }
    }

    public Result execute() {
        return getResult();
    }
   
    public String getRebootCommand() {
        return this.rebootCommand;
    }
    public String getEventLogDescription() {
        return this.eventLogDescription;
    }
    
    /**
     * A non-static inner thread, so run can read the outer action's rebootCommand and
     * eventLogDescription and call its remote-restart helper.
     */
    public class RestartMachine extends Thread {
        
        LifecycleManager lifecycleManager;
        
        /**
         * A null manager is rejected here, at construction, rather than failing later inside run.
         */
        public RestartMachine(LifecycleManager lifecycleManager) {
            super();
            if (lifecycleManager==null){
                throw new NullPointerException();
            }
            this.lifecycleManager = lifecycleManager;
        }
        
        public void run() {
            // If the three-second sleep is interrupted, the thread logs and returns without
            // stopping the lifecycle manager or restarting.
            try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				_log.error("Exception caught", e);
				return;
			}
            this.lifecycleManager.stop();
            if (RestartMachineAction.this.remoteProcessExecutionNeeded()) {
                executeRemoteRestart();
                return;
            }
            RestartHelper.restartMachine(RestartMachineAction.this.rebootCommand,
                    RestartMachineAction.this.eventLogDescription);
        }
        
    }

    /**
     * Copies the reboot inputs and this action's credentials onto a fresh remote action,
     * initializes it, and runs its pre-execution and then its execution. Returning normally from
     * exec counts as failure: the IllegalStateException thrown next is caught by the same catch
     * and only logged, as is any error from the remote action.
     */
    private  void executeRemoteRestart() {
        RestartMachineRemoteAction restartAction = new RestartMachineRemoteAction();
        restartAction.setRebootCommand(this.rebootCommand);
        restartAction.setEventLogDescription(this.eventLogDescription);
        restartAction.setCredentialsPassword(this.getCredentialsPassword());
        restartAction.setCredentialsUsername(this.getCredentialsUsername());
        restartAction.initialize();
        try {
            restartAction.localPreExecution();
            ActionExecutionState.Execute.exec(restartAction);
            throw new IllegalStateException("Restart machine action probably did not succeeded");
        } catch (Throwable e) {
            _log.error("error execute action RestartMachineRemoteAction", e);
        }
    }
   
}
