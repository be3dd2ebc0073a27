/*
 * Action that kills one process by its PID. execute validates the PID, creates the Windows or
 * Linux helper with only a timeout, sets the PID, clears the user filter and full-command
 * matching, and copies failIfNotExist into the helper before asking it to kill. Validation errors
 * and any thrown exception or error become a failed BooleanResult.
 */
package com.beldevex.platform.shared.executables.actions.process;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

/**
 * this action attempts to terminate an
 * existing process according to process ID. 
 * If the action executed
 * and the process doesn't exist - the default behavior is that no error occurs
 * (an info that the process didn't exist will be added to the action
 * description). A user can define the action to fail if the process isn't
 * running.
 * 
 * 
 */
@ActionDescriptor(
 name = "Kill process by PID",
 description = "This action kills a process given it's PID. ",
 category = "Processes")
public class KillProcessByPID extends Action {

	static final long serialVersionUID = 1L;

	/**
	 * Kept as text; isValid only checks that it parses to a positive number.
	 */
	@ParameterDescriptor(order = 1, nullable = false, out = false, description = "The process ID")
	private String pid = null;

	@ParameterDescriptor(order = 2, nullable = true, defaultValueAsString = "False", out = false, description = "Determine whether the action should fail in case no such process is currently running. The default is false")
	private boolean failIfNotExist = false;
	
	@ParameterDescriptor(order = 3, in = true, out = false, nullable = true,
			defaultValueAsString="60", description = "The number of seconds to wait for the process to shutdown.")
	private long timeout = AbstractKillProcessHelper.DEFAULT_TO;

	/**
	 * Parsed PID written by isValid; stays -1 until the parse succeeds.
	 */
	private long longPid = -1;
	private String errorDescription = "";

	@Override
	public Result execute() {
		_log.info("Execution of action "+actionFriendlyName()+" started");
		try {
			if (isValid()) {
				// Only the PID argument carries meaning here; empty strings fill the other
				// constructor arguments.
				MyProcess mp = new MyProcess("", "", "", pid);
				AbstractKillProcessHelper actionHelper;
				if(UtilsPack.filterOS("Windows")){
					actionHelper = new KillProcessWindowsHelper(timeout);
				}
				else {
				  actionHelper = new KillProcessLinuxHelper(timeout);
				}
				// These setters stand in for what the full constructor would set, since the
				// timeout-only constructor leaves the search fields empty.
				actionHelper.setpID(pid);
				actionHelper.setUserName(null);
				actionHelper.setMatchFullCommand(false);
				if (failIfNotExist) {
					actionHelper.setFailIfNoMatchesAreFound(true);
				} else {
					actionHelper.setFailIfNoMatchesAreFound(false);
				}
				return actionHelper.killProcessByID(mp);
				
				
			}else {
				
			_log.error("Validation of action "+actionFriendlyName()+" failed: "+getErrorDescription());
			return new BooleanResult(false, actionFriendlyName()+" action failed: "+getErrorDescription());
			}
		} catch (Exception e) {
			_log.error("Execution of action "+actionFriendlyName()+" failed: " +e.getMessage());
			return new BooleanResult(false, actionFriendlyName()+" action failed: "+e.getMessage());

		} catch(Throwable tr){
			_log.error("Execution of action "+actionFriendlyName()+" failed: " +tr.getMessage());
			return new BooleanResult(false, "Error has occurred. Action failed.");
		}
	}
	
	

	protected boolean isValid() {
		if (pid == null || pid.equals("")) {
			setErrorDescription("Bad input. Process PID is null.");
			return false;
		}
		// A non-numeric PID throws NumberFormatException, which execute reports as a failure with
		// its message; "0" or "-3" parse but are rejected below.
		longPid = Long.parseLong(pid);
		if(longPid <= 0){
			setErrorDescription("Bad input. Process ID must be a number greater than 0");

			return false;
		}
		return true;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPid() {
		return pid;
	}

	public boolean isFailIfNotExist() {
		return failIfNotExist;
	}

	public void setFailIfNotExist(boolean failIfNotExist) {
		this.failIfNotExist = failIfNotExist;
	}
	
	protected String actionFriendlyName(){
		return "Kill Process By Process ID";
		
	}
}
