/*
 * Action that kills processes selected by name and, optionally, by owning user. execute validates
 * the name, picks the Windows or Linux helper, and passes the process list through the name
 * filter, then the user filter, then the kill step, returning the helper's result. The fields are
 * the action's parameters and are copied into a new helper on each run. Any exception becomes a
 * failed BooleanResult carrying its message.
 */
package com.beldevex.platform.shared.executables.actions.process;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.util.List;

/**
 * this action terminates an
 * existing process according to process name. Optionally - can assure that the
 * process is owned by a certain user before it kills it. If an action executed
 * and the process doesn't exist - the default behavior is that no error occur
 * (an info that the process didn't exist will be added to the action
 * description). A user can define the action to fail if the process isn't
 * running. The action should also enable the user to enter the name of the
 * processes using full callable name (as appears in the process table when
 * running windows task manager) or just a part of the process name. An optional
 * parameter would be case sensitivity.
 * 
 * 
 */
@ActionDescriptor(
 name = "Kill process",
 description = "This action kills a process given it's full/partial name and optionally the owning user. This action is for MS Windows platform only.",
 category = "Processes")
public class KillProcessByNameAndUser extends Action {

	
	static final long serialVersionUID = 1L;

	
	final static long STATUS_BUFFER_TOO_SMALL = 3221225507L;

	
	@ParameterDescriptor(order = 2, out = false, nullable = false, description = "The process name. Enter the exact process name or use regular expressions")
	private String processName;

	
	@ParameterDescriptor(order = 3, out = false, nullable = true, defaultValueAsString = "False", description = "Determines whether the search is case-sensitive or not. The default is case-insensitive")
	private boolean caseSensitive = false;

	
	@ParameterDescriptor(out = false, nullable = true, defaultValueAsString = "False", description = "Determines whether the process name will be matched against the process command line (relevant to Windows OS only). The Default is false. This field is referred as true in Linux")
	private boolean matchFullCommand = false;

	
	/**
	 * An empty string means no user filter, and the helper treats null the same way.
	 */
	@ParameterDescriptor(order = 4, out = false, nullable = true, description = "The name of the user that started the process")
	private String userName = "";

	
	@ParameterDescriptor(order = 5, out = false, nullable = true, defaultValueAsString = "False", description = "Indicates whether the expression that the user has entered is regular expression (java Regex). The default is false")
	private boolean isRegularExpression = false;

	
	@ParameterDescriptor(order = 6, out = false, nullable = true, defaultValueAsString = "False", description = "Determines whether the action should fail in case no processes matched the search. The default is false")
	private boolean failIfNoMatchesAreFound = false;
	
	/**
	 * Seconds; the helper constructor turns the value into milliseconds.
	 */
	@ParameterDescriptor(order = 7, in = true, out = false, nullable = true,
			defaultValueAsString="60", description = "The number of seconds to wait for the process to shutdown.")
	private long timeout = AbstractKillProcessHelper.DEFAULT_TO;

	/**
	 * Filled by isValid when validation fails and embedded in both the log line and the returned
	 * result.
	 */
	private String errorDescription = "";

	
	@Override
	public Result execute() {

		_log.info("Execution of action "+actionFriendlyName()+" started");
		try {
			if (isValid()) {
				AbstractKillProcessHelper actionHelper;
				// UtilsPack.filterOS decides which helper is built.
				if (UtilsPack.filterOS("Windows")) {
					actionHelper = new KillProcessWindowsHelper(processName, matchFullCommand, userName, caseSensitive, failIfNoMatchesAreFound, isRegularExpression, timeout);
				}
				else{
					// The Linux helper is always given true here, and the field keeps that value
					// afterwards, so isMatchFullCommand reports true after a non-Windows run.
					matchFullCommand = true;
					actionHelper =  new KillProcessLinuxHelper(processName, matchFullCommand, userName, caseSensitive, failIfNoMatchesAreFound, isRegularExpression, timeout);
				}
				// Order matters: each filter may clear the helper's foundMatches flag and the kill
				// step's result reads it, so a name with no match yields the no-match result even
				// though the user filter then receives an empty list.
				List<MyProcess> allProcesses = actionHelper.getSystemProcesses();
				List<MyProcess> filteredByName = actionHelper.filterForProcessesByNameMatching(allProcesses);
				List<MyProcess> filteredByUser = actionHelper.filterProcessesByUser(filteredByName);
				return actionHelper.killProcessesAndReturnResult(filteredByUser);
				
			} else {
			_log.error("Validation of action "+actionFriendlyName()+" failed: "+getErrorDescription());
			return new BooleanResult(false, actionFriendlyName()+" action failed: "+getErrorDescription());
			}
		} catch (Exception e) {
			// Exceptions from listing, filtering or killing end here, including those thrown when
			// the ps or kill program cannot be found.
			_log.error("Execution of action "+actionFriendlyName()+" failed: " +e.getMessage(), e);
			return new BooleanResult(false, actionFriendlyName()+" action failed: "+e.getMessage());
		}

	}

	public void setProcessName(String name) {
		// Trims the input, so the name must not be null; a name of only spaces becomes empty and
		// then fails isValid.
		this.processName = name.trim();
	}

	public String getProcessName() {
		return processName;
	}

	public void setUserName(String userName) {
		// Same trimming rule as setProcessName.
		this.userName = userName.trim();
	}

	public String getUserName() {
		return userName;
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

	public boolean isFailIfNoMatchesAreFound() {
		return failIfNoMatchesAreFound;
	}

	public void setFailIfNoMatchesAreFound(boolean failIfNoMatchesAreFound) {
		this.failIfNoMatchesAreFound = failIfNoMatchesAreFound;
	}

	public boolean isRegularExpression() {
		return isRegularExpression;
	}

	public void setRegularExpression(boolean regularExpression) {
		this.isRegularExpression = regularExpression;
	}

	/**
	 * Boxed variants for callers using Boolean; a null argument to the setters throws
	 * NullPointerException on unboxing.
	 */
	public Boolean getCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(Boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public Boolean getFailIfNoMatchesAreFound() {
		return failIfNoMatchesAreFound;
	}

	public void setFailIfNoMatchesAreFound(Boolean failIfNoMatchesAreFound) {
		this.failIfNoMatchesAreFound = failIfNoMatchesAreFound;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	@Override
	protected boolean isValid() {
		// Only an empty name is rejected here; every other name reaches the helper as it is.
		if (processName.equals("")) {
			setErrorDescription("Bad input. Process Name is empty.");
			return false;
		}
		return true;
	}

	protected String actionFriendlyName(){
		return "Kill Process By Name And User";
		
	}
}
