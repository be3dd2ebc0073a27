/*
 * Runs a user-given command line through the platform shell (cmd /c on Windows, /bin/sh -c
 * elsewhere) using Apache Commons Exec. It can block with an optional timeout or run on a
 * background thread. execute validates input, builds the command, attaches optional stdout/stderr
 * files to two capacity-limited capture streams, and launches the process. It then closes the
 * streams and files and folds every failure into one message. createResult turns the exit code
 * into pass or fail, using either a single expected value or a list read as success or failure
 * codes. Output fields such as returnValue, stdOutOutput and exceedTimeOut are filled as side
 * effects, so read them only after execute or executeLogic returns.
 */
package com.beldevex.platform.shared.executables.actions.exec;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.logics.RunCommandLineLogic;
import com.beldevex.platform.shared.streams.LimitedCapacityOutputStream;
import com.beldevex.platform.shared.util.DisableWin64redirection;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Takes a command line string, runs it, and returns success if return value is equal to the expected.
 * If no return value is expected, will return success upon every return value.
 * Optionally, will wait for the running to finish and catch output from std err and std out, discard it, write it down to a file, or display it
 *
 */
@ActionDescriptor(name = "Run Command Line",
				  description = "This action executes the specified command line as if it was executed from command line shell. It is possible to execute the command line in the background and not wait for it to finish its execution, by setting the Wait For Process To Finish input to False <br/>",
				  category = "Control")
public class RunCommandLine extends Action implements RunCommandLineLogic, RunCommandLineLogic.Output {

	/**
	 * Required. validateInput rejects null or whitespace-only text before anything is built or any
	 * file is opened.
	 */
	@ParameterDescriptor(description = "The command line to run.", nullable = false, out = false, order = 1)
	private String commandLineString;
	/**
	 * Null or blank leaves the executor's default working directory in place. A non-null value is
	 * checked by validateInput and must name an existing directory.
	 */
	@ParameterDescriptor(description = "The working directory to run from.", nullable = true, out = false, order = 3)
	private String workDirectory;

	/**
	 * Paired by index with environmentVariablesValues. If either array is null, no overrides are
	 * applied. If both are given with different lengths, createEnvironmentMap throws and the run
	 * fails.
	 */
	@ParameterDescriptor(name = "Environment Variables Names", description = "A list of environment variables names to be set as the environment variables for the created process.", in = true, out = false, order = 4)
	private String[] environmentVariablesNames;
	@ParameterDescriptor(name = "Environment Variables Values", description = "A list of environment variables values to be set as the environment variables for the created process, these values should match the names order in the Environment Variables Names input.", out = false, order = 5)
	private String[] environmentVariablesValues;
	@ParameterDescriptor(description = "Indicates whether to wait for the process to finish its execution or not. True for wait, False not to wait. On non-windows systems the step might fail if this input is set to False.", out = false, defaultValueAsString = "True", order = 6)
	private boolean waitForProcessToFinish = true;

	/**
	 * Given in seconds. Zero means no timeout; validateInput clamps negatives to zero, and
	 * runCommandLine then installs an infinite watchdog.
	 */
	@ParameterDescriptor(description = "Time to wait for the process in seconds. Relevant only if \"Wait For Process To Finish\" is set to \"True\".", hidden = false, nullable = true, defaultValueAsString = "0", in = true, out = false, order = 7)
	private long timeOutDuration = 0;
	@ParameterDescriptor(description = "The file path to use to write the output stream of the process.", out = false, order = 8)
	private String stdOutFilePath;
	@ParameterDescriptor(description = "The file path to use to write the error stream of the process. Can be set to be the same as stdout", out = false, order = 9)
	private String stdErrFilePath;
	/**
	 * When set, it is also given to the executor as the only accepted exit value. Any other code
	 * then makes the executor throw, and the run is already failing before createResult looks at
	 * the list.
	 */
	@ParameterDescriptor(description = "Expected return value of the finished process. If specified, and actual return value is not equal to expected return codes, step will fail. This field is used if only one return code is expected.", in = true, out = false, order = 12)
	private Integer expectedReturnValue = null;
	/**
	 * Flips the meaning of expectedReturnValues: true makes membership mean success, false makes
	 * membership mean failure.
	 */
	@ParameterDescriptor(description = "If set to 'true', the expected return value list will be used to determine if the command executed successfully. If set to 'false', "
			 + " the expected return value list will be used to determine if the command failed.", defaultValueAsString = "true", order = 13)
	private boolean successReturnList = true;
	@ParameterDescriptor(description = "Expected return values of the finished process. This field is used if only more than one possible return codes are expected.", in = true, out = false, order = 14)
	private Integer[] expectedReturnValues = null;
	/**
	 * Set from the executor's return, or from the exception's exit value when the executor rejects
	 * the code. Stays null if the process never started or the run ended with an IO or timeout
	 * error.
	 */
	@ParameterDescriptor(description = "Exit code of the finished process.", in = false, out = true, order = 1)
	private Integer returnValue = null;
	@ParameterDescriptor(description = "Standard output of the process. Valid only if \"Wait for process to finish\" is set. A maximum of " + MAX_RESULT_STRING + " characters will be returned.", in = false, out = true, order = 2)
	private String stdOutOutput = null;
	@ParameterDescriptor(description = "Standard error of the process. Valid only if \"Wait for process to finish\" is set. A maximum of " + MAX_RESULT_STRING + " characters will be returned..", in = false, out = true, order = 3)
	private String stdErrOutput = null;
	@ParameterDescriptor(description = "Overwrite or append the std out/err files. By default it overwrites the files (if already exist)", in = true, out = false, defaultValueAsString = "True", order = 11)
	private boolean overwriteFiles = true;
	/**
	 * Set to true by runCommandLine whenever the watchdog reports that it killed the process.
	 */
	@ParameterDescriptor(description = "Does command execution timeout occur?",in = false, out = true,order = 20)
	private boolean exceedTimeOut = false;
	/**
	 * Set only by BackgroundProcessRunner, after its streams and files are closed. The waiting
	 * path never sets it.
	 */
	protected transient boolean finished;
	/**
	 * Capacity passed to each LimitedCapacityOutputStream built in execute.
	 */
	protected static final int MAX_STREAM_SIZE = 2000;
	/**
	 * Maximum number of captured characters copied into stdOutOutput and stdErrOutput; it is also
	 * quoted in their parameter descriptions.
	 */
	protected static final int MAX_RESULT_STRING = 256;
	/**
	 * Passed unchanged to both capture streams; how it affects captured output is decided inside
	 * LimitedCapacityOutputStream.
	 */
	protected transient boolean discardOldOutputChars = false;
	
	private static final long serialVersionUID = 2601332593329210111L;

	/**
	 * Steps run in order: validate, build the command, open files, launch, close streams, close
	 * files, build the result. An InnerException or RuntimeException in the first four steps is
	 * logged and appended to the message instead of being thrown. successfulRun is ANDed with each
	 * close, so a close failure also fails the run. Example: a command exiting 3 with
	 * expectedReturnValue 0 throws InnerException, successfulRun stays false, and the message
	 * holds the fail text plus the executor's text.
	 */
	public Result execute()
	{
		boolean successfulRun = false;
		StringBuilder additionalMessage= new StringBuilder();
		CommandLine commandLine = null;
		LimitedCapacityOutputStream stdOutStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE, discardOldOutputChars);
		LimitedCapacityOutputStream stdErrStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE, discardOldOutputChars);
		// Reverting inside the finally restores redirection even when launching throws. In
		// background mode the revert happens as soon as the thread has been started.
		DisableWin64redirection disabler = new DisableWin64redirection();
		try
		{
			try
			{
				validateInput();
				commandLine = createCommandLine();
				initStdFilesAndStreams(stdOutStream, stdErrStream);
				disabler.Disable4BitRedirection();
				try
				{
					// When not waiting, the process runs on a separate thread that closes its own
					// files when done. This method then returns before any exit code exists.
					if(!isWaitForProcessToFinish()){
						BackgroundProcessRunner runner = new BackgroundProcessRunner(stdOutStream,stdErrStream,commandLine);
						runner.start();
					} else{
						runCommandLine(stdOutStream, stdErrStream, commandLine);
					}
				} finally
				{
					disabler.Revert64BitRedirection();
				}
				successfulRun = true;
			}
			catch (InnerException e)
			{
				successfulRun = false;
				_log.error(e.getMessage(), e);
				additionalMessage.append(getFailMessage() + e.getMessage());
				// The cause, such as the executor's ExecuteException, carries its own text, so it
				// is logged and appended on a new line.
				if (e.getCause() != null)
				{
					_log.error("Caused by " + e.getCause().getMessage(), e.getCause());
					additionalMessage.append("<br>").append(e.getCause().getMessage());
				}
			}
			catch (RuntimeException e)
			{
				successfulRun = false;
				_log.error(e.getMessage(),e);
				additionalMessage.append(getFailMessage() + e.getMessage());
			}

			successfulRun = closeStdStreams(stdOutStream, stdErrStream, additionalMessage) && successfulRun;
		}
		finally
		{
			// After a successful background launch, the runner thread closes the files itself. On
			// failure no runner was started, so the files are closed here.
			if(isWaitForProcessToFinish() || !successfulRun){
				successfulRun = closeStdFiles(stdOutStream, stdErrStream, additionalMessage) && successfulRun;
			}
		}
		return createResult(commandLine, successfulRun, additionalMessage.toString());
	}

	protected String getFailMessage(){
		return "Run Command Line action has failed. ";
	}

	protected String getSuccessMessage(){
		return "Run Command Line action has finished successfully.";
	}

	/**
	 * The first array element becomes the executable, and the rest are added with quoting turned
	 * off. This way the shell string reaches cmd or sh exactly as createCommandsArray built it.
	 */
	protected CommandLine createCommandLine()
	{
		String[] commandsArray = createCommandsArray();
		CommandLine commandLine = new CommandLine(commandsArray[0]);
		
		for (int i = 1; i < commandsArray.length; i++)
		{
			commandLine.addArgument(commandsArray[i], false);
		}
		return commandLine;
	}
	
   
	/**
	 * Always returns three elements, making the whole user string one shell argument. Example: the
	 * input echo hi becomes cmd, /c and "echo hi" with the quotes included on Windows, and
	 * /bin/sh, -c, echo hi elsewhere.
	 */
	protected String[] createCommandsArray(){
		String[] command = new String[3];
		if(OSUtils.getLocalOSType()==OSType.WINDOWS){
			command[0] = "cmd";
			command[1] = "/c";
			command[2] = "\"" + commandLineString + "\"";
		} else{
			_log.info("building linux command line");
			command[0] = "/bin/sh";
			command[1] = "-c";
			command[2] = commandLineString;
		}
		return command;
	
	}

	/**
	 * Used for both logs and result text. It prefers the built CommandLine's text and falls back
	 * to the raw input when building never happened. If a non-null masked value is registered for
	 * commandLineString, the whole text is replaced by it, so no part of the real command is
	 * shown.
	 */
	protected String getMaskedCommand(CommandLine commandLine){
		String commandLineString1;
		if (commandLine != null)
		{
			commandLineString1 = commandLine.toString();
		}
		else
		{
			commandLineString1 = this.commandLineString;
		}

		if (hasMaskedValue("commandLineString"))
		{
			String maskedValue = (String) getMaskedValue("commandLineString");
			if (maskedValue != null)
			{
				commandLineString1 = commandLineString1.replace(commandLineString1, maskedValue);
			}
		}
		return commandLineString1;
	}

	public String getCommandLineString()
	{
		return commandLineString;
	}

	public void setCommandLineString(String commandLineString)
	{
		this.commandLineString = commandLineString;
	}

	/**
	 * Non-static inner thread. It calls the outer action's runCommandLine, so returnValue,
	 * exceedTimeOut and the captured output fields are written from this thread.
	 */
	public class BackgroundProcessRunner extends Thread{

		protected transient CommandLine commandLine;
		LimitedCapacityOutputStream stdOutStream, stdErrStream;

		public BackgroundProcessRunner(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, CommandLine commandLine) {
			this.commandLine = commandLine;
			this.stdOutStream = stdOutStream;
			this.stdErrStream = stdErrStream;
		}

        /**
         * Errors can only be logged here, because execute has already built its result. The
         * finally block still closes streams and files and marks finished, whatever the outcome.
         */
        @Override
        public void run(){
            try{
                runCommandLine(stdOutStream, stdErrStream, commandLine);
            }
            catch (InnerException e){
                _log.error(getFailMessage() + e.getMessage(), e);
            }
            catch (RuntimeException e){
                _log.error(getFailMessage() + e.getMessage(), e);
            }
            finally {
                StringBuilder sb = new StringBuilder();
                closeStdStreams(stdOutStream, stdErrStream, sb);
                closeStdFiles(stdOutStream, stdErrStream, sb);
                finished = true;
            }
        }
	}

	/**
	 * Checks run before any file is prepared or process started, so bad input fails the run
	 * without creating output files. It also mutates state: a negative timeout is reset to zero.
	 */
	protected void validateInput() throws InnerException
	{
		if (StringUtils.trimToNull(commandLineString) == null)
		{
			throw new InnerException("Illegal command line string given [" + commandLineString + "]");
		}
		if (timeOutDuration<0){
			timeOutDuration = 0;
		}


		if (getWorkDirectory() != null)
		{
			File startDir = new File(getWorkDirectory());
			if (!startDir.exists() || !startDir.isDirectory())
			{
				throw new InnerException("Specified working directory " + getWorkDirectory() + " does not exist");
			}
		}
	}


	/**
	 * Blocks until the process ends or the watchdog kills it. With expectedReturnValue set, any
	 * other exit code raises ExecuteException; setExitValues(null) turns exit checking off, so
	 * every code is returned normally. A timeout is checked both in the exception path and after a
	 * normal return, because a killed process can still hand back an exit code.
	 */
	protected void runCommandLine(OutputStream stdOutStream, OutputStream stdErrStream, CommandLine commandLine) throws InnerException
	{
		_log.debug(getMaskedCommand(commandLine));
		DefaultExecutor executor = new DefaultExecutor();
		PumpStreamHandler streamHandler = new PumpStreamHandler(stdOutStream, stdErrStream);
		executor.setStreamHandler(streamHandler);
		// Built before launch, so a name/value count mismatch fails the run without starting the
		// process.
		Map<String, String> environment = createEnvironmentMap();
		if (workDirectory != null && !workDirectory.trim().isEmpty())
		{
			executor.setWorkingDirectory(new File(workDirectory));
		}

		if (expectedReturnValue != null) {
			executor.setExitValue(expectedReturnValue);
		} else {
			executor.setExitValues(null);
		}
		
		final ExecuteWatchdog watchdog;
		if (timeOutDuration > 0) {
			// Seconds to milliseconds; for example, 30 becomes 30000.
			watchdog = new ExecuteWatchdog(timeOutDuration * 1000);
		} else {
			watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);			
		} 
		executor.setWatchdog(watchdog);

		
		try {
			returnValue =  executor.execute(commandLine, environment);
		} catch (ExecuteException e) {
			_log.error("Caught execution exception while trying to run command line");
			// A watchdog kill usually surfaces as a failing exit, so it is checked first to report
			// a timeout instead of a plain execution problem.
			if (watchdog.killedProcess()) {
				setExceedTimeOut(true);
				throw new InnerException("Execution stopped due to timeout duration ("+timeOutDuration+" seconds)", e);
			}
			// Kept so the output field and result message still show the rejected code.
			returnValue = e.getExitValue();
			throw new InnerException("Execution problem: " + e.getMessage(), e);
		} catch (IOException ioe) {
			_log.error("Caught exception while trying to run command line");
			throw new InnerException("IO exception while running command line:" + ioe.getMessage(), ioe);
		}
		if (watchdog.killedProcess()) {
			setExceedTimeOut(true);
			throw new InnerException("Execution stopped due to timeout duration ("+timeOutDuration+" seconds)");
		}

	}

	/**
	 * Starts from a copy of this JVM's environment so the child inherits it, then applies the user
	 * pairs in order. A later pair overwrites an earlier one with the same name. Names and values
	 * are trimmed, and a null value becomes an empty string.
	 */
	protected Map<String, String> createEnvironmentMap() throws InnerException{
		Map<String, String> env = new HashMap<>();

		if(System.getenv() != null){
			env.putAll(System.getenv());
		}

		if(getEnvironmentVariablesNames() != null && getEnvironmentVariablesValues() != null){
			if (getEnvironmentVariablesNames().length != getEnvironmentVariablesValues().length){
				throw new InnerException("Invalid input: number of environment variables names must be equal to environment variables values");
			}else{
				for (int i = 0; i < getEnvironmentVariablesNames().length; i++) {
					String param = getEnvironmentVariablesNames()[i].trim();
					String value;
					if (null == getEnvironmentVariablesValues()[i]) value = "";
					else value = getEnvironmentVariablesValues()[i].trim();

					Set<String> envParams = env.keySet();

					// Example: on Windows, a user name "path" updates the existing "Path" entry
					// instead of adding a second key that differs only in case.
					if (OSUtils.isWindows()){ //Case-insensitive environment names on windows OS
						boolean found = false;

						for (String envParam : envParams){
							if (envParam.equalsIgnoreCase(param)){
								env.put(envParam, value);
								found = true;
								break;
							}
						}
						if (!found){
							env.put(param, value);
						}
					}else{
						env.put(param,value);
					}
				}
			}
		}
		return env;
	}

	/**
	 * Prepares the files before launch so the streams can copy output into them while the process
	 * runs. Each file gets its own writer and lock object. When both paths compare equal, stderr
	 * reuses stdout's writer and lock so both streams go through one writer. Writers append when
	 * overwriteFiles is false.
	 */
	protected void initStdFilesAndStreams(LimitedCapacityOutputStream outputStream, LimitedCapacityOutputStream errStream) throws InnerException
	{
		try
		{
			File stdoutFileFile = initStdFile(getStdOutFilePath());
			File stderrFileFile = initStdFile(getStdErrFilePath());

			FileWriter stdoutFileWriter = null;
			Object stdoutMutexLock = new Object();
			Object stderrMutexLock = new Object();
			// File.compareTo compares path names lexicographically, so two paths count as the same
			// file when their trimmed path strings compare equal.
			boolean sameFile = false;
			// handle writing to same file
			if (stderrFileFile != null && stdoutFileFile != null && stderrFileFile.compareTo(stdoutFileFile) == 0)
			{
				sameFile = true;
			}
			if (stdoutFileFile != null)
			{
				stdoutFileWriter = new FileWriter(stdoutFileFile, !isOverwriteFiles());
				outputStream.setOutputFileProperties( stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
			}
			if (stderrFileFile != null && !sameFile)
			{
				FileWriter stderrFileWriter = new FileWriter(stderrFileFile, !isOverwriteFiles());
				errStream.setOutputFileProperties(stderrFileFile, stderrFileWriter, stderrMutexLock);
			}
			else if (sameFile && stdoutFileWriter != null)
			{
				errStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
			}

		}
		catch (IOException e)
		{
			throw new InnerException("Init STD files failed - IO exception: " + e.getMessage(), e);
		}
		catch (InnerException e)
		{
			// Re-wrapped to prefix the message. The original is kept as the cause, so execute logs
			// and reports both texts.
			throw new InnerException("init STD files failed - " + e.getMessage(), e);
		}
	}

	
	/**
	 * Returns null for a null or blank path, meaning no file for that stream. With overwrite set,
	 * an existing file is deleted up front. Missing parent directories are created. If either step
	 * fails, it throws InnerException.
	 */
	private File initStdFile(String filePath) throws IOException, InnerException
	{
		if (filePath != null && !filePath.trim().isEmpty())
		{
			File file = new File(filePath.trim());
			if (file.exists())
			{
				if (isOverwriteFiles())
				{
					_log.info("Deleting given file at path " + filePath);
					if (!file.delete())
					{
						throw new InnerException("Failed to delete existing output file " + filePath);
					}
				}
			}

			if (file.getParentFile() != null && !file.getParentFile().exists())
			{
				_log.info("creating path to file " + filePath);
				if (!file.getParentFile().mkdirs())
				{
					throw new InnerException("Failed to create path to output file " + filePath);
				}
			}
			return file;
		}
		return null;
	}

	/**
	 * Must run before closeStdFiles. Flushes each stream, copies up to MAX_RESULT_STRING
	 * characters into its output field, then closes it. Each stream's IOException is caught
	 * separately, so the other stream is still handled. Any failure makes the return value false
	 * and adds text to the message.
	 */
	private boolean closeStdStreams(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, StringBuilder additionalMessage)
	{
		boolean noProblems = true;
		try
		{
			if (stdOutStream != null)
			{
				try
				{
					stdOutStream.flush();
					stdOutOutput = stdOutStream.toString(MAX_RESULT_STRING);
					stdOutStream.close();
				}
				catch (IOException e)
				{
					String message = "IOException while trying to flush/close the stdout stream: ".concat(e.getMessage());
					additionalMessage.append(message);
					_log.error(message, e);
					noProblems = false;
				}
			}

			if (stdErrStream != null)
			{
				try
				{
					stdErrStream.flush();
					stdErrOutput = stdErrStream.toString(MAX_RESULT_STRING);
					stdErrStream.close();
				}
				catch (IOException e)
				{
					String message = "IOException while trying to flush/close the stderr stream: ".concat(e.getMessage());
					_log.error(message, e);
					additionalMessage.append(message);
					noProblems = false;
				}
			}
			return noProblems;
		}
		catch (RuntimeException e)
		{
			_log.error(e.getMessage(), e);
			additionalMessage.append(e.getMessage());
			return false;
		}
	}

	/**
	 * flushAndCloseFiles returns error text, or null on success. When both streams write the same
	 * file, stderr is skipped so the shared writer is closed only once.
	 */
	private boolean closeStdFiles(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, StringBuilder additionalMessage)
	{
        /*
            This function is called after closeStdStreams,
            to flush and close the output files once the streams were written to them
         */
		boolean noProblems = true;
		try
		{
			if (stdOutStream != null)
			{
				String tempString = stdOutStream.flushAndCloseFiles();
				if (tempString != null)
				{
					additionalMessage.append(tempString);
					noProblems = false;
				}
			}

			if (stdErrStream != null && (stdOutStream == null || !stdOutStream.isWritingToSameFile(stdErrStream)))
			{
				String tempString = stdErrStream.flushAndCloseFiles();
				if (tempString != null)
				{
					additionalMessage.append(tempString);
					noProblems = false;
				}
			}
			return noProblems;
		}
		catch (RuntimeException e)
		{
			_log.error(e.getMessage(), e);
			additionalMessage.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the HTML-style message and may override the incoming success flag from the exit code.
	 * Example: with expectedReturnValues [1,2] and successReturnList false, exit 2 gives failure
	 * and exit 0 gives success. When the list is null or empty, or no exit code was recorded, the
	 * success passed in stands.
	 */
	private Result createResult(CommandLine commandLine, boolean success, String additionalMessage)
	{
		StringBuilder msg = new StringBuilder("<BR>");
		try
		{
			String cmdLine = getMaskedCommand(commandLine);
			if (commandLine != null)
			{
				if (!isWaitForProcessToFinish())
				{
					msg.append("Command line executed without waiting: ").append(cmdLine);
				}
				else
				{
					// Null when the process never produced an exit code, as in a timeout or IO
					// failure; the return line is then left out.
					if (getReturnValue() != null)
					{
						msg.append("Return value: ").append(getReturnValue());
					}


// If no single return value is expected
					if (expectedReturnValue==null) {

						// Only reached when no single value is expected, so the executor accepted
						// every code and this list alone decides.
						if (expectedReturnValues!=null && expectedReturnValues.length > 0) {

							if (getReturnValue() != null) {
								boolean returnCodeIsValid = false;
								for (int i = 0; i < expectedReturnValues.length; i++) {
									if (expectedReturnValues[i].equals(getReturnValue())) {
										returnCodeIsValid = true;
										break;
									}
								}


								if (!returnCodeIsValid) {
									if (successReturnList) {
										//if the code (failed/success) set to 'success'
										msg.append(". Return value is not part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
										success = false;
									} else {
										//if the code (failed/success) set to 'failed'
										msg.append(". Return value is not part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
										success = true;
									}
								} else {
									if (successReturnList) {
										//if the code (failed/success) set to 'success'
										msg.append(". Return value is part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
										success = true;
									} else {
										//if the code (failed/success) set to 'failed'
										msg.append(". Return value is part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
										success = false;
									}
								}
							}

						}
					}

// If a single return value is expected
					else {

						// A mismatch here means the executor already rejected the code and the run
						// was failing. The list check that follows can still turn the result into
						// success. A matching single value skips the list entirely.
						if (getReturnValue() != null && expectedReturnValue.intValue() != getReturnValue().intValue())  {
							msg.append(". Return value is not equal to expected ").append(expectedReturnValue);


							if (expectedReturnValues!=null && expectedReturnValues.length > 0) {

								if (getReturnValue() != null) {
									boolean returnCodeIsValid = false;
									for (int i = 0; i < expectedReturnValues.length; i++) {
										if (expectedReturnValues[i].equals(getReturnValue())) {
											returnCodeIsValid = true;
											break;
										}
									}


									if (!returnCodeIsValid) {
										if (successReturnList) {
											//if the code (failed/success) set to 'success'
											msg.append(". Return value is not part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
											success = false;
										} else {
											//if the code (failed/success) set to 'failed'
											msg.append(". Return value is not part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
											success = true;
										}
									} else {
										if (successReturnList) {
											//if the code (failed/success) set to 'success'
											msg.append(". Return value is part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
											success = true;
										} else {
											//if the code (failed/success) set to 'failed'
											msg.append(". Return value is part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
											success = false;
										}
									}
								}

							}
						}

					}




					// Stdout is left out when a masked value is registered for stdOutOutput;
					// stderr has no such check.
					if (stdOutOutput != null && !hasMaskedValue("stdOutOutput"))
					{
						msg.append("<BR>Std out: ").append(stdOutOutput);
					}

					if (stdErrOutput != null)
					{
						msg.append("<BR>Std err: ").append(stdErrOutput);
					}
					msg.append("<BR>Command line executed: ").append(cmdLine);
				}
			}
			else
			{
				// commandLine is null only when validation failed before the command was built.
				msg.append("Command line was not executed: " + cmdLine);
			}
			// Carries validation, launch and close errors gathered by execute, placed after the
			// exit-code text.
			if (additionalMessage != null)
			{
				msg.append("<BR>").append(additionalMessage);
			}
			_log.info(msg.toString());
			if (success)
			{
				return new BooleanResult(true, getSuccessMessage() + msg.toString());
			}
			else
			{

				return new BooleanResult(false, getFailMessage() + msg.toString());
			}
		}
		catch (RuntimeException e)
		{
			_log.error("Runtime exception during result creation: " + e.getMessage(), e);
			// Keeps whatever part of the message was built before the failure.
			return new BooleanResult(false, "Runtime exception during result creation: " + e.getMessage() + "<br>" + getFailMessage() + msg.toString());
		}
	}

	public Integer getExpectedReturnValue()
	{
		return expectedReturnValue;
	}

	public void setExpectedReturnValue(Integer expectedReturnValue)
	{
		this.expectedReturnValue = expectedReturnValue;
	}
	public void setExpectedReturnValues(Integer[] expectedReturnValues) {this.expectedReturnValues= expectedReturnValues;}

	/**
	 * Runs the action, stores its Result on the action, and returns the action itself as the
	 * Output view.
	 */
	@Override
	public RunCommandLineLogic.Output executeLogic() {
		Result r = execute();
		setResult(r);
		return this;
	}

	/**
	 * Reads the Result stored by executeLogic, so call it after executeLogic.
	 */
	@Override
	public ActionResult getLogicResult() {
		return new ActionResult(getResult().isResult(), getResult().getDescription(), getResult().getException());
	}

	public Integer getReturnValue()
	{
		return returnValue;
	}

	public String getStdOutFilePath()
	{
		return stdOutFilePath;
	}

	public void setStdOutFilePath(String stdOutFilePath)
	{
		this.stdOutFilePath = stdOutFilePath;
	}

	public String getStdErrFilePath()
	{
		return stdErrFilePath;
	}

	public void setStdErrFilePath(String stdErrFilePath)
	{
		this.stdErrFilePath = stdErrFilePath;
	}

	public String getWorkDirectory()
	{
		return workDirectory;
	}

	public void setWorkDirectory(String workDirectory)
	{
		this.workDirectory = workDirectory;
	}

	public String[] getEnvironmentVariablesNames(){
		return environmentVariablesNames;
	}

	public void setEnvironmentVariablesNames(String[] environmentVariablesNames){
		this.environmentVariablesNames = environmentVariablesNames;
	}

	public String[] getEnvironmentVariablesValues() {return environmentVariablesValues;}

	public void setEnvironmentVariablesValues(String[] environmentVariablesValues) {this.environmentVariablesValues = environmentVariablesValues; }

	public boolean isWaitForProcessToFinish()
	{
		return waitForProcessToFinish;
	}

	public void setWaitForProcessToFinish(boolean waitForProcessToFinish)
	{
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public String getStdOutOutput()
	{
		return stdOutOutput;
	}

	public String getStdErrOutput()
	{
		return stdErrOutput;
	}

	public Boolean getDiscardOldOutputChars()
	{
		return discardOldOutputChars;
	}

	public void setDiscardOldOutputChars(Boolean discardOldOutputChars)
	{
		this.discardOldOutputChars = discardOldOutputChars;
	}


	/**
	 * Lets callers of a background run see when the runner thread has finished its cleanup.
	 */
	public boolean isFinished() {
		return finished;
	}

	public void setTimeOutDuration(long timeOutDuration){this.timeOutDuration = timeOutDuration;}

	public boolean isOverwriteFiles(){return overwriteFiles;}

	public boolean GetExceedTimeOut(){return exceedTimeOut;}
	public void setExceedTimeOut(boolean exceedTimeOut) {this.exceedTimeOut = exceedTimeOut;}

	/**
	 * Non-static, so each instance is tied to an action. Serves as the checked error for expected
	 * failures; its message text ends up in the result description.
	 */
	public class InnerException extends Exception
	{

		private static final long serialVersionUID = -1135845323341415156L;

		public InnerException(String message)
		{
			super(message);
		}
		
		public InnerException(String message, Throwable causingException)
		{
			super(message, causingException);
		}
		
		
	}
}
