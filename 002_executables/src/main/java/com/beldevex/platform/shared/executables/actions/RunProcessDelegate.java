/*
 * Launches an external program as a child process and turns its outcome into a BooleanResult. The
 * constructor fixes the command, working directory, extra environment, optional stdout/stderr
 * files and whether to wait. execute() builds the command array, applies the environment pairs and
 * starts the process between the DisableWin64redirection calls, reverting in a finally block. When
 * waiting, it drains the output streams to files or discards them and stores the exit code in
 * returnValue, which createResult then checks against expectedReturnValue.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.execution.ExecutionEventListener;
import com.beldevex.platform.shared.datamodel.execution.StepState;
import com.beldevex.platform.shared.datamodel.execution.events.ExecutionEvent;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.DisableWin64redirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunProcessDelegate implements Executable, Runnable {
	private static Logger _log = LoggerFactory.getLogger(RunProcessDelegate.class);

	private final String executablePath;
	private final String workDirectory;
	private final String[] executableArguments;
	/**
	 * Parallel to enviromentVariablesValues: entry i of each forms one variable, and the pairs are
	 * applied only when both arrays are non-null and of equal length.
	 */
	private final String[] enviromentVariablesNames;
	private final String[] enviromentVariablesValues;
	private final String stdOutFilePath;
	private final String stdErrFilePath;
	private final boolean waitForProcessToFinish;
	/**
	 * Null turns off the exit-code check in createResult, so any exit code counts as success.
	 */
	private Long expectedReturnValue = null;
	/**
	 * Set by execute() only when waiting for the process, before createResult reads it; it stays
	 * null in the non-waiting case.
	 */
	private Long returnValue = null;

	public RunProcessDelegate(String executablePath, String workDirectory, String[] executableArguments,
			String[] enviromentVariablesNames, String[] enviromentVariablesValues, String stdOutFilePath,
			String stdErrFilePath, boolean waitForProcessToFinish, Long expectedReturnValue) {
		this.executablePath = executablePath;
		this.workDirectory = workDirectory;
		this.executableArguments = executableArguments;
		this.enviromentVariablesNames = enviromentVariablesNames;
		this.enviromentVariablesValues = enviromentVariablesValues;
		this.stdOutFilePath = stdOutFilePath;
		this.stdErrFilePath = stdErrFilePath;
		this.waitForProcessToFinish = waitForProcessToFinish;
		this.expectedReturnValue = expectedReturnValue;
	}

	@Override
	public void localPreExecution() throws Exception {
		// nothing to do
	}

	@SuppressWarnings("resource")
	@Override
	public Result execute() {
		// this class is used in order to disable 64bit redirection on windows machines
		DisableWin64redirection disabler = new DisableWin64redirection();
		// Every exit from this block passes through the finally clause, including the early
		// failure returns, so the redirection state is reverted whether or not the process
		// started.
		try {
			// If log file names were specified we first need to delete them
			if (stdErrFilePath != null) {
				File file = new File(stdErrFilePath);
				if (file.exists()) {
					_log.info("Deleting given file at path " + stdErrFilePath);
					file.delete();
				}
			}
			if (stdOutFilePath != null) {
				File file = new File(stdOutFilePath);
				if (file.exists()) {
					_log.info("Deleting given file at path " + stdOutFilePath);
					file.delete();
				}
			}
			String[] commandArr = createCommandsArray();
			File startDir = null;
			if (workDirectory != null) {
				startDir = new File(workDirectory);
				// A missing path or a path that is not a directory fails the step before any
				// process starts; a null workDirectory leaves startDir null, which ProcessBuilder
				// takes as the current process's directory.
				if (!startDir.exists() || !startDir.isDirectory()) {
					return new BooleanResult(false, "Specified working direcotory " + workDirectory + " does not exist");
				}
			}
			ProcessBuilder processBuilder = new ProcessBuilder(commandArr).directory(startDir);
			Map<String, String> env = processBuilder.environment();
			// Names {A,B} with values {1} add nothing, because the lengths differ. Matching pairs
			// are put over the inherited environment and override any variable with the same name.
			if ((enviromentVariablesNames == null) == (enviromentVariablesValues == null)
					&& enviromentVariablesNames != null
					&& enviromentVariablesNames.length == enviromentVariablesValues.length) {
				for (int i = 0; i < enviromentVariablesNames.length; i++) {
					env.put(enviromentVariablesNames[i], enviromentVariablesValues[i]);
				}
			}
			final Process process;
			try {
				_log.info("Executing " + Arrays.toString(commandArr) + " from " + startDir + " with environment "
						+ envToString(env));
				disabler.Disable4BitRedirection();
				// A start failure is returned as a failed result here; the finally block still
				// reverts the redirection.
				process = processBuilder.start();
			} catch (IOException e) {
				return new BooleanResult(false, "Could not start the process : " + e.getMessage(), e);
			}
			// When not waiting, both streams are read and discarded and no exit code is recorded, so
			// the result always reports success.
			if (waitForProcessToFinish) {
				_log.info("Waiting for exitcode.");
				StreamTransferer outTransferer = null;
				StreamTransferer errTransferer = null;
				// FileOutputStream creates or truncates the file. The transferer is kept so it can
				// be joined after the process exits.
				if (stdOutFilePath != null) {
					FileOutputStream out = new FileOutputStream(stdOutFilePath);
					InputStream in = process.getInputStream();
					outTransferer = new StreamTransferer(in, out);
					outTransferer.start();
				} else {
					// coz VM has limited buffer, and if we don't read this stream the process might hang
					StreamReader streamReader = new StreamReader(process.getInputStream());
					streamReader.start();
				}
				if (stdErrFilePath != null) {
					FileOutputStream out = new FileOutputStream(stdErrFilePath);
					InputStream in = process.getErrorStream();
					errTransferer = new StreamTransferer(in, out);
					errTransferer.start();
				} else {
					// coz VM has limited buffer, and if we don't read this stream the process might hang
					StreamReader streamReader = new StreamReader(process.getErrorStream());
					streamReader.start();
				}
				// flush standard in so that if tool would start and wait for some response it would not
				// hang the process
				process.getOutputStream().flush();
				process.getOutputStream().close();
				// waitFor blocks until the process exits; an InterruptedException goes to the
				// outer catch and fails the step.
				returnValue = (long) process.waitFor();
				// Joining only after exit ensures the files hold the complete output before the
				// result is built.
				if (outTransferer != null) {
					outTransferer.join();
				}
				if (errTransferer != null) {
					errTransferer.join();
				}
				_log.info("Exit code is " + returnValue);
			} else {
				// The streams are still drained in the background so the process is not blocked on
				// a full pipe, and stdin is closed so the process sees end of input.
				new StreamReader(process.getInputStream()).start();
				new StreamReader(process.getErrorStream()).start();
				process.getOutputStream().close();
			}
		} catch (Exception ex) {
			// Any other failure, such as an unwritable log path or an interrupted wait, becomes a
			// failed result carrying the exception.
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		} finally {
			disabler.Revert64BitRedirection();
		}
		return createResult();
	}

	@Override
	public void localPostExecution() throws Exception {
		// nothing to do
	}

	@Override
	public StepState getState() {
		return null;
	}

	@Override
	public void setState(StepState state) {
	}

	@Override
	public void addExecutionEventListener(ExecutionEventListener listener) {
	}

	@Override
	public void removeExecutionEventListener(ExecutionEventListener listener) {
	}

	@Override
	public void notifyExecutionListeners(ExecutionEvent executionEvent) {
	}

	/**
	 * The step fails only when waiting, an expected value is set, an exit code was recorded and
	 * the two differ. For example, expected 0 with exit 2 gives false with "Return value [2] does
	 * not match..."; expected null with exit 2 gives true. The command line is rebuilt from the
	 * fields so the message shows what was run.
	 */
	private Result createResult() {
		StringBuilder msg = new StringBuilder();
		String cmdLine = getExecutedCmdLine(createCommandsArray());
		msg.append("Process invocation finished. ");
		boolean res = true;
		if (waitForProcessToFinish) {
			if (expectedReturnValue != null && returnValue != null
					&& expectedReturnValue.longValue() != returnValue.longValue()) {
				msg.append("Return value [" + returnValue + "]");
				msg.append(" does not match the expected  return value [").append(expectedReturnValue).append("]");
				res = false;
			} else {
				msg.append("Return value is [" + returnValue + "]");
			}
		}
		msg.append(". Command line executed: ").append(cmdLine);
		_log.info(msg.toString());
		return new BooleanResult(res, msg.toString());
	}

	/**
	 * Joins the entries as key=value in the map's iteration order, e.g. A=1,B=2, and removes the
	 * trailing comma; an empty or null map gives an empty string.
	 */
	private String envToString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			for (String key : map.keySet()) {
				sb.append(key).append('=').append(map.get(key)).append(',');
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		return sb.toString();
	}

	@Override
	public void run() {
	}

	/**
	 * Puts executablePath first and the arguments after it: "/bin/ls" with {"-l","/tmp"} gives
	 * [/bin/ls, -l, /tmp], and null arguments give just the path. Each call builds a new array,
	 * which matters because getExecutedCmdLine overwrites element 0.
	 */
	private String[] createCommandsArray() {
		int size = 1;
		if (executableArguments != null) {
			size += executableArguments.length;
		}
		String[] commandArr = new String[size];
		commandArr[0] = executablePath;
		if (executableArguments != null) {
			System.arraycopy(executableArguments, 0, commandArr, 1, executableArguments.length);
		}
		return commandArr;
	}

	// builds a printable command line, quoting arguments that contain spaces or tabs
	private String getExecutedCmdLine(String[] cmd) {
		// Normalises the executable path through File.getPath and writes it into the caller's
		// array.
		cmd[0] = new File(cmd[0]).getPath();
		StringBuilder cmdbuf = new StringBuilder(80);
		for (int i = 0; i < cmd.length; i++) {
			if (i > 0)
				cmdbuf.append(' ');
			String s = cmd[i];
			// Only arguments containing a space or a tab are quoted; one that already starts and
			// ends with a double quote is kept as it is.
			if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
				if (s.charAt(0) != '"') {
					cmdbuf.append('"');
					cmdbuf.append(s);
					// A trailing backslash gets a second one so it does not sit directly against
					// the closing quote; a path like C:\My Dir\ prints with two backslashes before
					// the quote.
					if (s.endsWith("\\"))
						cmdbuf.append("\\");
					cmdbuf.append('"');
				} else if (s.endsWith("\""))
					/*
					 * The argument has already been quoted.
					 */
					cmdbuf.append(s);
				else
					/*
					 * Unmatched quote for the argument.
					 */;
			} else {
				cmdbuf.append(s);
			}
		}
		return cmdbuf.toString();
	}
}
