/*
 * Holds the search settings and the outcome state shared by the platform-specific process killers,
 * and turns that state into BooleanResult messages. A caller builds a subclass, fetches processes
 * with getSystemProcesses, narrows them with the name, user or PID filters, kills them, and then
 * calls one of the createResult methods. The filters clear foundMatches when they leave nothing,
 * and the kill step fills succeededP and failedP. The createResult methods read only these fields,
 * so they must run after filtering and killing.
 */
package com.beldevex.platform.shared.executables.actions.process;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKillProcessHelper {

	
	protected static final Logger _log = LoggerFactory.getLogger(AbstractKillProcessHelper.class);
	/**
	 * Default wait in seconds; it becomes milliseconds only when passed through a constructor.
	 */
	public static final long DEFAULT_TO = 60;

	
	protected abstract boolean isWindows();

	
	private String processName;

	
	private boolean matchFullCommand;

	
	private String userName;

	
	private boolean caseSensitive;

	
	private boolean failIfNoMatchesAreFound;

	
	private boolean isRegularExpression;
	
	private String pID;

	/**
	 * Within this class the name and user filters only set it to false and
	 * filterProcessesByProcessID only sets it to true, so a later filter never restores it once
	 * cleared.
	 */
	private boolean foundMatches;
	/**
	 * Killed and not-killed processes as display text, where an empty string means none; the
	 * timeout-only constructor leaves both null until a subclass sets them.
	 */
	private String succeededP;
	private String failedP;
	/**
	 * Milliseconds after construction; setTimeout stores its argument without conversion.
	 */
	private long timeout;

	/**
	 * Used for PID-based runs: every search field stays null or false, foundMatches included.
	 */
	public AbstractKillProcessHelper(long timeoutDuration) {
		this.timeout = calcTimeoutDuration(timeoutDuration);
	}
	
	public AbstractKillProcessHelper(String processName,
			boolean matchFullCommand, String userName, boolean caseSensitive,
			boolean failIfNoMatchesAreFound, boolean regularExpression, long timeoutDuration) {
		
		this.processName = processName;
		this.matchFullCommand = matchFullCommand;
		this.userName = userName;
		this.caseSensitive = caseSensitive;
		this.failIfNoMatchesAreFound = failIfNoMatchesAreFound;
		isRegularExpression = regularExpression;
		// Assumes matches exist until a filter finds none.
		foundMatches = true;
		this.succeededP = "";
		this.failedP = "";
		this.timeout = calcTimeoutDuration(timeoutDuration);

	}


	/**
	 * This method returns a new list holding the given processes that
	 * run under the user defined by the specific action. If no user is
	 * defined, a copy of the whole list is returned.
	 * 
	 * @param toFilter
	 * @return
	 */
	public List<MyProcess> filterProcessesByUser(List<MyProcess> toFilter) {

		List<MyProcess> result;
		// With no user given the list is copied and foundMatches is left as it is.
		if (userName == null || userName.equals("")) {
			return new ArrayList<MyProcess>(toFilter);
		}
		result = new LinkedList<MyProcess>();

		Iterator<MyProcess> iterator = toFilter.iterator();
		while (iterator.hasNext()) {
			MyProcess p = iterator.next();
			// User names compare ignoring case whatever caseSensitive says, and a process with no
			// user never matches.
			if (p.getUser() != null && p.getUser().equalsIgnoreCase(userName)) {
				result.add(p);
			}
		}

		// An empty result, including one from an empty input list, clears foundMatches.
		if (result.isEmpty()) {
			foundMatches = false;
			
		}
		return result;
	}

	/**
	 * This method filters and returns the list of all system processes to only those that match
	 * the user criteria from the specific action.
	 * 
	 * @param allProcesses
	 * @return
	 */
	public List<MyProcess> filterForProcessesByNameMatching(List<MyProcess> allProcesses) {

		List<MyProcess> result = new LinkedList<MyProcess>();
		for (MyProcess p : allProcesses) {
			// The matching rules live in MyProcess; only the OS flag comes from the subclass.
			if (p.isProcessMatchingUserInput(processName, isWindows(),
					matchFullCommand, caseSensitive, isRegularExpression)) {
				result.add(p);

			}
		}
		if (result.isEmpty()) {
			foundMatches = false;
		}
		return result;
	}

	
	public abstract List<MyProcess> getSystemProcesses() throws Exception;

	
	protected abstract Result killProcessesAndReturnResult(List<MyProcess> processesToKill) throws Exception;

	
	protected abstract void killProcesses(List<MyProcess> processesToKill) throws Exception;

	
	protected abstract Result killProcessByID(MyProcess processToKill) throws Exception;

	/**
	 * filters the processes list by the given PID and return it.
	 * 
	 * @param mp
	 * @return
	 */
	protected List<MyProcess> filterProcessesByProcessID(List<MyProcess> mp) {
		// Capacity 1 because at most one process is kept: the loop stops at the first PID equal to
		// pID, and with no match the list is empty and foundMatches is left unchanged.
		List<MyProcess> processToKill = new ArrayList<MyProcess>(1);

		for (MyProcess p : mp) {
			if (p.getPid().equals(getpID())) {
				setFoundMatches(true); // if we got here - we found the process
				processToKill.add(p);
				break;
			}

		}
		
		return processToKill;
	}

	/*
	 * Converts the timeout given in seconds to milliseconds;
	 * non-positive values become 0.
	 * 
	 * @param timeout
	 */
	long calcTimeoutDuration(long timeout) {
		// Example: 60 becomes 60000 ms, while 0 or -5 becomes 0, which ends timeout-bounded waits
		// such as the Linux kill check at once.
		if (timeout > 0) { // the input is in seconds - change to milliseconds
			timeout = timeout * 1000L;
		} else {
			timeout = 0;
		}
		if (_log.isInfoEnabled()) {
			_log.info("Timeout = [" + timeout + " ms ]");
		}
		return timeout;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public boolean isMatchFullCommand() {
		return matchFullCommand;
	}

	public void setMatchFullCommand(boolean matchFullCommand) {
		this.matchFullCommand = matchFullCommand;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getSucceededP() {
		return succeededP;
	}

	public void setSucceededP(String succeededP) {
		this.succeededP = succeededP;
	}

	public String getFailedP() {
		return failedP;
	}

	public void setFailedP(String failedP) {
		this.failedP = failedP;
	}

	public boolean isFoundMatches() {
		return foundMatches;
	}

	public void setFoundMatches(boolean foundMatches) {
		this.foundMatches = foundMatches;
	}

	public String getpID() {
		return pID;
	}

	public void setpID(String pID) {
		this.pID = pID;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	protected Result createResultForKillProcessByNameAndUser() {
		// No match takes priority over any kill outcome; failIfNoMatchesAreFound only decides
		// whether that counts as success or failure.
		if (this.foundMatches == false) {
			if (failIfNoMatchesAreFound) {
				return new BooleanResult(false,
						"Matching processes were not found. Action failed.");
			} else {
				return new BooleanResult(true,
						"Matching processes were not found. Action finished successfully.");
			}
		}

		String resSuccess = this.succeededP;
		String resFail = this.failedP;

		// Success needs at least one kill and no failures; if both strings are empty the final
		// branch is taken and reports failure with empty lists.
		if (resSuccess.equals("") && !resFail.equals("")) {
			// didn't succeed to kill even one!
			return new BooleanResult(
					false,
					"Action failed.<BR>The following processes were found and were not killed: <BR>"
							+ resFail);
		} else if (!resSuccess.equals("") && resFail.equals("")) {
			return new BooleanResult(
					true,
					"Action finished successfully.<BR>The following processes were found and killed: <BR>"
							+ resSuccess);
		} else {
			// resSuccess and resFail were both filled:
			return new BooleanResult(
					false,
					"Action failed.<BR>The following processes were found and killed: <BR>"
							+ resSuccess
							+ ". <BR><BR>The following processes were found and were not killed: "
							+ resFail);
		}
	}
	/**
	 * Reports success only when succeededP is non-empty, so a kill step must have filled it after
	 * a match was found.
	 */
	protected Result createResultForKillByID() {
		if (this.foundMatches == false) {
			if (failIfNoMatchesAreFound) {
				return new BooleanResult(false,
						"Matching process was not found. Action failed.");
			} else {
				return new BooleanResult(true,
						"Matching process was not found. Action finished successfully.");
			}
		}
		if (this.succeededP.equals("")) {
			return new BooleanResult(false, "Action failed: Process "
					+ this.getpID() + " was not killed.");
		} else {
			return new BooleanResult(true, "Action succeeded: Process "
					+ this.getpID() + " was killed.");
		}
	}
	
	/**
	 * Checks presence rather than killing, and shouldBeRunnning decides whether finding processes
	 * counts as success. Example: processes 12 (a) and 34 (b) give the text "<BR>12 : a<BR>34 :
	 * b." with the plural wording.
	 */
	public Result createResultForCheckIfProcessIsRunning(List<MyProcess> mp, boolean shouldBeRunnning)
	{
		if(this.foundMatches == false)   
		{
			if(shouldBeRunnning){
				return new BooleanResult(false, "Matching process was not found. Action failed.");					
			}
			else {
				return new BooleanResult(true,"Matching process was not found. Action finished successfully.");
			}
		}
		
		StringBuilder processesFound = new StringBuilder("");
		for(MyProcess p : mp){
			// Shows the full command line when matching was done on it, otherwise the short name.
			String processName = matchFullCommand? p.getCommand() : p.getProcessName();
			processesFound.append("<BR>").append(p.getPid()).append(" : ").append(processName);	
		}
		processesFound.append(".");
		if(!shouldBeRunnning){
			if(mp.size() == 1) {
				return new BooleanResult(false, "Action failed: The following process was found:" + processesFound);
			} else {
				return new BooleanResult(false, "Action failed: The following processes were found:" + processesFound);
			}
		}
		
		else{
			if(mp.size() == 1) {
				return new BooleanResult(true, "Action succeeded: The following process was found:" + processesFound);
			} else {
				return new BooleanResult(true, "Action succeeded: The following processes were found:" + processesFound);
			}
		}
	}
	
}
