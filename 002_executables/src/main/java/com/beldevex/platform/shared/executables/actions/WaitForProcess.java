/*
 * Polls whether a list of processes is running, or not running, until a lookup policy holds or a
 * total time limit passes. execute starts a java.util.Timer whose task only sets the timedOut
 * flag. Meanwhile the calling thread loops, asking CheckIfProcessIsRunning about each name and
 * sleeping for the retry interval between rounds. The loop ends as soon as the condition holds or
 * the flag is seen, and after a timeout one last check decides between success and failure.
 * localPreExecution must run first, since it fills null settings with defaults and clears
 * timedOut.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@ActionDescriptor(name = "Wait for processes", 
		description = "This step checks for each process name in the specified processes list, and retries until the processes " +
		"either appears in the running processes list or not according to the lookup policy. <br/> " +
		"On Windows systems specify the process name according to the executable's file name. <br/> " +
		"On Non-Windows systems specify the process name as it will appear in the file /proc/PID/status.", category = "Processes")
public class WaitForProcess extends Action
{
	private static final long serialVersionUID = 9048604587950423765L;

	/**
	 * Applied in localPreExecution only when the user left the matching setting null; the field
	 * initializers below start from the same values.
	 */
	public static final TimeUnit DEFAULT_TOTAL_TIME_UNIT = TimeUnit.MINUTES;
	public static final Long DEFAULT_TOTAL_TIME = 5L;
	
	@ParameterDescriptor(description = "A list of process names, the process name is case-insensitive, refer to the step help for more details.", nullable = false, out = false)
	private String[] processNames;
	
	/**
	 * ALL needs every name to pass its check in the same round; AT_LEAST_ONE needs any single name
	 * to pass.
	 */
	public enum ProcessesLookupPolicy {
		/*After timeout is reached, all the processes must meet the requirements*/
		ALL,
		/*After timeout is reached, at least one process should answer the requirements*/
		AT_LEAST_ONE
	};
	
	@ParameterDescriptor(description = "The total amount of time to wait for the process.", defaultValueAsString = "5", out = false)
	private Long totalTimeToWaitForTheProcess = 5L;
	
	@ParameterDescriptor(description = "The time unit to use, MILLISECONDS, SECONDS and so on", in = true, defaultValueAsString = "MINUTES", out = false)
	private TimeUnit timeUnitForTheTotalTimeToWaitForTheProcess = TimeUnit.MINUTES;

	/**
	 * Passed to each CheckIfProcessIsRunning as the expected state, and decides where "not "
	 * appears in the result messages.
	 */
	@ParameterDescriptor(description = "Indicates whether to expect the process to be running or not. True for running, False for not running.", defaultValueAsString = "True", out = false)
	private Boolean shouldBeRunning = true;
	
	@ParameterDescriptor(description = "The time unit to use, MILLISECONDS, SECONDS and so on", in = true, defaultValueAsString = "SECONDS", out = false)
	private TimeUnit timeUnitToWaitBetweenRetries = TimeUnit.SECONDS;
	
	@ParameterDescriptor(description = "The amount of time to wait between retries.", defaultValueAsString ="30", out = false)
	private Long timeToWaitBetweenRetries = 30L;
	
	@ParameterDescriptor(description = "Indicates whether to expect all the processes in the list to meet the condition or at least one.", defaultValueAsString="ALL", out = false)
	private ProcessesLookupPolicy processesLookupPolicy = ProcessesLookupPolicy.ALL;
	
	/**
	 * Written by the timer thread and read by the polling loop in execute.
	 */
	@ParameterDescriptor(description = "Internal - Indicates whehter the total time to wait has elapsed.", in = false, out = false, hidden = true)
	private Boolean timedOut = false;
	
	@Override
	public void localPreExecution() throws ParametersException {
		super.localPreExecution();
		// Sets the default value of the timeUnitForTheTotalTimeToWaitForTheProcess property to minutes if no value was assigned to it by user.
		if(timeUnitForTheTotalTimeToWaitForTheProcess == null){
			timeUnitForTheTotalTimeToWaitForTheProcess = DEFAULT_TOTAL_TIME_UNIT;
		}
		// Sets the default value of the totaltimeToWaitForTheProcess property to 5 if no value was assigned to it by user.
		if(totalTimeToWaitForTheProcess == null){
			totalTimeToWaitForTheProcess = DEFAULT_TOTAL_TIME;
		}
		// Sets the default retry interval if no value was assigned to it by user.
		if(timeUnitToWaitBetweenRetries == null){
			timeUnitToWaitBetweenRetries = TimeUnit.SECONDS;
		}
		if(timeToWaitBetweenRetries == null){
			timeToWaitBetweenRetries = 30L;
		}
		// Cleared on each run so that a timeout from an earlier run does not end this run's loop
		// at once.
		timedOut = false;
		// Sets the default value of the processesLookupPolicy property to ALL if no value was assigned to it by user
		if (processesLookupPolicy == null)
			processesLookupPolicy = ProcessesLookupPolicy.ALL;
	}

	@Override
	public Result execute() 
	{
		// A null or empty list fails before any timer is started.
		if (getProcessNames() == null || getProcessNames().length == 0)
			return createEmptyProcessNameResult();
			
		TimerTask totalTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Log information for the time the action timed out.
				_log.debug("Timed out: the processes "+ Arrays.deepToString(getProcessNames())+" were " + (getShouldBeRunning()? "not " : "") +"found after " + getTotalTimeToWaitForTheProcess() + " "+getTimeUnitForTheTotalTimeToWaitForTheProcess().toString());
				timedOut = true;
			}
		};
		// Example: 5 MINUTES becomes a delay of 300000 ms before timedOut is set. The Timer runs
		// on its own thread, which totalTimer.cancel() below stops.
		Timer totalTimer = new Timer("Wait for process - total timer");
		
		// Starts the programed timer task which will execute upon timeout. 
		totalTimer.schedule(totalTimerTask, timeUnitForTheTotalTimeToWaitForTheProcess.toMillis(totalTimeToWaitForTheProcess));
		// Both retry settings are given their defaults in localPreExecution when left empty, so
		// the processes are polled here.
		if(timeUnitToWaitBetweenRetries != null && timeToWaitBetweenRetries != null){
			try{
				// Runs the check in condition parameter and determines whether to run again based on the check.
				while(!timedOut && !checkForProcesses()){
					_log.debug("WaitForProcess: Condition is not met yet, sleeping for "+getTimeToWaitBetweenRetries()+" " +getTimeUnitToWaitBetweenRetries().toString());

					// TimeUnit.sleep applies the unit to the count, so 30 SECONDS sleeps 30000 ms;
					// an interrupt here ends the step with a failed result.
					timeUnitToWaitBetweenRetries.sleep(timeToWaitBetweenRetries);
				}
			}
			catch(InterruptedException e){
				_log.error(e.getMessage(), e);
				return createExceptionResult(e);
			}
		}
		// Cancel the Timer task in case it was not canceled automatically by the timeout.
		totalTimer.cancel();
		
		// After a timeout the processes are checked once more, so a condition met during the last
		// sleep still counts as success. When the loop ended on a passing check before the timer
		// fired, no recheck is made.
		if (timedOut && !checkForProcesses())
			return createTimedOutResult();
		
		return createSuccessResult();
	}

	/**
	 * The "not " appears when the processes were expected to run, for example "... were not found
	 * after 5 MINUTES ...".
	 */
	private Result createTimedOutResult()
	{
		return new BooleanResult(false, 
				"The processes " + Arrays.deepToString(getProcessNames())+" were " + (getShouldBeRunning()? "not " : "") +"found after " + getTotalTimeToWaitForTheProcess() + " "+getTimeUnitForTheTotalTimeToWaitForTheProcess().toString() +
				" , The policy stated to regard " + 
				processesLookupPolicy.name() + " of the processes in the list.");
	}
	
	/**
	 * Counts the names whose CheckIfProcessIsRunning result is true, then applies the policy.
	 * Example: with three names and two passing, ALL gives false and AT_LEAST_ONE gives true.
	 */
	private boolean checkForProcesses()
	{
		int counter = 0;
		for(String processName : getProcessNames())
		{
			_log.debug("Delegating to CheckIfProcessIsRunning ["+processName+"] expected to be " + (getShouldBeRunning()? "" : "not ") + "running.");
			CheckIfProcessIsRunning checkIfProcessIsRunning = new CheckIfProcessIsRunning();
			checkIfProcessIsRunning.setProcessName(processName);
			checkIfProcessIsRunning.setShouldBeRunnning(getShouldBeRunning());
			
			counter += checkIfProcessIsRunning.execute().isResult() ? 1 : 0;
		}
		
		switch (processesLookupPolicy)
		{
			case ALL: return counter == getProcessNames().length;
			case AT_LEAST_ONE: return counter > 0;
		}
		
		// The switch has no default branch, so the compiler needs a return after it.
		return false;
	}
	
	private Result createExceptionResult(InterruptedException e) {
		return new BooleanResult(false, e.getMessage());
	}

	private Result createSuccessResult() {
		// Only the verb changes for a single name; "not " appears when the processes were expected
		// to be stopped.
		if (getProcessNames().length == 1)
			return new BooleanResult(true, "The processes " + Arrays.deepToString(getProcessNames())+" was " + (!getShouldBeRunning()? "not " : "") + "found.");
		return new BooleanResult(true, "The processes " + Arrays.deepToString(getProcessNames())+" were " + (!getShouldBeRunning()? "not " : "") + "found.");
	}

	private Result createEmptyProcessNameResult() {
		return new BooleanResult(false, "The process names list cannot be empty, at least one process needs to be specified.");
	}

	public String[] getProcessNames() {
		return processNames;
	}

	public void setProcessNames(String[] processName) {
		this.processNames = processName;
	}

	public TimeUnit getTimeUnitForTheTotalTimeToWaitForTheProcess() {
		return timeUnitForTheTotalTimeToWaitForTheProcess;
	}

	public void setTimeUnitForTheTotalTimeToWaitForTheProcess(TimeUnit timeUnitForTheTotalTimeToWaitForTheProcess) {
		this.timeUnitForTheTotalTimeToWaitForTheProcess = timeUnitForTheTotalTimeToWaitForTheProcess;
	}

	/**
	 * Unboxes the Long field; localPreExecution has already replaced a null with the default
	 * before execute reads it.
	 */
	public long getTotalTimeToWaitForTheProcess() {
		return totalTimeToWaitForTheProcess;
	}

	public void setTotalTimeToWaitForTheProcess(long totalTimeToWaitForTheProcess) {
		this.totalTimeToWaitForTheProcess = totalTimeToWaitForTheProcess;
	}

	public boolean getShouldBeRunning() {
		return shouldBeRunning;
	}

	public void setShouldBeRunning(boolean shouldBeRunning) {
		this.shouldBeRunning = shouldBeRunning;
	}

	public TimeUnit getTimeUnitToWaitBetweenRetries() {
		return timeUnitToWaitBetweenRetries;
	}

	public void setTimeUnitToWaitBetweenRetries(
			TimeUnit timeUnitToWaitBetweenRetries) {
		this.timeUnitToWaitBetweenRetries = timeUnitToWaitBetweenRetries;
	}

	public long getTimeToWaitBetweenRetries() {
		return timeToWaitBetweenRetries;
	}

	public void setTimeToWaitBetweenRetries(long timeToWaitBetweenRetries) {
		this.timeToWaitBetweenRetries = timeToWaitBetweenRetries;
	}
}
