/*
 * Runs external commands through Apache Commons Exec, either parsed from a string or first written
 * to a temporary script in ./tmp that runs under /bin/sh or as a batch file. All entry points end
 * in runApacheCommandLineHelper, which buffers the merged output, applies an optional watchdog
 * timeout, deletes any script and returns the exit code and output in a RunCmdResponse. A timeout
 * kill becomes a TimeoutException, while a nonzero exit is only logged and returned.
 */
package com.beldevex.platform.shared.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCommandUtils {
	protected static Logger _log = LoggerFactory.getLogger(RunCommandUtils.class);

	public static RunCmdResponse runApacheCommandLineFromFileOnLinux(String command, long timeOutDuration) throws TimeoutException, IOException {
		// The ./tmp directory is resolved against the working directory and must already exist, or
		// createTempFile throws IOException.
		File dstDir = new File("./tmp");
		File tmpFile = File.createTempFile("beldevex", ".sh", dstDir);
		
		writeToFile(tmpFile.getAbsolutePath(), command);
		
		// Handing the script to /bin/sh means the temporary file needs no execute permission.
		CommandLine cmdLine = new CommandLine("/bin/sh");
		cmdLine.addArgument(tmpFile.getAbsolutePath());

		return runApacheCommandLineHelper(command, cmdLine, timeOutDuration, tmpFile);
	}
	
	public static RunCmdResponse runApacheCommandLineFromFileOnWin(String command, long timeOutDuration) throws TimeoutException, IOException{
		File dstDir = new File("./tmp");
		File tmpFile = File.createTempFile("beldevex", ".bat", dstDir);
		
		// The leading @echo off stops cmd from echoing each script line into the captured output.
		writeToFile(tmpFile.getAbsolutePath(), "@echo off\r\n" + command );
		CommandLine cmdLine = new CommandLine(tmpFile);
		
		return runApacheCommandLineHelper(command, cmdLine, timeOutDuration, tmpFile);
		
	}
	
	private static RunCmdResponse runApacheCommandLineHelper(String command, CommandLine cmdLine, long timeOutDuration, File file) throws TimeoutException, IOException{
		RunCmdResponse response;
		ByteArrayOutputStream inMemoryOutputStream = new ByteArrayOutputStream();
		int exitValue = -1;
		String output = "";

		DefaultExecutor executor = new DefaultExecutor();
		// With a single stream given, stdout and stderr are pumped into the same buffer.
		PumpStreamHandler streamHandler = new PumpStreamHandler(inMemoryOutputStream);
		executor.setStreamHandler(streamHandler);

		ExecuteWatchdog watchdog = null;
		// The timeout is in milliseconds, so 5000 kills the process after five seconds; zero or
		// negative means no limit.
		if (timeOutDuration > 0) {
			watchdog = new ExecuteWatchdog(timeOutDuration);
		}
		else {
			watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
		}
		executor.setWatchdog(watchdog);

		response = new RunCmdResponse();

		try {
			_log.debug("Executing command: [" + command + "]");
			exitValue = executor.execute(cmdLine);
			output = inMemoryOutputStream.toString();
		}
		catch (ExecuteException e) {
			// DefaultExecutor throws ExecuteException for any exit value other than 0, so a
			// nonzero exit lands here.
			exitValue = e.getExitValue();

			// killedProcess tells a watchdog kill apart from an ordinary failing exit.
			if (watchdog != null && watchdog.killedProcess()) {
				_log.error("Timeout occurred while executing [" + command + "]");
				throw new TimeoutException("Timeout occurred while executing [" + command + "]");
			}
			else {
				_log.warn("Failed to execute " + command + ". Exit code: " + e.getExitValue() + "Error message: " + e.getMessage(), e);
			}
			
			output = inMemoryOutputStream.toString();
		}
		catch (IOException e) {
			_log.error("Failed to execute " + command + "Error message: " + e.getMessage(), e);
			throw e;
		}
		finally {
			try {
				inMemoryOutputStream.close();
				if (file != null)
					file.delete();
			}
			catch (IOException e) {
				_log.error(e.getMessage(), e);
			}
		}

		_log.info("Execution of command [" + command + "] finished with exit code [" + exitValue + "].");

		response.setExitCode(exitValue);
		response.setRunCommandOutput(output);

		return response;
	}
	
	public static RunCmdResponse runApacheCommandLine(String command, long timeOutDuration) throws TimeoutException, IOException {
		// parse splits on whitespace and quotes without any shell, so pipes and redirection reach
		// the program as literal arguments.
		CommandLine cmdLine = CommandLine.parse(command);
		return runApacheCommandLineHelper(command, cmdLine, timeOutDuration, null);
	}

	public static void writeToFile(String filePath, String message) throws IOException{
		FileWriter out;
		out = new FileWriter(filePath, false);
		out.write(message);
		out.close();
	}
}
