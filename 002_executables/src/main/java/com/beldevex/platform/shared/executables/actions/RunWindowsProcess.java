/*
 * Starts an external program through the Windows command interpreter and reports its exit code.
 * execute first checks that the current OS is listed in oses and removes old stdout and stderr
 * files. It then builds a cmd /c command, either as separate arguments or as one quoted string,
 * applies the working directory and optional environment variables, and starts the process. When
 * it waits, the process's streams go to the given files or to background reader threads, the exit
 * code is stored in returnValue, and createResult builds the success message. Every failure
 * becomes a failed BooleanResult instead of an exception.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.MessageUtils;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.utils.general.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Windows Process action
 *
 */
@ActionDescriptor(
		name = "Run Windows Process",
		description = "This step executes the specified executable. " +
				"It is possible to start the process in the background and not wait for it to finish its execution, " +
				"by setting the Wait For Process To Finish input to False, " +
				"this is supported on Windows systems only. " +
				"<br/> The step supports Windows systems only.",
		category = { "OS.Windows", "Processes" }
)
public class RunWindowsProcess extends Action {
	@ParameterDescriptor(description = "The path to the executable to run.", nullable = false, out = false)
	private String executablePath;
	@ParameterDescriptor(description = "The working directory for the executable.", nullable = false, out = false)
	private String workDirectory;
	// This is a Boolean object, so execute treats null the same as false.
	@ParameterDescriptor(description = "Indicates whether to wrap the specified process arguments as one argument," +
			" True for wrap, False to leave as is." +
			" This is for avoiding specific case where one of the arguments contains quotation mark(s) '\"'.", out = false, defaultValueAsString = "False")
	private Boolean wrapArguments = false;
	@ParameterDescriptor(description = "The list of arguments to pass to the executable.", out = false)
	private String[] executableArguments;
	@ParameterDescriptor(description = "A list of environment variables names to be set as the enviroment variables for the created process.", out = false)
	private String[] enviromentVariablesNames;
	// The values are paired with the names by index. They are applied only when both arrays are
	// given and have equal length.
	@ParameterDescriptor(description = "A list of environment variables values to be set as the enviroment variables for the created process," +
			" these values should match the names order in the Enviroment Variables Names input.", out = false)
	private String[] enviromentVariablesValues;
	@ParameterDescriptor(description = "The file path to use to write the output stream of the process.", out = false)
	private String stdOutFilePath;
	@ParameterDescriptor(description = "The file path to use to write the error stream of the process.", out = false)
	private String stdErrFilePath;
	@ParameterDescriptor(description = "Indicates whether to wait for the process to finish its execution or not." +
			" True for wait, False not to wait." +
			" On non-windows systems the step will fail if this input is set to False.", out = false, defaultValueAsString = "True")
	private boolean waitForProcessToFinish = true;
	// Holds -1 until a process that execute waits for exits. If execute does not wait, it keeps
	// that value.
	@ParameterDescriptor(description = "Return value of the finished process. Long Parameter can be used with this output.", in = false, out = true)
	private long returnValue = -1;

	// UtilsPack.filterOS checks this list at the start of execute. An OS that is not listed fails
	// the action before anything is deleted or started.
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses = { "Windows" };
	@ParameterDescriptor(description = "PID of the created process", hidden = true)
	private long pid;
	@ParameterDescriptor(description = "Invoked or not invoked", hidden = true)
	private boolean invokeboolean;

	private static final long serialVersionUID = -1724532455922471580L;

	/** {@inheritDoc} */
	public Result execute() {
		Result result;
		if (!UtilsPack.filterOS(oses)) {
			String osmsg = UtilsPack.join(oses, ", ");
			// The message uses the action's display name, taken from its own ActionDescriptor
			// annotation.
			String msg = MessageUtils.getIncompatibleOSMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), osmsg);
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		try {
			// Old output files are removed before the process starts, so the files written later
			// hold only this run's output.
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
			// size counts the executable plus its arguments and is used only by the unwrapped
			// layout; for example, two arguments give size 3.
			int size = 1;
			if (executableArguments != null) {
				size += executableArguments.length;
			}
			String[] commandArr;
			// Wrapped layout: the executable, quoted when needed, and the arguments are joined
			// with spaces, and the whole line is quoted once. This gives exactly three array
			// entries however many arguments there are.
			if (wrapArguments != null && wrapArguments) {
				// "cmd", "/c" and the single wrapped command line
				commandArr = new String[3];
				commandArr[0] = "cmd";
				commandArr[1] = "/c";
				StringBuilder wrappedArgument = new StringBuilder();
				wrappedArgument.append(GeneralUtils.wrapWithQuotsIfNeeded(executablePath));
				if (executableArguments != null) {
					for (String arg : executableArguments) {
						wrappedArgument.append(" ");
						wrappedArgument.append(arg);
					}
				}
				commandArr[2] = GeneralUtils.wrapWithQuots(wrappedArgument.toString());
			}
			else {
				// Unwrapped layout: size + 2 slots hold cmd, /c, the executable and then each
				// argument unchanged. With two arguments the array has 5 entries, and the
				// arguments land at indexes 3 and 4.
				commandArr = new String[size + 2];
				commandArr[0] = "cmd";
				commandArr[1] = "/c";
				commandArr[2] = GeneralUtils.wrapWithQuotsIfNeeded(executablePath);
				if (executableArguments != null) {
					System.arraycopy(executableArguments, 0, commandArr, 3,
							executableArguments.length);
				}
			}
			// A null working directory leaves startDir null, and ProcessBuilder then starts the
			// child in the current process's working directory.
			File startDir = null;
			if (workDirectory != null) {
				startDir = new File(workDirectory);
				// Only existence is checked here, and this failure is returned without being
				// logged.
				if (!startDir.exists()) {
					return new BooleanResult(false, MessageUtils.getFileNotFoundMessage(this.getClass().getAnnotation(ActionDescriptor.class).name() +
							" - Working Directory", startDir));
				}
			}
			Process process;

			ProcessBuilder processBuilder = new ProcessBuilder(commandArr).directory(startDir);

			// environment variables map used by the created process
			Map<String, String> env = processBuilder.environment();

			// The names and values are applied only when both are non-null and equal in length.
			// One array without the other, or a length mismatch, is skipped without any message,
			// and the inherited environment is kept. put replaces any inherited variable with the
			// same name.
			if (enviromentVariablesNames != null == (enviromentVariablesValues != null)) { // should exist both or neither!
				if (enviromentVariablesNames != null && enviromentVariablesNames.length == enviromentVariablesValues.length) { // if they exist, then lengths should be equal
					for (int i = 0; i < enviromentVariablesNames.length; i++) {
						env.put(enviromentVariablesNames[i], enviromentVariablesValues[i]);
					}
				}
			}

			try {
				// A start failure is reported with the executable path rather than the full
				// command array.
				process = processBuilder.start();
			}
			catch (IOException e) {
				return new BooleanResult(false, MessageUtils.getFailedToStartProcessMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(),
						executablePath, e));
			}
			// When not waiting, the process is left running, its streams are read and discarded,
			// and returnValue stays at -1.
			if (isWaitForProcessToFinish()) {
				_log.info("Waiting for exitcode.");
				StreamReader streamReader;
				StreamTransferer outTransferer = null;
				StreamTransferer errTransferer = null;
				// Each output stream goes either to a file through a StreamTransferer thread or to
				// a StreamReader thread, so the child's pipes are always read while it runs.
				if (stdOutFilePath != null) {
					FileOutputStream out = new FileOutputStream(stdOutFilePath);
					InputStream in = process.getInputStream();
					outTransferer = new StreamTransferer(in, out);
					outTransferer.start();
				}
				else {
					streamReader = new StreamReader(process.getInputStream());
					streamReader.start();
				}
				if (stdErrFilePath != null) {
					FileOutputStream out = new FileOutputStream(stdErrFilePath);
					InputStream in = process.getErrorStream();
					errTransferer = new StreamTransferer(in, out);
					errTransferer.start();
				}
				else {
					streamReader = new StreamReader(process.getErrorStream());
					streamReader.start();
				}
				// Closing the child's stdin right away tells a child that reads input that no
				// input will come.
				process.getOutputStream().flush();
				process.getOutputStream().close();
				// waitFor returns the exit code as an int, which is widened into the long
				// returnValue.
				returnValue = process.waitFor();
				// Joining the transfer threads after the process exits lets the output files
				// receive the remaining output before the result is built.
				if (outTransferer != null) {
					outTransferer.join();
				}
				if (errTransferer != null) {
					errTransferer.join();
				}
				_log.info("Exitcode is " + returnValue);
			} else {
				new StreamReader(process.getInputStream()).start();
				new StreamReader(process.getErrorStream()).start();
				// stdin is closed here too, but nothing waits, so execute returns while the
				// process may still be running.
				process.getOutputStream().close();
			}
		}
		catch (Exception ex) {
			// Any exception from the file setup, the stream handling or the waiting ends up here
			// as a failed result, including an interrupted waitFor or join.
			String msg = MessageUtils.getExceptionOccuredMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), ex);
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}
		// This is reached only after the process started successfully.
		result = createResult();
		return result;
	}

	/**
	 * Method, which creates the result object after command execution
	 *
	 * @return resulting object
	 */
	private Result createResult() {
		StringBuilder msg = new StringBuilder();
		msg.append("Process invocation finished. ");
		// The return value is added only in wait mode; otherwise returnValue still holds its
		// initial -1.
		if (isWaitForProcessToFinish()) {
			msg.append("Return value: " + returnValue);
		}
		_log.info(msg.toString());
		return new BooleanResult(true, msg.toString());
	}

	/**
	 * Getters/Setters
	 */

	public String getWorkDirectory() {
		return workDirectory;
	}

	public void setWorkDirectory(final String workDirectory) {
		this.workDirectory = workDirectory;
	}

	// This accessor pair works on enviromentVariablesNames, the same field that
	// getEnviromentVariablesNames reads.
	public String[] getEvironmentKeys() {
		return enviromentVariablesNames;
	}

	public void setEvironmentKeys(final String[] evironmentKeys) {
		this.enviromentVariablesNames = evironmentKeys;
	}

	// This accessor pair works on enviromentVariablesValues, the same field that
	// getEnviromentVariablesValues reads.
	public String[] getEvironmentValues() {
		return enviromentVariablesValues;
	}

	public void setEvironmentValues(final String[] evironmentValues) {
		this.enviromentVariablesValues = evironmentValues;
	}

	public String getStdOutFilePath() {
		return stdOutFilePath;
	}

	public void setStdOutFilePath(final String stdOutFilePath) {
		this.stdOutFilePath = stdOutFilePath;
	}

	public String getStdErrFilePath() {
		return stdErrFilePath;
	}

	public void setStdErrFilePath(final String stdErrFilePath) {
		this.stdErrFilePath = stdErrFilePath;
	}

	public String getExecutablePath() {
		return executablePath;
	}

	public void setExecutablePath(final String executablePath) {
		this.executablePath = executablePath;
	}

	public String[] getExecutableArguments() {
		return executableArguments;
	}

	public void setExecutableArguments(final String[] executableArguments) {
		this.executableArguments = executableArguments;
	}

	public void setWaitForProcessToFinish(final boolean waitForProcessToFinish) {
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public boolean isWaitForProcessToFinish() {
		return waitForProcessToFinish;
	}


	public String[] getEnviromentVariablesNames() {
		return enviromentVariablesNames;
	}

	public void setEnviromentVariablesNames(final String[] enviromentVariablesNames) {
		this.enviromentVariablesNames = enviromentVariablesNames;
	}

	public String[] getEnviromentVariablesValues() {
		return enviromentVariablesValues;
	}

	public void setEnviromentVariablesValues(final String[] enviromentVariablesValues) {
		this.enviromentVariablesValues = enviromentVariablesValues;
	}

	public long getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(final long returnValue) {
		this.returnValue = returnValue;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(final long pid) {
		this.pid = pid;
	}

	// A standalone routine that prints how a fixed cmd /c command array joins into one quoted
	// command line. execute never calls it.
	public static void main( String[] args ) {
        String[] cmd = {"cmd", "/c", "C:\\packages\\db1\\package\\DB_Motion\\files\\1_MS_Net2.0.exe /q /c:\"install /q\""};

		// Build the quoted command line string.
		StringBuilder cmdbuf = new StringBuilder(80);
		for (int i = 0; i < cmd.length; i++) {
			if (i > 0)
				cmdbuf.append(' ');
			String s = cmd[i];
			// An element with no space or tab is added unquoted; in the fixed array this holds for
			// cmd and /c.
			if (s.indexOf(' ') < 0 && s.indexOf('\t') < 0) {
				cmdbuf.append(s);
			} else if (s.charAt(0) != '"') {
				cmdbuf.append('"');
				cmdbuf.append(s);
				if (s.endsWith("\\"))
					cmdbuf.append("\\");
				cmdbuf.append('"');
			} else if (s.endsWith("\"")) {
				/* The argument has already been quoted. */
				cmdbuf.append(s);
			} else {
				/* Unmatched quote for the argument. */
				throw new IllegalArgumentException();
			}
		}
		// The result is cmd and /c followed by the quoted third element, separated by single
		// spaces.
		String cmdstr = cmdbuf.toString();

		// Print cmdstr content.
		System.out.println(cmdstr);
    }

}
