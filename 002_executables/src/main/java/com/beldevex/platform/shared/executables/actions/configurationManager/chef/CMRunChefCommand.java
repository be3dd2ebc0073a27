/*
 * Runs a Chef command line through the local shell and turns its exit code and captured output
 * into a BooleanResult and a configuration response. execute prefixes the knife path to the
 * command, validates the repo and command, and builds a shell CommandLine. It then runs the
 * command through commons-exec, either inline with retries or on a BackgroundProcessRunner thread.
 * Both paths write into two LimitedCapacityOutputStream buffers that may also mirror into files.
 * closeStdStreams copies the buffered text into the output fields, closeStdFiles closes the mirror
 * files, and createResult weighs returnValue against expectedReturnValue and expectedReturnValues
 * to decide success. execute rewrites chefCommandLineString in place, and the outputs stay on the
 * instance after the call.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.logics.RunCommandLineLogic;
import com.beldevex.platform.shared.streams.LimitedCapacityOutputStream;
import com.beldevex.platform.shared.util.DisableWin64redirection;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.RunChefWorkstationCommandResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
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
 * Implements both RunCommandLineLogic and its Output, so executeLogic can return the action itself
 * as the holder of return code, output and result.
 */
public class CMRunChefCommand extends CMChefWorkstationActionBase implements RunCommandLineLogic, RunCommandLineLogic.Output {

    private static final long serialVersionUID = 654715172272331285L;

    /**
     * The whole string is passed to the shell as a single argument; execute prefixes it with the
     * knife path before validation and execution.
     */
    @ParameterDescriptor(name = "Chef Command", description = "Chef command to be executed.", out = false, in = true, nullable = false, hidden = false, order = 130)
    protected String chefCommandLineString;

    /**
     * The loop makes at most retryCount + 1 attempts, and a later attempt runs only while the
     * stdout buffer is still empty; with retryCount 2 there are up to three runs.
     */
    @ParameterDescriptor(name = "Retry Count", description = "Number of retry when command return null.", out = false, in = true, nullable = true, defaultValueAsString = "0", hidden = false, order = 140)
    private int retryCount = 0;

    /**
     * The sleep happens after the second and later attempts finish, not before them, so the first
     * run never waits.
     */
    @ParameterDescriptor(name = "Retry Wait Time", description = "Time (millisecond) to wait between command executions.", out = false, in = true, nullable = true, defaultValueAsString = "10000", hidden = false, order = 150)
    private int retryWaitTime = 10000;

    /**
     * Paired by index with environmentVariablesValues; createEnvironmentMap rejects the pair when
     * the array lengths differ.
     */
    private String[] environmentVariablesNames;

    private String[] environmentVariablesValues;

    /**
     * When false, the command runs on a BackgroundProcessRunner, retries are skipped, and the
     * result only reports that the command was launched.
     */
    private boolean waitForProcessToFinish = true;

    /**
     * In seconds; runCommandLine multiplies it by 1000 for the watchdog, and validateInput clamps
     * negatives to 0, which means no time limit.
     */
    private long timeOutDuration = 0;

    /**
     * Optional file that mirrors stdout; if it names the same path as stdErrFilePath, both streams
     * share one writer.
     */
    private String stdOutFilePath;

    private String stdErrFilePath;

    /**
     * True deletes an existing mirror file and opens the writer without append; false keeps the
     * file and appends to it.
     */
    private boolean overwriteFiles = true;

    /**
     * Set only by runCommandLine when the watchdog has killed the process.
     */
    private boolean exceedTimeOut;

    /**
     * The single exit code commons-exec accepts; any other code makes the run throw. Null turns
     * exit-code checking off and leaves the decision to expectedReturnValues in createResult.
     */
    private Integer expectedReturnValue = 0;

    /**
     * Sets the meaning of expectedReturnValues: true treats the list as success codes, false as
     * failure codes.
     */
    private boolean successReturnList = false;

    /**
     * createResult consults this list only when expectedReturnValue is null or differs from the
     * actual return value.
     */
    private Integer[] expectedReturnValues = null;

    /**
     * Stays null when the process never reached an exit; for a rejected exit code it is taken from
     * the ExecuteException before the failure is thrown.
     */
    @ParameterDescriptor(name = "Chef Command Return Code", description = "Exit code of the finished process.", in = false, out = true, order = 1)
    private Integer returnValue = null;

    @ParameterDescriptor(name = "Command Standard Output", description = "Standard output of the process.", in = false, out = true, order = 2)
    private String stdOutOutput = null;

    @ParameterDescriptor(name = "Command Standard Error", description = "Standard error of the process.", in = false, out = true, order = 3)
    private String stdErrOutput = null;

    /**
     * Set by BackgroundProcessRunner once it has run and closed its streams; foreground runs never
     * set it.
     */
    protected transient boolean finished;

    /**
     * Capacity handed to each LimitedCapacityOutputStream when execute creates it.
     */
    protected static final int MAX_STREAM_SIZE = 2000000;

    /**
     * Cap passed to toString when the buffered output is copied into stdOutOutput and
     * stdErrOutput.
     */
    protected static final int MAX_RESULT_STRING = 2000000;

    /**
     * Read only when execute creates the two buffers, so changing it during a run does not affect
     * that run's streams.
     */
    protected transient boolean discardOldOutputChars = false;

    /**
     * Never lets an InnerException or RuntimeException from validation or execution escape; each
     * is logged and folded into the message that createResult puts in the returned BooleanResult.
     */
    public Result execute() {
        boolean successfulRun = false;
        StringBuilder additionalMessage = new StringBuilder();
        CommandLine commandLine = null;
        // The buffers are created once per call and shared by every retry, which is why the retry
        // loop can test stdOutStream.size() to see whether an earlier attempt produced output.
        LimitedCapacityOutputStream stdOutStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE, discardOldOutputChars);
        LimitedCapacityOutputStream stdErrStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE, discardOldOutputChars);
        // Redirection is disabled around each run and reverted in a finally block, so it is
        // restored even when runCommandLine throws.
        DisableWin64redirection disabler = new DisableWin64redirection();
        // clMessage, not commandLine, is what reaches createResult; it gains the full command as
        // one unquoted argument only when the run ends without an exception.
        CommandLine clMessage = new CommandLine("Command");

        try {
            try {
                // The knife path is joined with the OS separator; knife path "/opt/chef/bin" and
                // command "knife node list" become "/opt/chef/bin/knife node list".
                if (getKnifePath() != null && !getKnifePath().isEmpty()) {
                    if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
                        this.chefCommandLineString = getKnifePath() + "\\" + this.chefCommandLineString;
                    } else {
                        this.chefCommandLineString = getKnifePath() + "/" + this.chefCommandLineString;
                    }
                }
                // Validation runs after the prefixing, so the " ca recipes -E " check in
                // validateInput sees the prefixed string.
                validateInput();
                commandLine = createCommandLine();
                _log.info("Running Command " + getMaskedCommand(commandLine));
                // Retries happen only on an empty stdout. With retryCount 1, if attempt 0 prints
                // anything, attempt 1 is skipped. An InnerException from any attempt leaves the
                // loop at once through the outer catch, so failures are never retried.
                for (int i = 0; i < this.retryCount + 1; i++) {
                    if (stdOutStream.size() == 0) {
                        try {
                            // The file mirrors are set up again on every attempt; with
                            // overwriteFiles set, initStdFile deletes the file the previous
                            // attempt wrote.
                            initStdFilesAndStreams(stdOutStream, stdErrStream);
                            disabler.Disable4BitRedirection();
                            try {
                                if (!isWaitForProcessToFinish()) {
                                    // The runner thread takes over the shared buffers and their
                                    // closing, and the break ends the loop so no retry can follow
                                    // a background launch.
                                    BackgroundProcessRunner runner = new BackgroundProcessRunner(stdOutStream, stdErrStream, commandLine);
                                    runner.start();
                                    break;
                                } else {
                                    runCommandLine(stdOutStream, stdErrStream, commandLine);
                                }
                            } finally {
                                disabler.Revert64BitRedirection();
                            }
                            // Reached only after a retry has run, so the wait separates a retry
                            // from the next attempt rather than preceding it.
                            if (i > 0) {
                                Thread.sleep(this.retryWaitTime);
                                _log.debug("Retry the command: " + getMaskedCommand(commandLine));
                            }
                        } catch (InterruptedException ex) {

                        }
                    }
                }
                // Reached only if every attempt finished without an exception, which is the only
                // way successfulRun becomes true here.
                clMessage.addArgument(commandLine.toString(), false);
                successfulRun = true;
            } catch (InnerException e) {
                successfulRun = false;
                _log.error(e.getMessage(), e);
                additionalMessage.append(getFailMessage() + e.getMessage());

                if (e.getCause() != null) {
                    _log.error("Caused by " + e.getCause().getMessage(), e.getCause());
                    additionalMessage.append("<br>").append(e.getCause().getMessage());
                }
            } catch (RuntimeException e) {
                successfulRun = false;
                _log.error(e.getMessage(), e);
                additionalMessage.append(getFailMessage() + e.getMessage());
            }

            // Stream capture runs even after a failure, so stdOutOutput and stdErrOutput are
            // filled for the result message. A close problem turns a successful run into a
            // failure. A background run that started cleanly leaves it to BackgroundProcessRunner.
            if (isWaitForProcessToFinish() || !successfulRun) {
                successfulRun = (closeStdStreams(stdOutStream, stdErrStream, additionalMessage) && successfulRun);
            }
        } finally {
            // if we decided not to wait for the process to terminate - i expect the background runner to do it
            if (isWaitForProcessToFinish() || !successfulRun) {
                successfulRun = (closeStdFiles(stdOutStream, stdErrStream, additionalMessage) && successfulRun);
            }
        }

        // The success flag passed here may still be changed by createResult's return-code rules.
        return createResult(clMessage, successfulRun, additionalMessage.toString());
    }

    /**
     * Overridable prefix for the text of every failed result, including those built from
     * exceptions.
     */
    protected String getFailMessage() {
        return "Run Command Line action has failed. ";
    }

    /**
     * Overridable prefix for the text of a successful result.
     */
    protected String getSuccessMessage() {
        return "Run Command Line action has finished successfully.";
    }

    /**
     * The first array element becomes the executable; the others are added with quoting handling
     * off, so commons-exec passes the shell argument as built.
     */
    protected CommandLine createCommandLine() {
        String[] commandsArray = createCommandsArray();

        CommandLine commandLine = new CommandLine(commandsArray[0]);

        for (int i = 1; i < commandsArray.length; i++) {
            commandLine.addArgument(commandsArray[i], false);
        }

        return commandLine;
    }

    /**
     * Always yields three elements: shell, command flag, whole command. On Windows "knife node
     * list" becomes cmd, /c, "\"knife node list\""; elsewhere it becomes /bin/sh, -c, knife node
     * list.
     */
    protected String[] createCommandsArray() {
        String[] command = new String[3];

        if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
            command[0] = "cmd";
            command[1] = "/c";
            command[2] = "\"" + this.chefCommandLineString + "\"";
        } else {
            _log.info("building linux command line");
            command[0] = "/bin/sh";
            command[1] = "-c";
            command[2] = this.chefCommandLineString;
        }

        return command;
    }

    /**
     * If a masked value exists for "chefCommandLineString", the whole command string is replaced by
     * it, not just the secret part. Used for logging and the result text.
     */
    protected String getMaskedCommand(CommandLine commandLine) {
        String commandLineString;
        // A null command line falls back to the raw command string, so masking still applies
        // before a CommandLine exists.
        if (commandLine != null) {
            commandLineString = commandLine.toString();
        } else {
            commandLineString = this.chefCommandLineString;
        }

        if (hasMaskedValue("chefCommandLineString")) {
            String maskedValue = (String) getMaskedValue("chefCommandLineString");
            if (maskedValue != null) {
                commandLineString = commandLineString.replace(commandLineString, maskedValue);
            }
        }
        return commandLineString;
    }

    /**
     * The accessor name differs from the field it reads and writes, chefCommandLineString.
     */
    public String getCommandLineString() {
        return this.chefCommandLineString;
    }

    public void setCommandLineString(String commandLineString) {
        this.chefCommandLineString = commandLineString;
    }


    /**
     * A non-static inner class, so it reads and writes the outer action's fields, such as
     * returnValue, the output strings and finished. Its failures are only logged, because execute
     * has already returned its result.
     */
    public class BackgroundProcessRunner extends Thread {

        /**
         * Transient, following the outer class's field of the same kind.
         */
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
                // Blocks this thread, not the caller, until the process exits or the watchdog
                // kills it.
                runCommandLine(stdOutStream, stdErrStream, commandLine);
            } catch (InnerException e) {
                _log.error(getFailMessage() + e.getMessage(), e);
            } catch (RuntimeException e) {
                _log.error(getFailMessage() + e.getMessage(), e);
            } finally {
                // The close messages gathered here are discarded; only the logs and the output
                // fields record what happened after launch.
                StringBuilder sb = new StringBuilder();
                closeStdStreams(stdOutStream, stdErrStream, sb);
                closeStdFiles(stdOutStream, stdErrStream, sb);
                // Set in finally, so isFinished turns true after a failed run as well as a
                // successful one.
                finished = true;
            }
        }

    }

    /**
     * Checks run in order: non-blank command, timeout clamp, working directory and workstation,
     * then plugin install; the first failure is thrown as an InnerException.
     */
    protected void validateInput() throws InnerException {
        if (StringUtils.trimToNull(this.chefCommandLineString) == null) {
            throw new InnerException("Illegal command line string given [" + this.chefCommandLineString + "]");
        }
        // A negative timeout is clamped to 0, which runCommandLine treats as no time limit.
        if (timeOutDuration < 0) {
            timeOutDuration = 0;
        }

        // A blank or null working directory skips both the directory check and the workstation
        // validation.
        if (this.getWorkDirectory() != null && !this.getWorkDirectory().trim().isEmpty()) {
            File startDir = new File(this.getWorkDirectory());
            if (!(startDir.exists()) || !(startDir.isDirectory())) {
                throw new InnerException("Specified working directory " + this.getWorkDirectory() + " does not exist");
            }
            // validate the Chef repo workstation (.chef/knife.rb and the knife executable)
            String validateResult;
            // The knife executable is looked up as knife.bat on Windows and plain knife elsewhere,
            // under the knife path.
            if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
                validateResult = validateChefWorkstation(this.getWorkDirectory(), this.getKnifePath() + "\\" + "knife.bat");
            } else {
                validateResult = validateChefWorkstation(this.getWorkDirectory(), this.getKnifePath() + "/" + "knife");
            }
            // validateChefWorkstation returns null when the workstation is usable, otherwise a
            // short code string, which becomes the exception message here.
            if (validateResult != null) {
                throw new InnerException(validateResult);
            }
        }

        // Plain substring match on the prefixed command, so "knife ca recipes -E prod" triggers
        // the install; it runs even when no working directory is set.
        if (this.chefCommandLineString.contains(" ca recipes -E ")) {
            if (!copyCaPlugin(this.getWorkDirectory())) {
                _log.error(String.format("Unable to install CA plugin for Chef Knife command in repo %s", this.getWorkDirectory()));
                throw new InnerException("UNABLE_TO_INSTALL_KNIFE_PLUGIN");
            }
        }
    }

    /**
     * Checks in order that .chef/knife.rb exists, that it is at most 102400 bytes, and that the
     * knife executable exists, returning NO_KNIFE_RB, KNIFE_FILE_TOO_LARGE or NO_KNIFE_EXEC for
     * the first check that fails.
     */
    public String validateChefWorkstation(String workingDirectory, String commandlineFullPath) {
        String knifeRBFilePath = null;
        if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
            // Avoids a doubled separator: "C:\repo\" gives "C:\repo\.chef\knife.rb" and "C:\repo"
            // gives the same path.
            if (workingDirectory.endsWith("\\"))
                knifeRBFilePath = workingDirectory + ".chef\\knife.rb";
            else
                knifeRBFilePath = workingDirectory + "\\.chef\\knife.rb";
        } else {
            if (workingDirectory.endsWith("/"))
                knifeRBFilePath = workingDirectory + ".chef/knife.rb";
            else
                knifeRBFilePath = workingDirectory + "/.chef/knife.rb";
        }

        _log.debug("validate Chef, knifeRBFilePath =  " + knifeRBFilePath);
        // validate knife.rb exists
        File file = new File(knifeRBFilePath);
        if (file.exists()) {
            // validate knife.rb size
            if (file.length() > 102400) {
                return "KNIFE_FILE_TOO_LARGE";
            }
            // check knife command locations
            File knifeLocation = new File(commandlineFullPath);
            if (!knifeLocation.exists()) {
                _log.error(String.format("Knife executable does not exists %s", commandlineFullPath));
                return "NO_KNIFE_EXEC";
            } else {
                _log.info(String.format("Knife executable found %s", commandlineFullPath));
            }
        } else {
            return "NO_KNIFE_RB";
        }

        return null;
    }

    /**
     * Runs the command synchronously and stores the exit code in returnValue. A rejected exit
     * code, a timeout or an I/O error is raised as an InnerException.
     */
    protected void runCommandLine(OutputStream stdOutStream, OutputStream stdErrStream, CommandLine commandLine) throws InnerException {
        _log.debug(getMaskedCommand(commandLine));

        DefaultExecutor executor = new DefaultExecutor();

        // PumpStreamHandler copies the process's stdout and stderr into the two given streams
        // while it runs.
        PumpStreamHandler streamHandler = new PumpStreamHandler(stdOutStream, stdErrStream);

        executor.setStreamHandler(streamHandler);

        Map<String, String> environment = createEnvironmentMap();

        // chefRepoPath is the same value as getWorkDirectory; when it is blank, the process starts
        // in the JVM's current directory.
        if (this.chefRepoPath != null && !this.chefRepoPath.trim().isEmpty())
            executor.setWorkingDirectory(new File(this.chefRepoPath));

        // With an expected value, commons-exec throws ExecuteException for any other exit code.
        // Passing null to setExitValues turns that check off, so every exit code returns normally.
        if (this.expectedReturnValue != null) {
            executor.setExitValue(this.expectedReturnValue);
        } else {
            executor.setExitValues(null);
        }
        ExecuteWatchdog watchdog = null;
        // The timeout is in seconds; 30 becomes a 30000 ms watchdog.
        if (timeOutDuration > 0) {
            watchdog = new ExecuteWatchdog(this.timeOutDuration * 1000);
        } else {
            watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        }

        executor.setWatchdog(watchdog);

        try {

            // An explicit environment map replaces the inherited environment, which is why
            // createEnvironmentMap starts from a copy of System.getenv.
            returnValue = executor.execute(commandLine, environment);

        } catch (ExecuteException e) {
            _log.error("Caught execution exception while trying to run command line");
            // A watchdog kill also surfaces as an ExecuteException, so the watchdog is checked
            // first to report a timeout instead of a generic failure.
            if (watchdog.killedProcess()) {
                setExceedTimeOut(true);
                throw new InnerException("Execution stopped due to timeout duration (" + timeOutDuration + " seconds)", e);
            }
            // The rejected exit code is stored before throwing, so createResult can still print it
            // and test it against expectedReturnValues.
            returnValue = e.getExitValue();
            throw new InnerException("Execution problem: " + e.getMessage(), e);
        } catch (IOException ioe) {
            _log.error("Caught exception while trying to run command line");
            throw new InnerException("IO exception while running command line:" + ioe.getMessage(), ioe);
        }

        // When exit codes are unchecked, or a killed process's code happens to be accepted,
        // execute returns normally, so the watchdog is checked again here.
        if (watchdog.killedProcess()) {
            setExceedTimeOut(true);
            throw new InnerException("Execution stopped due to timeout duration (" + timeOutDuration + " seconds)");
        }
    }

    /**
     * Starts from the JVM's environment and overlays the configured pairs. Names are trimmed, and
     * a null value becomes an empty string. If either array is null, nothing is overlaid.
     */
    protected Map<String, String> createEnvironmentMap() throws InnerException {

        Map<String, String> env = new HashMap<String, String>();

        if (System.getenv() != null) {
            env.putAll(System.getenv());
        }

        if (getEnvironmentVariablesNames() != null && getEnvironmentVariablesValues() != null) {

            // The arrays must be equal in length; for example, two names with one value fail
            // before any variable is set.
            if (getEnvironmentVariablesNames().length != getEnvironmentVariablesValues().length) {
                throw new InnerException("Invalid input: number of environment variables names must be equal to environment variables values");
            }

            for (int i = 0; i < getEnvironmentVariablesNames().length; i++) {
                String param = getEnvironmentVariablesNames()[i].trim();
                String value = null == getEnvironmentVariablesValues()[i] ? "" : getEnvironmentVariablesValues()[i].trim();
                Set<String> envParams = env.keySet();
                // Windows environment names ignore case, so an existing key is overwritten under
                // its own spelling; "path" updates "Path" instead of adding a second entry.
                if (OSUtils.isWindows()) {
                    boolean found = false;
                    for (String envParam : envParams) {
                        if (envParam.equalsIgnoreCase(param)) {
                            env.put(envParam, value);
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        env.put(param, value);
                } else
                    env.put(param, value);
            }
        }
        return env;
    }

    /**
     * Both mirror files are optional. When both paths name the same file, stderr reuses stdout's
     * writer and lock, so both streams write into one file through one writer.
     */
    protected void initStdFilesAndStreams(LimitedCapacityOutputStream outputStream, LimitedCapacityOutputStream errStream) throws InnerException {
        try {
            File stdoutFileFile = initStdFile(getStdOutFilePath());
            File stderrFileFile = initStdFile(getStdErrFilePath());
            FileWriter stdoutFileWriter = null;
            Object stdoutMutexLock = new Object();
            Object stderrMutexLock = new Object();
            boolean sameFile = false;
            if (stderrFileFile != null && stdoutFileFile != null) {
                // File.compareTo compares path strings, so "out.log" and "./out.log" count as
                // different files and get separate writers.
                if (stderrFileFile.compareTo(stdoutFileFile) == 0) {
                    sameFile = true;
                }
            }
            if (stdoutFileFile != null) {
                // The append flag is the inverse of overwriteFiles; when overwriting, initStdFile
                // has already deleted the old file.
                stdoutFileWriter = new FileWriter(stdoutFileFile, !isOverwriteFiles());
                outputStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
            }
            if (stderrFileFile != null && !sameFile) {
                FileWriter stderrFileWriter = new FileWriter(stderrFileFile, !isOverwriteFiles());
                errStream.setOutputFileProperties(stderrFileFile, stderrFileWriter, stderrMutexLock);
            } else if (sameFile && stdoutFileWriter != null) {
                errStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
            }
        } catch (IOException e) {
            throw new InnerException("Init STD files failed - IO exception: " + e.getMessage(), e);
        } catch (InnerException e) {
            throw new InnerException("init STD files failed - " + e.getMessage(), e);
        }
    }

    /**
     * Returns null for a null or blank path, meaning no mirror file. Otherwise it deletes an
     * existing file when overwriting and creates missing parent directories, throwing an
     * InnerException if either step fails.
     */
    private File initStdFile(String filePath) throws IOException, InnerException {
        if (filePath != null && !filePath.trim().isEmpty()) {

            File file = new File(filePath);

            if (file.exists() && isOverwriteFiles()) {
                _log.info("Deleting given file at path " + filePath);

                if (!file.delete()) {
                    throw new InnerException("Failed to delete existing output file " + filePath);
                }
            }

            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                _log.info("creating path to file " + filePath);

                if (!file.getParentFile().mkdirs()) {
                    throw new InnerException("Failed to create path to output file " + filePath);
                }
            }

            return file;

        } else {
            return null;
        }
    }

    /**
     * Each stream is handled in its own try block, so a stdout failure still lets stderr be
     * captured. Any IOException or RuntimeException makes the method return false and appends its
     * message.
     */
    private boolean closeStdStreams(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, StringBuilder additionalMessage) {

        boolean noProblems = true;

        try {
            if (stdOutStream != null) {
                try {
                    stdOutStream.flush();
                    // The text is read after flush and before close, capped at MAX_RESULT_STRING.
                    this.stdOutOutput = stdOutStream.toString(MAX_RESULT_STRING);
                    stdOutStream.close();
                } catch (IOException e) {
                    String message = "IOException while trying to flush/close the stdout stream: ".concat(e.getMessage());

                    additionalMessage.append(message);
                    _log.error(message, e);
                    noProblems = false;
                }
            }

            if (stdErrStream != null) {
                try {
                    stdErrStream.flush();
                    // Same order as for stdout: flush, copy capped text into stdErrOutput, then
                    // close.
                    this.stdErrOutput = stdErrStream.toString(MAX_RESULT_STRING);
                    stdErrStream.close();
                } catch (IOException e) {
                    String message = "IOException while trying to flush/close the stderr stream: ".concat(e.getMessage());

                    _log.error(message, e);
                    additionalMessage.append(message);
                    noProblems = false;
                }
            }

            return noProblems;
        } catch (RuntimeException e) {
            _log.error(e.getMessage(), e);
            additionalMessage.append(e.getMessage());
            return false;
        }
    }

    /**
     * flushAndCloseFiles returns an error text or null; any text marks the close as failed and is
     * appended to the message.
     */
    private boolean closeStdFiles(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, StringBuilder additionalMessage) {

        boolean noProblems = true;

        try {
            if (stdOutStream != null) {
                String tempString = stdOutStream.flushAndCloseFiles();
                if (tempString != null) {
                    additionalMessage.append(tempString);
                    noProblems = false;
                }
            }

            // When both streams share one mirror file, only the stdout stream closes it, so the
            // shared writer is closed once.
            if (stdErrStream != null && (stdOutStream == null || !stdOutStream.isWritingToSameFile(stdErrStream))) {
                String tempString = stdErrStream.flushAndCloseFiles();
                if (tempString != null) {
                    additionalMessage.append(tempString);
                    noProblems = false;
                }
            }

            return noProblems;
        } catch (RuntimeException e) {
            _log.error(e.getMessage(), e);
            additionalMessage.append(e.getMessage());

            return false;
        }
    }

    /**
     * Builds the <BR>-separated message and may change success according to the return-code rules.
     * It also sets configReturnResult to a success or error response to match the returned
     * BooleanResult.
     */
    private Result createResult(CommandLine commandLine, boolean success, String additionalMessage) {
        StringBuilder msg = new StringBuilder("<BR>");

        try {
            String cmdLine = getMaskedCommand(commandLine);
            if (commandLine != null) {
                // A background launch reports only the masked command, because no return value or
                // output exists yet.
                if (!isWaitForProcessToFinish()) {
                    msg.append("Command line executed without waiting: ").append(cmdLine);
                } else {
                    if (getReturnValue() != null) {
                        msg.append("Return value: ").append(getReturnValue());
                    }
                    // With no single expected value, the list alone decides. With
                    // successReturnList true and list [0, 2], return value 2 succeeds; with
                    // successReturnList false and list [1], return value 3 also succeeds, since it
                    // is not a listed failure code.
                    if (this.expectedReturnValue == null) {
                        if (expectedReturnValues != null && expectedReturnValues.length > 0 && getReturnValue() != null) {
                            boolean returnCodeIsValid = false;
                            for (int i = 0; i < expectedReturnValues.length; i++) {
                                if (expectedReturnValues[i].equals(getReturnValue())) {
                                    returnCodeIsValid = true;
                                    break;
                                }
                            }
                            if (!returnCodeIsValid) {

                                if (successReturnList) {
                                    msg.append(". Return value is not part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = false;
                                } else {
                                    msg.append(". Return value is not part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = true;
                                }
                            } else {
                                if (successReturnList) {
                                    msg.append(". Return value is part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = true;
                                } else {
                                    msg.append(". Return value is part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = false;
                                }
                            }
                        }
                    } else if (getReturnValue() != null && this.expectedReturnValue.intValue() != getReturnValue().intValue()) {
                        msg.append(". Return value is not equal to expected ").append(this.expectedReturnValue);
                        // The list can override the run's own failure. If expectedReturnValue is 0
                        // and the process exits 2, runCommandLine throws and success arrives
                        // false; but with successReturnList true and list [2], success becomes
                        // true here.
                        if (expectedReturnValues != null && expectedReturnValues.length > 0 && getReturnValue() != null) {
                            boolean returnCodeIsValid = false;
                            for (int i = 0; i < expectedReturnValues.length; i++) {
                                if (expectedReturnValues[i].equals(getReturnValue())) {
                                    returnCodeIsValid = true;
                                    break;
                                }
                            }
                            if (!returnCodeIsValid) {
                                if (successReturnList) {
                                    msg.append(". Return value is not part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = false;
                                } else {
                                    msg.append(". Return value is not part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = true;
                                }
                            } else {
                                if (successReturnList) {
                                    msg.append(". Return value is part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = true;
                                } else {
                                    msg.append(". Return value is part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                                    success = false;
                                }
                            }
                        }
                    }

                    // Stdout text is left out of the message when a masked value is registered for
                    // stdOutOutput.
                    if (this.stdOutOutput != null && !hasMaskedValue("stdOutOutput")) {
                        msg.append("<BR>Std out: ").append(stdOutOutput);
                    }

                    if (this.stdErrOutput != null) {
                        msg.append("<BR>Std err: ").append(stdErrOutput);
                    }
                    // Uses the masked form, so a masked command never appears in the result text.
                    msg.append("<BR>Command line executed: ").append(cmdLine);
                }
            } else {
                msg.append("Command line was not executed: " + cmdLine);
            }

            // Exception and close messages gathered in execute are appended after the command
            // details.
            if (additionalMessage != null) {
                msg.append("<BR>").append(additionalMessage);
            }

            _log.info(msg.toString());
            _log.info("Success " + success);
            if (success) {
                _log.info("Creating Configuration Response");
                // The same text goes into both the configuration response and the BooleanResult;
                // on failure the response carries only a fixed message.
                this.configReturnResult = new RunChefWorkstationCommandResponse(getSuccessMessage() + msg.toString());
                return new BooleanResult(true, getSuccessMessage() + msg.toString());
            } else {
                _log.info("Creating Configuration Error Response");
                this.configReturnResult = new ConfigurationErrorResponse("There was an error running the command");
                return new BooleanResult(false, getFailMessage() + msg.toString());
            }
        } catch (RuntimeException e) {
            _log.error("Runtime exception during result creation: " + e.getMessage(), e);
            this.configReturnResult = new ConfigurationErrorResponse("Runtime exception during result creation");
            return new BooleanResult(false, "Runtime exception during result creation: " + e.getMessage() + "<br>" + getFailMessage() + msg.toString());
        }
    }

    public Integer getExpectedReturnValue() {
        return expectedReturnValue;
    }

    public void setExpectedReturnValue(Integer expectedReturnValue) {
        this.expectedReturnValue = expectedReturnValue;
    }

    public void setExpectedReturnValues(Integer[] expectedReturnValues) {
        this.expectedReturnValues = expectedReturnValues;
    }

    /**
     * Stores the result with setResult, so getLogicResult can only be used after this has run.
     */
    public RunCommandLineLogic.Output executeLogic() {
        Result r = execute();
        setResult(r);

        return this;
    }

    /**
     * Copies the stored Result's flag, description and exception into an ActionResult.
     */
    public ActionResult getLogicResult() {
        return new ActionResult(getResult().isResult(), getResult().getDescription(), getResult().getException());
    }

    public Integer getReturnValue() {
        return this.returnValue;
    }

    public String getStdOutFilePath() {
        return stdOutFilePath;
    }

    public void setStdOutFilePath(String stdOutFilePath) {
        this.stdOutFilePath = stdOutFilePath;
    }

    public String getStdErrFilePath() {
        return stdErrFilePath;
    }

    public void setStdErrFilePath(String stdErrFilePath) {
        this.stdErrFilePath = stdErrFilePath;
    }

    /**
     * The work directory is stored in chefRepoPath, the same field runCommandLine uses as the
     * process's working directory.
     */
    public String getWorkDirectory() {
        return this.chefRepoPath;
    }

    public void setWorkDirectory(String workDirectory) {
        this.chefRepoPath = workDirectory;
    }

    public String[] getEnvironmentVariablesNames() {
        return environmentVariablesNames;
    }

    public void setEnvironmentVariablesNames(String[] environmentVariablesNames) {
        this.environmentVariablesNames = environmentVariablesNames;
    }

    public String[] getEnvironmentVariablesValues() {
        return environmentVariablesValues;
    }

    public void setEnvironmentVariablesValues(String[] environmentVariablesValues) {
        this.environmentVariablesValues = environmentVariablesValues;
    }

    public boolean isWaitForProcessToFinish() {
        return waitForProcessToFinish;
    }

    public void setWaitForProcessToFinish(boolean waitForProcessToFinish) {
        this.waitForProcessToFinish = waitForProcessToFinish;
    }

    public String getStdOutOutput() {
        return stdOutOutput;
    }

    public String getStdErrOutput() {
        return stdErrOutput;
    }

    public Boolean getDiscardOldOutputChars() {
        return discardOldOutputChars;
    }

    public void setDiscardOldOutputChars(Boolean discardOldOutputChars) {
        this.discardOldOutputChars = discardOldOutputChars;
    }

    /**
     * Meaningful only for background runs; it turns true when BackgroundProcessRunner ends.
     */
    public boolean isFinished() {
        return finished;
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
     * A non-static inner class, so each instance belongs to an action instance; it is the checked
     * failure channel that execute and BackgroundProcessRunner catch.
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
     * Writes a knife plugin to <workingDirectory>/.chef/plugins/knife/caplugin.rb, creating parent
     * directories and deleting any old file first so the content is replaced each time. It uses
     * the JVM's file.separator rather than an OS type check.
     */
    private boolean copyCaPlugin(String workingDirectory) {
        String fileSeparator = System.getProperty("file.separator");
        String knifePluginPath = workingDirectory + fileSeparator +
                ".chef" + fileSeparator +
                "plugins" + fileSeparator +
                "knife" + fileSeparator +
                "caplugin.rb";
        _log.info("copyCaPlugin PATH " + knifePluginPath);
        // Ruby source for a "knife ca recipes" command. It reads the environment's recipes, posts
        // them to cookbook_versions, and prints a JSON array of
        // "cookbook::recipe::version::checksum" strings; output.chop drops the trailing comma
        // before the closing bracket.
        String content =
                " module CaKnifePlugins\n" +
                        " require 'chef/rest'\n" +
                        " require 'json'\n" +
                        "    class CaRecipes < Chef::Knife\n" +
                        "    banner \"knife ca recipes VALUE\"\n" +
                        "    def run \n" +
                        "      output = \"[\" \n" +
                        "      recipes = []\n" +
                        "      environment = config[:environment]\n" +
                        "      recipes_json =  rest.get_rest(\"/environments/#{environment}/recipes\")\n" +
                        "      cookbooks_json = rest.post_rest(\"/environments/#{environment}/cookbook_versions\", { 'run_list' => recipes_json })\n" +
                        "      cookbooks_json.each do |key, value|\n" +
                        "\n" +
                        "        next unless value.manifest[\"recipes\"]\n" +
                        "        cookbookname = value.manifest[:cookbook_name]\n" +
                        "\n" +
                        "        value.manifest[\"recipes\"].each do |manifest_record|\n" +
                        "          checksum = manifest_record[:checksum]\n" +
                        "          path = manifest_record[:path]\n" +
                        "          recipename = manifest_record[:name]\n" +
                        "          recipename.gsub!('.rb','')\n" +
                        "\n" +
                        "          output = output + \"\\\"#{cookbookname}::#{recipename}::#{value.version}::#{checksum}\\\",\"\n" +
                        "\n" +
                        "        end\n" +
                        "      end\n" +
                        "\n" +
                        "      output = output.chop\n" +
                        "      output = output + \"]\"\n" +
                        "      puts output\n" +
                        "\n" +
                        "    end\n" +
                        "  end\n" +
                        "end\n";
        PrintWriter printWriter = null;
        try {
            File file = new File(knifePluginPath);
            if (!file.getParentFile().exists()) {
                _log.info("Create parent path");
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                _log.info("copyCaPlugin file exists, deleting");
                file.delete();
            }
            // PrintWriter(File) creates the file or truncates it before the content is printed.
            printWriter = new PrintWriter(file);
            printWriter.print(content);

        } catch (IOException ex) {
            _log.info("copyCaPlugin Error: " + ex.getMessage());
            return false;
        } finally {
            try {
                printWriter.close();
                return true;
            } catch (Exception ex) {
                _log.info("copyCaPlugin Error: " + ex.getMessage());
                return false;
            }
        }
    }
}
