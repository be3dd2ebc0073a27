/*
 * Runs the puppet agent command through the local shell using Apache Commons Exec, collects its
 * exit code and output, and stores a response object describing the run. execute is the entry
 * point, and executeLogic wraps it and keeps its result. It validates input, builds the shell
 * command line, attaches optional output files to two capacity-limited streams, then runs the
 * process in place or on a BackgroundProcessRunner thread. Afterwards it closes the streams and
 * the files and calls createResult. Exit codes 0 and 2 count as success both when running the
 * process and when choosing the response. The output, exit code and timeout flag are kept in
 * instance fields that later steps and getters read.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.CMActionBase;
import com.beldevex.platform.shared.logics.RunCommandLineLogic;
import com.beldevex.platform.shared.streams.LimitedCapacityOutputStream;
import com.beldevex.platform.shared.util.DisableWin64redirection;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.EnumConfRunResult;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.RunPuppetAgentResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang.StringUtils;

public class CMExecutePuppetAgentAction extends CMActionBase implements RunCommandLineLogic, RunCommandLineLogic.Output {

	private static final long serialVersionUID = -2201953983375322161L;

	@ParameterDescriptor(name = "Puppet Environment", description = "Puppet Environment name", out = false, in = true, nullable = true, hidden = false, order = 40)
	private String puppetEnvironment;

	@ParameterDescriptor(description = "The working directory to run from.", nullable = true, out = false, order = 3)
	private String workDirectory;

	private String commandLineString = "";
	private String[] environmentVariablesNames;
	private String[] environmentVariablesValues;
	private boolean waitForProcessToFinish = true;
	/**
	 * Timeout in seconds; zero or a negative value means the process may run without limit.
	 */
	private long timeOutDuration = 0;
	private String stdOutFilePath;
	private String stdErrFilePath;
	private Integer expectedReturnValue = 0;
	private boolean successReturnList = true;
	/**
	 * Both codes are passed to the executor as accepted exit values and checked again in
	 * createResult, so they have to stay in step.
	 */
	private final int EXIT_CODE_SUCCESS0 = 0;
	private final int EXIT_CODE_SUCCESS2 = 2;
	private Integer[] expectedReturnValues = {EXIT_CODE_SUCCESS0, EXIT_CODE_SUCCESS2};

	@ParameterDescriptor(name = "Puppet Command Return Code", description = "Exit code of the finished process.", in = false, out = true, order = 1)
	private Integer returnValue = 0;

	@ParameterDescriptor(name = "Command Standard Output", description = "Standard output of the process.", in = false, out = true, order = 2)
	private String stdOutOutput = null;

	@ParameterDescriptor(name = "Command Standard Error", description = "Standard error of the process.", in = false, out = true, order = 3)
	private String stdErrOutput = null;

	private boolean overwriteFiles = true;

	/**
	 * Set by runCommandLine when the watchdog killed the process for running past timeOutDuration.
	 */
	private boolean exceedTimeOut = false;

	/**
	 * Written by the background runner thread once its streams and files are closed; callers poll
	 * it through isFinished.
	 */
	protected transient boolean finished;

	/**
	 * Caps how much output each stream holds in memory, while MAX_RESULT_STRING caps the text
	 * copied into the output fields.
	 */
	protected final static int MAX_STREAM_SIZE = 2000000;
	protected static final int MAX_RESULT_STRING = 2000000;
	protected transient boolean discardOldOutputChars = true;

	private final String FORMATTER_NAME = "cara";

	public Result execute() {
		boolean successfulRun = false;
		StringBuilder additionalMessage = new StringBuilder();
		CommandLine commandLine = null;
		// Both streams are created here so that the file setup, the runner and the two close steps
		// all work on the same two objects.
		LimitedCapacityOutputStream stdOutStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE, discardOldOutputChars);
		LimitedCapacityOutputStream stdErrStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE, discardOldOutputChars);

		DisableWin64redirection disabler = new DisableWin64redirection();

		try {
			try {

				String clientRBPath = "";
				// On Windows the folder comes from the SystemDrive variable, so "C:" gives
				// "C:\puppet".
				if(OSUtils.getLocalOSType() == OSType.WINDOWS){
					String systemDrive = System.getenv("SystemDrive");
					clientRBPath = systemDrive + "\\puppet";
				}else{
					clientRBPath = "/etc/puppet";
				}

				// The command is fixed on every run, so any value given to setCommandLineString
				// before execute is replaced here.
				commandLineString = "puppet agent --test";

				// Validation must run before the command line is built, because it rejects
				// environment names that would be pasted into the shell command.
				validateInput();
				commandLine = createCommandLine(clientRBPath);
				initStdFilesAndStreams(stdOutStream, stdErrStream);

				// Redirection is turned off only around starting the process, and the finally
				// block turns it back on even when the run throws.
				disabler.Disable4BitRedirection();

				try {
					if (!isWaitForProcessToFinish()) {
						BackgroundProcessRunner runner = new BackgroundProcessRunner(stdOutStream, stdErrStream, commandLine);
						runner.start();
					}
					else {
						runCommandLine(stdOutStream, stdErrStream, commandLine);
					}
				}
				finally {
					disabler.Revert64BitRedirection();
				}

				// Reached only when nothing threw; an exit code other than 0 or 2 makes
				// runCommandLine throw, so such a run ends as a failure.
				successfulRun = true;
			} // end try
			catch (InnerException e) {
				successfulRun = false;
				_log.error(e.getMessage(), e);
				additionalMessage.append(getFailMessage() + e.getMessage());

				if (e.getCause() != null) {
					_log.error("Caused by " + e.getCause().getMessage(), e.getCause());
					additionalMessage.append("<br>").append(e.getCause().getMessage());
				}
			}
			catch (RuntimeException e) {
				successfulRun = false;
				_log.error(e.getMessage(), e);
				additionalMessage.append(getFailMessage() + e.getMessage());
			}
			// streams closing
			if (isWaitForProcessToFinish() || !successfulRun) {
				// The close call comes before the flag so that it always runs; with the operands
				// reversed, the && would skip it once successfulRun is false.
				successfulRun = closeStdStreams(stdOutStream, stdErrStream, additionalMessage) && successfulRun;
			}
		}
		finally {

			// Files are closed in the finally block and after the streams, so what the streams
			// flushed reaches the files even when an unexpected exception escapes.
			if(isWaitForProcessToFinish() || !successfulRun) {
				successfulRun = closeStdFiles(stdOutStream, stdErrStream, additionalMessage) && successfulRun;
			}
		}

		// The status passed on depends only on successfulRun; which response is built depends on
		// the stored exit code.
		return createResult(commandLine, successfulRun, additionalMessage.toString(), this.returnValue, "");
	}

	protected String getFailMessage() {
		return "Run Command Line action has failed. ";
	}

	protected String getSuccessMessage() {
		return "Run Command Line action has finished successfully.";
	}

	protected CommandLine createCommandLine(String clientRBPath) {
		// The first item is the shell (cmd or /bin/sh), the rest are passed as arguments without extra quoting.
		String[] commandsArray = createCommandsArray(clientRBPath);

		CommandLine commandLine = new CommandLine(commandsArray[0]);
		// Quoting is turned off, so Commons Exec passes each argument as it is; the Windows
		// argument already carries its own surrounding quotes.
		for (int i = 1; i < commandsArray.length; i++) {
			commandLine.addArgument(commandsArray[i], false);
		}
		return commandLine;
	}

	/**
	 * With environment "production" Windows gets cmd /c "puppet agent --test
	 * --environment=production", and other systems get /bin/sh -c /opt/puppet/bin/puppet agent
	 * --test --environment=production.
	 */
	protected String[] createCommandsArray(String clientRBPath) {
		String[] command = new String[3];
		String subCommand = "";

		// A null or empty environment adds no flag, so the agent runs with its own configured
		// environment.
		if( puppetEnvironment != null && !puppetEnvironment.isEmpty()){
			subCommand = " --environment=" + puppetEnvironment; 
		} else{
			subCommand = ""; 
		}

		String fileSeparator = System.getProperty("file.separator");

		if(OSUtils.getLocalOSType() == OSType.WINDOWS){
			command[0] = "cmd";
			command[1] = "/c";
			command[2] = "\"" + commandLineString + subCommand +"\"" ;

		}else{
			_log.info("building linux command line");
			command[0] = "/bin/sh";
			command[1] = "-c";
			command[2] = "/opt/puppet/bin/" + commandLineString + subCommand;

		}
		return command;
	}

	/**
	 * Returns the text to log for the command: the built command line, or the raw command string
	 * when none was built yet.
	 */
	protected String getMaskedCommand(CommandLine commandLine) {
		String commandLineString;
		if (commandLine != null) {
			commandLineString = commandLine.toString();
		}
		else {
			commandLineString = this.commandLineString;
		}

		// if can use unmasked values and command line was masked.
		if (hasMaskedValue("commandLineString")) {
			String maskedValue = (String) getMaskedValue("commandLineString");
			if (maskedValue != null)
				commandLineString = commandLineString.replace(commandLineString, maskedValue);
		}

		return commandLineString;
	}

	/**
	 * @return the commandLineString
	 */
	public String getCommandLineString() {
		return commandLineString;
	}

	/**
	 * @param commandLineString
	 *            the commandLineString to set
	 */
	public void setCommandLineString(String commandLineString) {
		this.commandLineString = commandLineString;
	}

	/**
	 * This class is for running async command line scripts
	 */
	public class BackgroundProcessRunner extends Thread {
		protected transient CommandLine commandLine;
		LimitedCapacityOutputStream stdOutStream;
		LimitedCapacityOutputStream stdErrStream;

		public BackgroundProcessRunner(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, CommandLine commandLine) {
			this.commandLine = commandLine;
			this.stdOutStream = stdOutStream;
			this.stdErrStream = stdErrStream;
		}

		@Override
		public void run() {
			try {

				// Errors are only logged here, since execute has already returned its result by
				// the time this thread runs.
				runCommandLine(stdOutStream, stdErrStream, commandLine);
			}
			catch (InnerException e) {
				_log.error(getFailMessage() + e.getMessage(), e);
			}
			catch (RuntimeException e) {
				_log.error(getFailMessage() + e.getMessage(), e);
			}
			finally {
				// The streams and files are always closed before finished is set, so a caller that
				// sees isFinished true can read the output fields.
				StringBuilder sb = new StringBuilder();
				closeStdStreams(stdOutStream, stdErrStream, sb);
				closeStdFiles(stdOutStream, stdErrStream, sb);
				finished = true;
			}
		}
	}

	protected void validateInput() throws InnerException {
		// check that the string is not empty or null
		if (StringUtils.trimToNull(commandLineString) == null) { throw new InnerException("Illegal command line string given " + "["
				+ commandLineString + "]"); }

		// the environment name is part of the shell command, so it may only hold name characters
		if (puppetEnvironment != null && !puppetEnvironment.isEmpty() && !puppetEnvironment.matches("[A-Za-z0-9_.\\-]+")) {
			throw new InnerException("Illegal puppet environment name given [" + puppetEnvironment + "]");
		}

		// check timeout or set to no timeout.
		if (timeOutDuration < 0)
			timeOutDuration = 0;

		// Check that the directory supplied (if we got one) is legal
		if (getWorkDirectory() != null) {
			File startDir = new File(getWorkDirectory());
			if (!startDir.exists() || !startDir.isDirectory()) { throw new InnerException("Specified working directory "
					+ getWorkDirectory() + " does not exist"); }
		}
	}

	protected void runCommandLine(OutputStream stdOutStream, OutputStream stdErrStream, CommandLine commandLine) throws InnerException {

		// Print out the command actually run
		_log.debug(getMaskedCommand(commandLine));

		// prepare executor
		DefaultExecutor executor = new DefaultExecutor();

		//create pump stream handler by stdOutFilePath and stdErrFilePath
		PumpStreamHandler streamHandler = new PumpStreamHandler(stdOutStream,stdErrStream);

		executor.setStreamHandler(streamHandler);

		Map<String, String> environment;

		environment = createEnvironmentMap();


		if (workDirectory != null && !workDirectory.trim().isEmpty()){ 
			executor.setWorkingDirectory(new File(workDirectory));
		}
		// Any exit code outside 0 and 2 makes execute throw ExecuteException instead of returning.
		executor.setExitValues(new int[] {EXIT_CODE_SUCCESS0,EXIT_CODE_SUCCESS2});

		ExecuteWatchdog watchdog = null;
		if (timeOutDuration > 0) {
			// Seconds become milliseconds, so a timeout of 30 gives a 30000 ms watchdog.
			watchdog = new ExecuteWatchdog(timeOutDuration * 1000);
		}
		else {
			watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);

		}
		executor.setWatchdog(watchdog);

		// execute it
		try {

			// Blocks until the process ends, because no result handler is passed to execute.
			returnValue = executor.execute(commandLine, environment);
		}
		catch (ExecuteException e) {
			_log.error("Caught execution exception while trying to run command line");
			// A killed process usually ends with an unaccepted exit code, so the timeout case is
			// told apart here and reported as a timeout, not as a plain execution error.
			if (watchdog.killedProcess()) { // Watchdog Timer kicks in when the process goes over timeout
				setExceedTimeOut(true);
				throw new InnerException("Execution stopped due to timeout duration (" + timeOutDuration + " seconds)", e);
			} // end if kill by watchdog
			// The failing exit code is kept so createResult picks the error response and the
			// getter reports the real code.
			returnValue = e.getExitValue();
			throw new InnerException("Execution problem: " + e.getMessage(), e);
		} // end catch ExecuteException
		catch (IOException ioe) {
			_log.error("Caught exception while trying to run command line");
			throw new InnerException("IO exception while running command line:" + ioe.getMessage(), ioe);
		} // end catch IO exception 

		// Covers a process that the watchdog killed but whose exit code was still accepted; the
		// run is still treated as timed out.
		if (watchdog.killedProcess()) {
			setExceedTimeOut(true);
			throw new InnerException("Execution stopped due to timeout duration (" + timeOutDuration + " seconds)");
		}
	}

	protected Map<String, String> createEnvironmentMap() throws InnerException {
		// The child gets the whole current process environment, and the user's variables are
		// layered on top of it.
		Map<String, String> env = new HashMap<String, String>();
		// Add all environment variable. 
		if (System.getenv() != null) {
			env.putAll(System.getenv());
		}
		// Add environment that was explicitly specified by user. 
		if (getEnvironmentVariablesNames() != null && getEnvironmentVariablesValues() != null) {
			if (getEnvironmentVariablesNames().length != getEnvironmentVariablesValues().length) { throw new InnerException(
					"Invalid input: number of environment variables names must be equal to environment variables values"); }

			for (int i = 0; i < getEnvironmentVariablesNames().length; i++) {
				String param = getEnvironmentVariablesNames()[i].trim();
				// Names and values are trimmed, and a null value becomes an empty string.
				String value = null == getEnvironmentVariablesValues()[i] ? "" : getEnvironmentVariablesValues()[i].trim();

				// On windows systems environment variables are case insensitive, so an existing key is reused
				if (OSUtils.isWindows()) {
					boolean found = false;
					Set<String> envParams = env.keySet();
					for (String envParam : envParams) {
						if (envParam.equalsIgnoreCase(param)) {
							env.put(envParam, value);
							found = true;
							break;

						}
					}
					if (!found) {
						env.put(param, value);
					}
				}
				else {
					env.put(param, value);
				}
			}
		}
		return env;

	}

	protected void initStdFilesAndStreams(LimitedCapacityOutputStream outputStream, LimitedCapacityOutputStream errStream)
	throws InnerException {
		try {
			// handling the file path to write standard output to:

			File stdoutFileFile = initStdFile(getStdOutFilePath());

			// checking the cmp and deleting/ creatring the path if necessay
			File stderrFileFile = initStdFile(getStdErrFilePath());

			FileWriter stdoutFileWriter = null;
			Object stdoutMutexLock = new Object();
			Object stderrMutexLock = new Object();

			boolean sameFile = false;
			// compareTo compares abstract paths, so two different spellings of one file are not
			// detected as the same file.
			if (stderrFileFile != null && stdoutFileFile != null && stderrFileFile.compareTo(stdoutFileFile) == 0)
				sameFile = true;

			if (stdoutFileFile != null) {
				// The writer opens in append mode only when overwriteFiles is false; in overwrite
				// mode initStdFile has already deleted the old file.
				stdoutFileWriter = new FileWriter(stdoutFileFile, !isOverwriteFiles()); // Create a file writer in append mode unless told otherwise.
				outputStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
			}
			// Each stream gets its own writer and lock when the paths differ.
			if (stderrFileFile != null && !sameFile) {
				FileWriter stderrFileWriter = new FileWriter(stderrFileFile, !isOverwriteFiles()); // Create a file writer in append mode unless told otherwise.
				errStream.setOutputFileProperties(stderrFileFile, stderrFileWriter, stderrMutexLock);
			}
			else if (sameFile && stdoutFileWriter != null) {
				errStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
			}
		}
		catch (IOException e) {
			throw new InnerException("Init STD files failed - IO exception: " + e.getMessage(), e);
		}
		catch (InnerException e) {
			throw new InnerException("init STD files failed - " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null for a null or blank path, which means no file is attached to that stream.
	 */
	private File initStdFile(String filePath) throws IOException, InnerException {
		if (filePath != null && !filePath.trim().isEmpty()) {
			File file = new File(filePath);
			// An existing file is deleted only in overwrite mode; if the delete fails the whole
			// setup fails instead of appending.
			if	(file.exists() && isOverwriteFiles())
			{
				// If was told to overwrite the file , need to delete it.
				_log.info("Deleting given file at path "+filePath);
				if(!file.delete()){
					throw new InnerException("Failed to delete existing output file " + filePath);
				}
			}
			// If needed, create the path
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				_log.info("creating path to file "+filePath);
				if(!file.getParentFile().mkdirs()){
					throw new InnerException("Failed to create path to output file " + filePath);
				}
			}

			return file;
		}
		return null;
	}

	/**
	 * Copies each stream's text into its output field and closes the stream. A failure on stdout
	 * is recorded and does not stop stderr from being handled; the method returns false if any
	 * step failed.
	 */
	private boolean closeStdStreams(LimitedCapacityOutputStream stdOutStream,LimitedCapacityOutputStream stdErrStream, StringBuilder additionalMessage){
		boolean noProblems = true;
		try{
			if (stdOutStream != null) {
				try {
					// flushing and storing the stdout to return value
					stdOutStream.flush();
					processStdOutOutput(stdOutStream.toString());
					// The stored text is capped at MAX_RESULT_STRING characters.
					stdOutOutput = stdOutStream.toString(MAX_RESULT_STRING);
					// Remove color coding (i.e. [0m) from the output

					stdOutOutput = stdOutOutput.replace("[0m", "");
					stdOutStream.close();
				} // end try to flush and close stdout stream

				catch (IOException e) {
					String message = "IOException while trying to flush/close the stdout stream: ".concat(e.getMessage());
					additionalMessage.append(message);
					_log.error(message, e);
					noProblems = false;
				} // end catch IO exception when trying to flush and close stdout stream
			} // end if stdout stream is defined

			if (stdErrStream != null) {
				try {
					stdErrStream.flush();
					stdErrOutput = stdErrStream.toString(MAX_RESULT_STRING);
					// Remove color coding (i.e. [0m) from the output

					stdErrOutput = stdErrOutput.replace("[0m", "");
					stdErrStream.close();
				} // end try to flush and close stderr stream
				catch (IOException e) {
					String message = "IOException while trying to flush/close the stderr stream: ".concat(e.getMessage());
					_log.error(message, e);
					additionalMessage.append(message);
					noProblems = false;
				} // end catch IO exception when trying to flush and close stderr stream
			} // end if stderr stream is defined
			return noProblems;
		} catch (RuntimeException e) {
			_log.error(e.getMessage(), e);
			additionalMessage.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Returns false and appends the error text whenever a stream reports a problem, since
	 * flushAndCloseFiles returns null on success.
	 */
	private boolean closeStdFiles(LimitedCapacityOutputStream stdOutStream,LimitedCapacityOutputStream stdErrStream, StringBuilder additionalMessage){
		boolean noProblems = true;
		try{
			String tempString;

			if (stdOutStream != null) {
				tempString = stdOutStream.flushAndCloseFiles();
				if (tempString != null) {
					additionalMessage.append(tempString);
					noProblems = false;
				}
			} // end try to flush and close stdout file
			// In cases where the two streams are sharing the same file,
			// closing the std-out stream will close the std-err file as well.
			if (stdErrStream != null && (stdOutStream == null || !stdOutStream.isWritingToSameFile(stdErrStream))) {
				tempString = stdErrStream.flushAndCloseFiles();
				if (tempString != null) {
					additionalMessage.append(tempString);
					noProblems = false;
				}

			} // end try to flush and close stderr file
			return noProblems;
		} catch (RuntimeException e) {
			_log.error(e.getMessage(), e);
			additionalMessage.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Turns the success flag into the EnumConfRunResult SUCCESS or FAIL value and hands it to the
	 * private overload.
	 */
	public Result createResult(CommandLine commandLine, boolean success, String additionalMessage, int returnCode, String stdOut) {
		int successCode = success ? EnumConfRunResult.SUCCESS.getValue() : EnumConfRunResult.FAIL.getValue();
		return createResult(commandLine, success, additionalMessage, successCode);
	}

	/**
	 * Stores the puppet run response (or an error response for unexpected exit codes) and returns a result object.
	 */
	private Result createResult(CommandLine commandLine, boolean success, String additionalMessage, int statusCode) {
		_log.debug("Creating Result ");
		_log.debug("return value = " + returnValue);
		_log.debug("stdOutOutput = " + stdOutOutput);

		// The response is chosen by exit code, not by the success flag: a run that exited 2 but
		// failed to close its files still gets a run response, with a FAIL status.
		if(returnValue == EXIT_CODE_SUCCESS0 || returnValue == EXIT_CODE_SUCCESS2){
			configReturnResult = new RunPuppetAgentResponse(stdOutOutput, returnValue, statusCode);
		}else{
			_log.error(stdErrOutput);

			if(stdErrOutput != null)
				configReturnResult = new ConfigurationErrorResponse(stdOutOutput + " " + stdErrOutput);
			else
				configReturnResult = new ConfigurationErrorResponse(stdOutOutput);
		}

		// The real outcome is kept in configReturnResult; the returned BooleanResult is a new
		// object built with no arguments.
		return new BooleanResult();
	}

	public Integer getExpectedReturnValue() {
		return expectedReturnValue;
	}

	/**
	 * @param expectedReturnValue
	 *            the expectedReturnValue to set
	 */
	public void setExpectedReturnValue(Integer expectedReturnValue) {
		this.expectedReturnValue = expectedReturnValue;
	}



	public void setExpectedReturnValues(Integer[] expectedReturnValues) {
		this.expectedReturnValues = expectedReturnValues;
	}

	/**
	 * custom exception class
	 */
	public class InnerException extends Exception {
		private static final long serialVersionUID = -1135845323341415156L;

		public InnerException(String message) {
			super(message);
		}

		public InnerException(String message, Throwable causingException) {
			super(message, causingException);
		}
	}

	/**
	 * @return the returnValue
	 */
	public Integer getReturnValue() {
		return returnValue;
	}

	/**
	 * @return the stdOutFilePath
	 */
	public String getStdOutFilePath() {
		return stdOutFilePath;
	}

	/**
	 * @param stdOutFilePath
	 *            the stdOutFilePath to set
	 */
	public void setStdOutFilePath(String stdOutFilePath) {
		this.stdOutFilePath = stdOutFilePath;
	}

	/**
	 * @return the stdErrFilePath
	 */
	public String getStdErrFilePath() {
		return stdErrFilePath;
	}

	/**
	 * @param stdErrFilePath
	 *            the stdErrFilePath to set
	 */
	public void setStdErrFilePath(String stdErrFilePath) {
		this.stdErrFilePath = stdErrFilePath;
	}

	/**
	 * @return the workDirectory
	 */
	public String getWorkDirectory() {
		return workDirectory;
	}

	/**
	 * @param workDirectory
	 *            the workDirectory to set
	 */
	public void setWorkDirectory(String workDirectory) {
		this.workDirectory = workDirectory;
	}

	/**
	 * @return the environmentVariablesNames
	 */
	public String[] getEnvironmentVariablesNames() {
		return environmentVariablesNames;
	}

	/**
	 * @param environmentVariablesNames
	 *            the environmentVariablesNames to set
	 */
	public void setEnvironmentVariablesNames(String[] environmentVariablesNames) {
		this.environmentVariablesNames = environmentVariablesNames;
	}

	/**
	 * @return the environmentVariablesValues
	 */
	public String[] getEnvironmentVariablesValues() {
		return environmentVariablesValues;
	}

	/**
	 * @param environmentVariablesValues
	 *            the environmentVariablesValues to set
	 */
	public void setEnvironmentVariablesValues(String[] environmentVariablesValues) {
		this.environmentVariablesValues = environmentVariablesValues;
	}

	/**
	 * @return the waitForProcessToFinish
	 */
	public boolean isWaitForProcessToFinish() {
		return waitForProcessToFinish;
	}

	/**
	 * @param waitForProcessToFinish
	 *            the waitForProcessToFinish to set
	 */
	public void setWaitForProcessToFinish(boolean waitForProcessToFinish) {
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	/**
	 * @return the stdOutOutput
	 */
	public String getStdOutOutput() {
		return stdOutOutput;
	}

	/**
	 * @param stdOutOutput
	 *            the stdOutOutput to set
	 */
	public void setStdOutOutput(String stdOutOutput) {
		this.stdOutOutput = stdOutOutput;
	}

	/**
	 * @return the stdErrOutput
	 */
	public String getStdErrOutput() {
		return stdErrOutput;
	}

	/**
	 * @return the discardOldOutputChars
	 */
	public Boolean getDiscardOldOutputChars() {
		return discardOldOutputChars;
	}

	/**
	 * @param discardOldOutputChars
	 *            the discardOldOutputChars to set
	 */
	public void setDiscardOldOutputChars(Boolean discardOldOutputChars) {
		this.discardOldOutputChars = discardOldOutputChars;
	}

	/**
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Stores execute's result with setResult so that getLogicResult can read it later, and returns
	 * this action as the output view.
	 */
	public RunCommandLineLogic.Output executeLogic() {
		Result r = execute();
		setResult(r);

		return this;
	}

	public void setTimeOutDuration(long timeOutDuration) {
		this.timeOutDuration = timeOutDuration;
	}

	public boolean isOverwriteFiles() {
		return overwriteFiles;
	}

	public boolean GetExceedTimeOut() {
		return exceedTimeOut;
	}

	public void setExceedTimeOut(boolean exceedTimeOut) {
		this.exceedTimeOut = exceedTimeOut;
	}

	/**
	 * Reads the result stored by executeLogic, so it has to be called after executeLogic.
	 */
	public ActionResult getLogicResult() {
		return new ActionResult(getResult().isResult(), getResult().getDescription(), getResult().getException());
	}


	private void processStdOutOutput(String stdOutOutput) {
		stdOutOutput.indexOf("(run-id: ");
	}

	/**
	 * Returns only the first line of the file, or null when the file is empty.
	 */
	public static String getCAFormatterVersion(String fileName) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = reader.readLine();
			reader.close();
			return line;
		}
		catch (IOException e) {
			// The rethrown exception's message names the file that could not be read.
			throw new IOException("problem with reading the following file: " + fileName);
		}
	}

	public static String readStringFromFile(String fileName) throws IOException {

		String LINE_SEPERATOR = System.getProperty("line.separator");

		try {
			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = reader.readLine();
			// Each line, the last one included, is followed by the platform line separator, so a
			// file holding "a" and "b" yields "a", a separator, "b" and a separator.
			while (line != null) {
				buffer.append(line);
				buffer.append(LINE_SEPERATOR); //add a line seperator
				line = reader.readLine();}
		reader.close();
		return buffer.toString();
		}
		catch (IOException e) {
			throw new IOException("problem with reading the following file: " + fileName);
		}
	}

	/**
	 * create the caclient.rb file
	 */
	private boolean createCAClientRBFile(String clientRBPath){
		boolean ok = true;
		String LINE_SEPERATOR = System.getProperty("line.separator");

		String fileSeparator = System.getProperty("file.separator");

		String caClientRBPath = clientRBPath + fileSeparator + "caclient.rb";
		_log.info("caclient.rb PATH: " + caClientRBPath);
		File caClientRBFile = new File(caClientRBPath);        

		// Nothing to do if caclient.rb already exists
		if (caClientRBFile.exists()) {
			_log.debug(caClientRBPath + " already exist!");
			return true; }

		PrintWriter printWriter = null;

		try {
			// create a new caclient.rb file
			// read client.rb file from the given folder
			File clientRBFile = new File(clientRBPath + fileSeparator + "client.rb");
			if (clientRBFile.exists()) {
				_log.debug("Retrieve client.rb info.");
				String content = readStringFromFile(clientRBPath + fileSeparator + "client.rb");
				content += LINE_SEPERATOR + "require '" +clientRBPath + fileSeparator + "cara-chef-formatter'"+ LINE_SEPERATOR;
				File caFile = new File(clientRBPath + fileSeparator + "caclient.rb");
				if(caFile.exists()){
					caFile.delete();
					_log.debug("Delete original caclient.rb file.");
				}
				printWriter = new PrintWriter(caFile);
				printWriter.print(content);
				_log.info("New caclient.rb file created.");
			}else{
				_log.error("Can not locate client.rb file under " + clientRBPath);
				ok = false;
			}
		} catch (IOException ex) {
			_log.error("caclient.rb create Error: " + ex.getMessage());
			ok = false;
		}finally {
			try{
				printWriter.close();
			}catch(Exception ex){
				_log.error("caclient.rb create Error: " + ex.getMessage());
				ok = false;
			}
		}
		return ok;
	}

}
