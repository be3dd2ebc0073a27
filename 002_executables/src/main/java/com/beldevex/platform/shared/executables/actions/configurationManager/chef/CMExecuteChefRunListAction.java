/*
 * Runs chef-client with a given run list on the local machine through Apache Commons Exec and
 * turns its exit code and output into a BooleanResult and a configuration response. execute picks
 * the Chef configuration folder, writes a Ruby formatter plugin and a caclient.rb copy of
 * client.rb that loads it, builds a shell command, extends PATH on Windows, then runs the process
 * in place or on a BackgroundProcessRunner thread. runCommandLine sets returnValue,
 * closeStdStreams fills stdOutOutput, stdErrOutput and runId, and createResult reads all four. The
 * command names the plugin and caclient.rb only when both were written first.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.constant.OverwriteRunListEnum;
import com.beldevex.platform.shared.logics.RunCommandLineLogic;
import com.beldevex.platform.shared.streams.LimitedCapacityOutputStream;
import com.beldevex.platform.shared.util.DisableWin64redirection;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.EnumConfRunResult;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.RunChefRunListResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * Implements both RunCommandLineLogic and its Output, so executeLogic can hand back this same
 * object as the output holder. Fields with in=true are action inputs and those with out=true are
 * published results; the rest are internal settings kept at their defaults unless a setter changes
 * them.
 */
public class CMExecuteChefRunListAction extends CMActionBase implements
		RunCommandLineLogic, RunCommandLineLogic.Output {

    private static final long serialVersionUID = -6727136230795683853L;
	
    /**
     * Comma separated roles and recipes, quoted as one shell argument after -o or -r. When null or
     * empty, execute returns a success result without starting any process.
     */
    @ParameterDescriptor(name = "Run List Item", description = "The comma separated list of roles and/or recipes to be added to the Run List."
			+ " Examples: role[ROLE_NAME]; recipe[COOKBOOK::RECIPE_NAME]; recipe[COOKBOOK::RECIPE_NAME],COOKBOOK::RECIPE_NAME,role[ROLE_NAME].", out=false, in=true, nullable=true, hidden=false, order = 30)
    private String runListItem = "";

    /**
     * Added as -E only when non-null and non-empty; otherwise chef-client keeps the node's own
     * environment.
     */
    @ParameterDescriptor(name = "Chef Environment", description="Chef Environment of the Node", out=false, in=true, nullable=true, hidden=false, order = 40)
    private String chefEnvironment;

    /**
     * NO selects -o, which overrides the run list for this run only; any other value selects -r,
     * which replaces the node's stored run list.
     */
    @ParameterDescriptor(name = "Over Write", description="Permanently replace the current run-list if set to YES.", out=false, in=true, nullable=true, hidden=false, defaultValueAsString = "NO", order = 50)
    private OverwriteRunListEnum overWriteRunList = OverwriteRunListEnum.NO;
    
    /**
     * execute sets this to "chef-client" before validateInput, so validation never sees a blank
     * value during execute; it is the head of the shell string that createCommandsArray appends
     * options to.
     */
    private String commandLineString = "";
    
    /**
     * Checked by validateInput to name an existing directory, and handed to the executor only when
     * it is not blank.
     */
    @ParameterDescriptor(description = "The working directory to run from.", nullable = true, out = false, order = 3)
    private String workDirectory;
    /**
     * Parallel to environmentVariablesValues: entry i of one pairs with entry i of the other, and
     * createEnvironmentMap rejects arrays of different lengths. On Windows execute replaces both
     * with a single PATH entry.
     */
    private String[] environmentVariablesNames;
    private String[] environmentVariablesValues;
    /**
     * When false, execute starts a BackgroundProcessRunner and returns before the process ends, so
     * the result carries no exit code.
     */
    private boolean waitForProcessToFinish = true;
    /**
     * Timeout in seconds; validateInput turns negatives into 0, and 0 means the watchdog never
     * kills the process.
     */
    private long timeOutDuration = 0;
    /**
     * When stdOutFilePath and stdErrFilePath name the same file, initStdFilesAndStreams makes both
     * streams share one writer.
     */
    private String stdOutFilePath;
    private String stdErrFilePath;
    /**
     * Given to executor.setExitValue, so any other exit code makes Commons Exec throw
     * ExecuteException; null accepts every exit code and leaves judgement to expectedReturnValues
     * in createResult.
     */
    private Integer expectedReturnValue = 0;
    /**
     * Tells createResult how to read expectedReturnValues: true means the list holds success
     * codes, false means it holds failure codes.
     */
    private boolean successReturnList = false;
    private Integer[] expectedReturnValues = null;

    /**
     * Written by runCommandLine, either from executor.execute or from the ExecuteException's exit
     * value; it keeps its previous value when a timeout kills the process.
     */
    @ParameterDescriptor(name = "Chef Command Return Code", description = "Exit code of the finished process.", in=false, out=true, order = 1)
    private Integer returnValue = 0;
    /**
     * Filled by closeStdStreams with at most MAX_RESULT_STRING of the buffer, with every "[0m"
     * removed.
     */
    @ParameterDescriptor(name = "Command Standard Output", description = "Standard output of the process.", in=false, out = true, order = 2)
    private String stdOutOutput = null;
    @ParameterDescriptor(name = "Command Standard Error", description = "Standard error of the process.", in=false, out = true, order = 3)
    private String stdErrOutput = null;
    /**
     * Parsed from standard output by processStdOutOutput; stays "" when the marker is absent.
     */
    @ParameterDescriptor(name = "Chef RUN-ID", description = "Chef run id created after chef-client is executed.", in=false, out = true, order = 4)
    private String runId = "";
    
    /**
     * true means existing output files are deleted first and new writers are opened without
     * append; false appends to them.
     */
    private boolean overwriteFiles = true;
    /**
     * Set by runCommandLine whenever the watchdog reports it killed the process, before the
     * timeout InnerException is thrown.
     */
    private boolean exceedTimeOut = false;
    /**
     * Set only by BackgroundProcessRunner, in its finally block, so it stays false on the
     * synchronous path.
     */
    protected transient boolean finished;
    protected static final int MAX_STREAM_SIZE = 2000000;
    protected static final int MAX_RESULT_STRING = 2000000;
    /**
     * Passed as the second constructor argument to both output buffers, so a change affects only
     * streams made by a later execute call.
     */
    protected transient boolean discardOldOutputChars = true;

    /**
     * Used both as cli_name in the generated Ruby plugin and as the -F argument; the two must
     * match for chef-client to find the formatter.
     */
    private final String FORMATTER_NAME = "cara";


    /**
     * Runs the whole action: formatter setup, command construction, optional PATH extension,
     * execution, then stream and file closing. Errors from validation or execution are caught,
     * logged and turned into a failure result rather than thrown.
     */
    @Override
    public Result execute() {
        // Becomes true only when the run step ends without an exception, and is then ANDed with
        // the close results.
        boolean successfulRun = false;
        // Gathers failure text from the catches and the close helpers; createResult appends it
        // after a <BR>.
        StringBuilder additionalMessage = new StringBuilder();
        CommandLine commandLine = null;
        // Created outside the try blocks so the finally and the close helpers can always reach
        // them, even when validation fails.
        LimitedCapacityOutputStream stdOutStream = new LimitedCapacityOutputStream(
                MAX_STREAM_SIZE, discardOldOutputChars);
        LimitedCapacityOutputStream stdErrStream = new LimitedCapacityOutputStream(
                MAX_STREAM_SIZE, discardOldOutputChars);
        // Created before the try so the inner finally can call Revert64BitRedirection on the same
        // object.
        DisableWin64redirection disabler = new DisableWin64redirection();
        try {
        // The inner try turns exceptions into a failure message; the outer try's finally closes
        // output files whatever happened.
        try {

            // Formatter and caclient section
            boolean useCAFormatter = false;
            
            
            
            // determine the Chef configuration folder
            String clientRBPath;
            
            // On Windows the folder is the system drive's chef directory, for example C:\chef when
            // SystemDrive is C:; elsewhere it is /etc/chef.
            if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
		    	String systemDrive = System.getenv("SystemDrive");
		    	clientRBPath = systemDrive + "\\chef";
		    }
            else
            	clientRBPath = "/etc/chef";
            
            // The && means caclient.rb is written only after the plugin succeeds; if either step
            // fails, the command omits --config and -F and chef-client prints its usual output.
            if (createCAFormatterPlugin(clientRBPath) && createCAClientRBFile(clientRBPath))
            	useCAFormatter = true;
            else _log.debug("Fail to create CA formatter plugin or caclient.rb file. Native Chef command output will be used."); 

            // Set before validateInput, which rejects a blank command string.
            commandLineString = "chef-client";

            validateInput();

            // Built before the empty run-list check so the skip result can still show the command
            // in its message.
            commandLine = createCommandLine(useCAFormatter, clientRBPath);

            // Returns SUCCESS before any file is opened or process started; the outer finally
            // still runs closeStdFiles, but the value being returned is already fixed.
            if (runListItem == null || runListItem.isEmpty())
                return createResult(commandLine, true, "Skip the chef-client run as run-list is empty.", EnumConfRunResult.SUCCESS.getValue());

            // Opens the optional stdout and stderr files and attaches them to the buffers before
            // the process writes anything.
            initStdFilesAndStreams(stdOutStream, stdErrStream);

            // Paired with Revert64BitRedirection in the inner finally below, so the revert runs
            // even when the process start or run throws.
            disabler.Disable4BitRedirection();
            
            // Appends the two chef bin folders to PATH when missing, keeping ';' separators.
            // Example: Path "C:\Windows" with SystemDrive C: becomes
            // "C:\Windows;C:\opscode\chef\bin;", which then ends with ';', so the second step
            // gives "C:\Windows;C:\opscode\chef\bin;C:\opscode\chef\embedded\bin;".
            if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
			    String chefPath1 = System.getenv("SystemDrive") + "\\opscode\\chef\\bin";
			    String chefPath2 = System.getenv("SystemDrive") + "\\opscode\\chef\\embedded\\bin";
			    
			    String[] environmentVariablesName = new String[]{"PATH"};
			    // The name is "PATH" while the current value is read from "Path";
			    // createEnvironmentMap matches names case-insensitively on Windows, so the
			    // existing key is overwritten rather than duplicated.
			    setEnvironmentVariablesNames(environmentVariablesName);

			    String currentSearchPath = System.getenv("Path");
			    String newSearchPath = currentSearchPath;

			    if (!newSearchPath.contains(chefPath1)){
			    	if (newSearchPath.endsWith(";"))
			        	newSearchPath = newSearchPath + chefPath1 + ";";
			        else
			        	newSearchPath = newSearchPath + ";" + chefPath1 + ";";
			    }
			    	
			    if (!newSearchPath.contains(chefPath2)){
			    	if (newSearchPath.endsWith(";"))
			        	newSearchPath = newSearchPath + chefPath2 + ";";
			        else
			        	newSearchPath = newSearchPath + ";" + chefPath2 + ";";
			    }    
			    _log.debug("newSearchPath: " + newSearchPath);
			    String[] environmentVariablesValue = new String[]{newSearchPath};
			    // Replaces any values set earlier, keeping the names and values arrays at one
			    // entry each.
			    setEnvironmentVariablesValues(environmentVariablesValue);
			}
        try {
            // Background mode: the runner thread closes its own streams and files when the process
            // ends, and execute returns straight away.
            if (!isWaitForProcessToFinish()) {

                BackgroundProcessRunner runner = new BackgroundProcessRunner(
                        stdOutStream, stdErrStream, commandLine);

                runner.start();
            } else {
                // Blocks until the process ends or the watchdog kills it.
                runCommandLine(stdOutStream, stdErrStream, commandLine);
            }
            }
            finally {
                disabler.Revert64BitRedirection();
            }

            // Reached only when neither validation, file setup nor the run threw.
            successfulRun = true;
        } catch (InnerException e) {
            successfulRun = false;
            _log.error(e.getMessage(), e);
            additionalMessage.append(getFailMessage()).append(e.getMessage());

            if (e.getCause() != null) {
                _log.error("Caused by " + e.getCause().getMessage(),
                        e.getCause());
                additionalMessage.append("<br>");
                additionalMessage.append(e.getCause().getMessage());
            }
        } catch (RuntimeException e) {
            successfulRun = false;
            _log.error(e.getMessage(), e);
            additionalMessage.append(getFailMessage()).append(e.getMessage());

        }
        // Called before the && so closing always runs, even after a failure, which keeps whatever
        // output was captured; any close problem turns success into failure.
        successfulRun = closeStdStreams(stdOutStream, stdErrStream,
                additionalMessage)
                && successfulRun;

        } finally {
            // Files are closed here when waiting or on failure; in background mode after a
            // successful start, the runner thread closes them once the process ends.
            if (isWaitForProcessToFinish() || !successfulRun)
            {
                successfulRun = closeStdFiles(stdOutStream, stdErrStream,
                       additionalMessage)
                       && successfulRun;
            }
        }

        // The public overload maps the boolean to a SUCCESS or FAIL status code and passes it on.
        return createResult(commandLine, successfulRun, additionalMessage.toString(), returnValue, "");    
   
    }

    /**
     * Prefix of every failure description; a subclass can override it.
     */
    protected String getFailMessage() {
        return "Run Command Line action has failed. ";
    }

    /**
     * Prefix of every success description, followed by the details createResult builds.
     */
    protected String getSuccessMessage() {
        return "Run Command Line action has finished successfully.";
    }

    /**
     * Uses the first array element as the executable and adds the rest with handleQuoting false,
     * so Commons Exec does not quote strings that createCommandsArray already quoted.
     */
    protected CommandLine createCommandLine(boolean useCAFormatter, String clientRBPath) {
        // This method can be overwritten by the user of the action.

        String[] commandsArray = createCommandsArray(useCAFormatter, clientRBPath);

        CommandLine commandLine = new CommandLine(commandsArray[0]);

        for (int i = 1; i < commandsArray.length; i++) {

            commandLine.addArgument(commandsArray[i], false);
        }
        return commandLine;
    }

    /**
     * Returns three elements: the shell, its run-string flag and the whole chef-client command as
     * one string. Example on Linux with runListItem "role[web]", no environment, NO and the
     * formatter on: /bin/sh, -c, "chef-client -o 'role[web]' -l info --config
     * '/etc/chef/caclient.rb' -F cara".
     */
    protected String[] createCommandsArray(boolean useCAFormatter, String clientRBPath) {
        // This method can be overwritten by the user of the action.

        String[] command = new String[3];

        String subCommand = "";

        // Quoted before use so commas, brackets and spaces in the run list reach chef-client as a
        // single argument.
        String quotedRunListItem = quoteShellArgument(runListItem);

        // NO gives -o; every other value gives -r. Both branches add -E only for a non-empty
        // environment and always end with -l info.
        if (overWriteRunList.equals(OverwriteRunListEnum.NO)){

            // chef environment is not null
            if (chefEnvironment != null && !chefEnvironment.isEmpty())
                subCommand =  " -o " + quotedRunListItem + " -E " + quoteShellArgument(chefEnvironment)  + " -l info";
            else
                subCommand =  " -o " + quotedRunListItem +  " -l info";
        }else{
        	if (chefEnvironment != null && !chefEnvironment.isEmpty())
                subCommand =  " -r " + quotedRunListItem + " -E " + quoteShellArgument(chefEnvironment) + " -l info";
            else
                subCommand =  " -r " + quotedRunListItem +  " -l info";
        }
        
        String fileSeparator = System.getProperty("file.separator");
        // Must point to the same file that createCAClientRBFile writes.
        String caClientRBPath = clientRBPath + fileSeparator + "caclient.rb";
        // Set CA Formatter to generate better output than current chef formatter.
        if(useCAFormatter)
        	subCommand += " --config " + quoteShellArgument(caClientRBPath) + " -F " + FORMATTER_NAME;
        
        
        // On Windows the whole command is wrapped in an extra pair of double quotes for cmd /c,
        // around the already quoted arguments.
        if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
            command[0] = "cmd";
            command[1] = "/c";
            command[2] = "\"" + commandLineString + subCommand  + "\"";
        } else {

            _log.info("building linux command line");
            command[0] = "/bin/sh";
            command[1] = "-c";
            command[2] = commandLineString + subCommand;
        }

        return command;
    }

    /**
     * Quotes one value for the local shell; null is treated as an empty value. On Windows it wraps
     * in double quotes and rejects any value holding a double quote, CR or LF. Elsewhere it wraps
     * in single quotes and turns each ' into '\'' (close, escaped quote, reopen), so it's becomes
     * 'it'\''s'.
     */
    private static String quoteShellArgument(String argument) {
        String value = (argument == null) ? "" : argument;
        if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
            if (value.indexOf('"') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                throw new IllegalArgumentException("Invalid character in command argument [" + value + "]");
            }
            return "\"" + value + "\"";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Uses the built CommandLine's text, or the raw field when nothing was built. If a masked
     * value is registered for "commandLineString" and is non-null, it replaces the whole text, so
     * logs and results show the mask instead.
     */
    protected String getMaskedCommand(CommandLine commandLine) {

        String commandLineString;
        if (commandLine != null) {
            commandLineString = commandLine.toString();
        } else {
            commandLineString = this.commandLineString;
        }

        if (hasMaskedValue("commandLineString")) {
            String maskedValue = (String) getMaskedValue("commandLineString");

            if (maskedValue != null) {
                commandLineString = commandLineString.replace(commandLineString,
                        maskedValue);
            }
        }
        return commandLineString;
    }

    public String getCommandLineString() {
        return commandLineString;
    }

    public void setCommandLineString(String commandLineString) {
        this.commandLineString = commandLineString;
    }

    /**
     * A non-static inner thread, so it writes the outer action's returnValue, output fields and
     * finished flag. Failures are only logged, since execute has already returned its result.
     */
    public class BackgroundProcessRunner extends Thread {

        protected transient CommandLine commandLine;
        LimitedCapacityOutputStream stdOutStream;
        LimitedCapacityOutputStream stdErrStream;
        
        public BackgroundProcessRunner(LimitedCapacityOutputStream stdOutStream,
                LimitedCapacityOutputStream stdErrStream, CommandLine commandLine) {
            this.commandLine = commandLine;
            this.stdOutStream = stdOutStream;
            this.stdErrStream = stdErrStream;
        }

        /**
         * The returns in the catches still run the finally, so streams and files are closed and
         * finished is set on every path; close messages go into a local builder and are discarded.
         */
        public void run() {
            try {
                runCommandLine(stdOutStream, stdErrStream, commandLine);
            } catch (InnerException e) {
                _log.error(getFailMessage() + e.getMessage(), e);
                return;
            } catch (RuntimeException e) {
                _log.error(getFailMessage() + e.getMessage(), e);
                return;
            } finally {
                StringBuilder sb = new StringBuilder();
                closeStdStreams(stdOutStream, stdErrStream, sb);
                closeStdFiles(stdOutStream, stdErrStream, sb);
                finished = true;

            }
        }
    }

    /**
     * Throws InnerException for a blank command string or a working directory that is missing or
     * not a directory, and clamps a negative timeout to 0.
     */
    protected void validateInput() throws InnerException {
        // If the command line was not given throw exception
        if (StringUtils.trimToNull(commandLineString) == null) {
            throw new InnerException("Illegal command line string given ["
                    + commandLineString + "]");
        }

        // Normalize timeout
        if (timeOutDuration < 0) { // Set default value of timeout is zero
            timeOutDuration = 0;
        }

        if (getWorkDirectory() != null) {
            File startDir = new File(getWorkDirectory());
            if (!startDir.exists() || !startDir.isDirectory()) {
                throw new InnerException("Specified working directory "
                        + getWorkDirectory() + " does not exist");
            }
        }
    }

    /**
     * Runs the given command line and stores its exit value in returnValue.
     */
    protected void runCommandLine(OutputStream stdOutStream,
            OutputStream stdErrStream, CommandLine commandLine)
            throws InnerException {

        // Logs the masked form so a masked command never reaches the debug log in clear.
        _log.debug(getMaskedCommand(commandLine));

        DefaultExecutor executor = new DefaultExecutor();

        // Pumps the process's stdout and stderr into the given streams while it runs.
        PumpStreamHandler streamHandler = new PumpStreamHandler(stdOutStream,
                stdErrStream);
        executor.setStreamHandler(streamHandler);

        // Create environment variables map
        Map<String, String> environment = createEnvironmentMap();

        // Set execution working directory
        if (workDirectory != null && !workDirectory.trim().isEmpty()) {
            executor.setWorkingDirectory(new File(workDirectory));
        }

        // Set expected return values
        if (expectedReturnValue != null) {
            // Any exit code other than this one makes execute throw ExecuteException, handled
            // below.
            executor.setExitValue(expectedReturnValue);
        } else { // expectedReturnValue == null
            //Preventing the ExecuteException from being thrown by the underlying Apache execution engine
            executor.setExitValues(null);
        }

        // Set timeout
        ExecuteWatchdog watchdog = null;
        // Seconds are turned into milliseconds, so 30 becomes 30000; -1 creates a watchdog with no
        // timeout, kept so killedProcess can still be queried below.
        if (timeOutDuration > 0) {
            watchdog = new ExecuteWatchdog(timeOutDuration * 1000L); // An Apache Common Exec timeout is set in milliseconds instead of seconds.
        } else {
            watchdog = new ExecuteWatchdog(-1L);
        }
        executor.setWatchdog(watchdog);

        // Execute command
        try {
        	
        	// Blocks until the process ends and returns its exit code when that code is accepted.
        	returnValue = executor.execute(commandLine, environment);
        	
        } catch (ExecuteException e) {
            _log.error("Caught execution exception while trying to run command line");
            // A kill by the watchdog is reported as a timeout and returnValue is left unchanged.
            if (watchdog.killedProcess()) {
                setExceedTimeOut(true);
                throw new InnerException(
                        "Execution stopped due to timeout duration ("
                                + timeOutDuration + " seconds)", e);
            }
            // Records the real exit code before throwing, so createResult can still show it.
            returnValue =  e.getExitValue();
            throw new InnerException("Execution problem: " + e.getMessage(), e);
        } catch (IOException ioe) {
            _log.error("Caught exception while trying to run command line");
            throw new InnerException("IO exception while running command line:"
                    + ioe.getMessage(), ioe);
        }

        // Covers a timeout that did not surface as an exception.
        if (watchdog.killedProcess()) {
            // In case timeout duration exceeded but execution did not finish with an exception
            setExceedTimeOut(true);
            throw new InnerException(
                    "Execution stopped due to timeout duration ("
                            + timeOutDuration + " seconds)");
        }

    }

    /**
     * Starts from a copy of the current process environment and overlays the configured names and
     * values, both trimmed, with a null value becoming "". Mismatched array lengths throw
     * InnerException.
     */
    protected Map<String, String> createEnvironmentMap() throws InnerException {
        Map<String, String> env = new HashMap<String, String>();

        // Fill the map with the current environment
        if (System.getenv() != null) {
            env.putAll(System.getenv());
        }
        // Add the user defined variables to the environment
        if (getEnvironmentVariablesNames() != null
                && getEnvironmentVariablesValues() != null) {

            if (getEnvironmentVariablesNames().length != getEnvironmentVariablesValues().length) {
                throw new InnerException(
                        "Invalid input: number of environment variables names must be equal to environment variables values");
            }

            for (int i = 0; i < getEnvironmentVariablesNames().length; i++) {
                String param = getEnvironmentVariablesNames()[i].trim();
                String value = (null == getEnvironmentVariablesValues()[i]) ? ""
                        : getEnvironmentVariablesValues()[i].trim();

                // Override environment variables that already exist and add new
                // ones
                Set<String> envParams = env.keySet();

                // Check if we are running Windows
                if (OSUtils.isWindows()) {
                    // Windows variables are case insensitive
                    boolean found = false;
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
                } else { // Not windows - case sensitive
                    // Elsewhere names are case sensitive, so PATH and Path would be separate
                    // entries.
                    env.put(param, value);
                }
            }
        }
        return env;
    }

    /**
     * Resolves both paths and attaches a FileWriter and lock object to each buffer. When both
     * paths compare equal as File objects, stderr reuses stdout's writer and lock so both streams
     * write through one writer.
     */
    protected void initStdFilesAndStreams(
            LimitedCapacityOutputStream outputStream,
            LimitedCapacityOutputStream errStream) throws InnerException {

        try {
            File stdoutFileFile = initStdFile(getStdOutFilePath());

            File stderrFileFile = initStdFile(getStdErrFilePath());

            FileWriter stdoutFileWriter = null;

            Object stdoutMutexLock = new Object();
            // Separate locks for separate files; the same-file branch below reuses stdoutMutexLock
            // instead.
            Object stderrMutexLock = new Object();

            boolean sameFile = false;

            if (stderrFileFile != null && stdoutFileFile != null
                    && stderrFileFile.compareTo(stdoutFileFile) == 0) {
                sameFile = true;
            }

            if (stdoutFileFile != null) {
                // Append mode is the inverse of overwriteFiles, so false appends to an existing
                // file.
                stdoutFileWriter = new FileWriter(stdoutFileFile,
                        !isOverwriteFiles());
                outputStream.setOutputFileProperties(stdoutFileFile,
                        stdoutFileWriter, stdoutMutexLock);
            }

            if (stderrFileFile != null && !sameFile) {
                FileWriter stderrFileWriter = new FileWriter(stderrFileFile,
                        !isOverwriteFiles());

                errStream.setOutputFileProperties(stderrFileFile,
                        stderrFileWriter, stderrMutexLock);
            } else if (sameFile && stdoutFileWriter != null) {
                errStream.setOutputFileProperties(stdoutFileFile,
                        stdoutFileWriter, stdoutMutexLock);

            }
        } catch (IOException e) {
            throw new InnerException("Init STD files failed - IO exception: "
                    + e.getMessage(), e);
        } catch (InnerException e) {
            // Re-wraps errors from initStdFile with a prefix naming this step.
            throw new InnerException("init STD files failed - " + e.getMessage(),
                    e);
        }
    }

    /**
     * Returns null for a null or blank path, meaning no file. Otherwise deletes an existing file
     * when overwriting and creates missing parent folders; failure of either throws
     * InnerException.
     */
    private File initStdFile(String filePath) throws IOException,
            InnerException {
        if (filePath != null && !filePath.trim().isEmpty()) {
            File file = new File(filePath);
            if (file.exists() && isOverwriteFiles()) {
                _log.info("Deleting given file at path " + filePath);
                if (!file.delete()) {
                    throw new InnerException("Failed to delete existing output file "
                            + filePath);
                }
            }

            if (file.getParentFile() != null) {
                if (!file.getParentFile().exists()) {
                    _log.info("creating path to file " + filePath);
                    if (!file.getParentFile().mkdirs()) {
                        throw new InnerException(
                                "Failed to create path to output file "
                                        + filePath);
                    }
                }
            }

            return file;
        } else {
            return null;
        }
    }

    /**
     * Flushes each buffer, records its text and closes it. An IOException on one stream is logged
     * and added to the message without skipping the other; the method returns false on any
     * problem.
     */
    private boolean closeStdStreams(
            LimitedCapacityOutputStream stdOutStream,
            LimitedCapacityOutputStream stdErrStream,
            StringBuilder additionalMessage) {
        boolean noProblems = true;
        try {
            if (stdOutStream != null) {
                try {
                    stdOutStream.flush();
                    // The run id is parsed from the whole toString() text before the stored copy
                    // is cut to MAX_RESULT_STRING.
                    processStdOutOutput(stdOutStream.toString());
                    stdOutOutput = stdOutStream.toString(MAX_RESULT_STRING);
                    stdOutOutput = stdOutOutput.replace("[0m", "");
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
                     stdErrOutput = stdErrStream.toString(MAX_RESULT_STRING);
                     stdErrOutput = stdErrOutput.replace("[0m", "");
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
     * Calls flushAndCloseFiles on each buffer; a non-null return is error text that is added to
     * the message and marks failure. Stderr is skipped when it writes to the same file as stdout,
     * so the shared writer is closed once.
     */
    private boolean closeStdFiles(
            LimitedCapacityOutputStream stdOutStream,
            LimitedCapacityOutputStream stdErrStream,
            StringBuilder additionalMessage) {
        boolean noProblems = true;
        try {
            if (stdOutStream != null) {
                String tempString = stdOutStream.flushAndCloseFiles();
                if (tempString != null) {
                    additionalMessage.append(tempString);
                    noProblems = false;
                }
            }
            if (stdErrStream != null) {
                if (stdOutStream == null
                        || !stdOutStream.isWritingToSameFile(stdErrStream)) {
                    String tempString = stdErrStream.flushAndCloseFiles();
                    if (tempString != null) {
                        additionalMessage.append(tempString);
                        noProblems = false;
                    }

                }
            }

            return noProblems;
        } catch (RuntimeException e) {
            _log.error(e.getMessage(), e);
            additionalMessage.append(e.getMessage());
            return false;
        }
    }

    public Result createResult(CommandLine commandLine, boolean success,
            String additionalMessage, int returnCode, String stdOut) {

        // Derives the status code from the boolean given in; the returnCode and stdOut arguments
        // are not read here.
        int successCode = success?EnumConfRunResult.SUCCESS.getValue() : EnumConfRunResult.FAIL.getValue();
        return createResult(commandLine, success, additionalMessage, successCode);
    }

    /**
     * Builds the <BR> separated description and sets the inherited configReturnResult. In wait
     * mode it may overturn success from the exit code and expectedReturnValues. Example:
     * expectedReturnValue null, expectedReturnValues [0, 2], successReturnList false and
     * returnValue 2 gives "part of expected failed return codes [0, 2]" and failure.
     */
    private Result createResult(CommandLine commandLine, boolean success,
            String additionalMessage, int statusCode) {

        _log.debug("Creating Result ");
        StringBuilder msg = new StringBuilder("<BR>");

        try {
            String cmdLine = getMaskedCommand(commandLine);

            // commandLine is null when an exception came before createCommandLine, for example
            // from validateInput, so no execution is reported.
            if (commandLine != null) {
                // In background mode no exit code is known yet, so only the command is reported.
                if (!isWaitForProcessToFinish()) {
                    msg.append("Command line executed without waiting: ")
                            .append(cmdLine);
                } else {
                    if (getReturnValue() != null) {
                        msg.append("Return value: ").append(getReturnValue());
                    }

                    // With no single expected value, the list alone decides success whenever it is
                    // non-empty; an empty or null list leaves success as passed in.
                    if (expectedReturnValue == null) {
                        if ((expectedReturnValues != null)
                                && (expectedReturnValues.length > 0) &&
                                (getReturnValue() != null)) {

                            boolean returnCodeIsValid = false;

                            for (int i = 0; i < expectedReturnValues.length; i++) {
                                if (expectedReturnValues[i]
                                        .equals(getReturnValue())) {
                                    returnCodeIsValid = true;
                                    break;
                                }
                            }

                            if (!returnCodeIsValid) {
                                if (successReturnList) {
                                    msg.append(
                                            ". Return value is not part of expected success return codes ")
                                            .append(Arrays
                                                    .toString(expectedReturnValues))
                                            .append(".");
                                    success = false;
                                } else {
                                    msg.append(
                                            ". Return value is not part of expected failed return codes ")
                                            .append(Arrays
                                                    .toString(expectedReturnValues))
                                            .append(".");
                                    // Return true if the return value is not
                                    // one of the fail return codes
                                    success = true;
                                }
                            } else {
                                if (successReturnList) {
                                    msg.append(
                                            ". Return value is part of expected success return codes ")
                                            .append(Arrays
                                                    .toString(expectedReturnValues))
                                            .append(".");
                                    success = true;
                                } else {
                                    msg.append(
                                            ". Return value is part of expected failed return codes ")
                                            .append(Arrays
                                                    .toString(expectedReturnValues))
                                            .append(".");
                                    success = false;
                                }
                            }
                        }
                    } else { // expected returned value is not null
                        // With a single expected value, the list is consulted only when the exit
                        // code differs from it; a matching code leaves success as passed in.
                        if (getReturnValue() != null) {
                            if (expectedReturnValue.intValue() != getReturnValue()) {
                                msg.append(". Return value is not equal to expected ")
                                        .append(expectedReturnValue);

                                boolean returnCodeIsValid = false;

                                if ((expectedReturnValues != null)
                                        && (expectedReturnValues.length > 0)
                                        && (getReturnValue() != null)) {

                                    for (int i = 0; i < expectedReturnValues.length; i++) {
                                        if (expectedReturnValues[i]
                                                .equals(getReturnValue())) {
                                            returnCodeIsValid = true;
                                            break;
                                        }
                                    }

                                    if (!returnCodeIsValid) {
                                        if (successReturnList) {
                                            msg.append(
                                                    ". Return value is not part of expected success return codes ")
                                                    .append(Arrays
                                                            .toString(expectedReturnValues))
                                                    .append(".");
                                            success = false;
                                        } else {
                                            msg.append(
                                                    ". Return value is not part of expected failed return codes ")
                                                    .append(Arrays
                                                            .toString(expectedReturnValues))
                                                    .append(".");
                                            // Return true if the return value
                                            // is not one of the fail return
                                            // codes
                                            success = true;
                                        }
                                    } else {
                                        if (successReturnList) {
                                            msg.append(
                                                    ". Return value is part of expected success return codes ")
                                                    .append(Arrays
                                                            .toString(expectedReturnValues))
                                                    .append(".");
                                            success = true;
                                        } else {
                                            msg.append(
                                                    ". Return value is part of expected failed return codes ")
                                                    .append(Arrays
                                                            .toString(expectedReturnValues))
                                                    .append(".");
                                            success = false;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Standard output is left out when a masked value is registered for
                    // "stdOutOutput"; standard error is always included.
                    if (stdOutOutput != null && !hasMaskedValue("stdOutOutput")) {
                        msg.append("<BR>Std out: ").append(stdOutOutput);
                    }

                    if (stdErrOutput != null) {
                        msg.append("<BR>Std err: ").append(stdErrOutput);
                    }
                    msg.append("<BR>Command line executed: ").append(cmdLine);
                }
            } else {
                msg.append("Command line was not executed: " + cmdLine);
            }

            if (additionalMessage != null) {
                msg.append("<BR>").append(additionalMessage);
            }

            // Success publishes a RunChefRunListResponse carrying stdout, the exit code and the
            // status code computed before the list checks.
            if (success) {
                configReturnResult = new RunChefRunListResponse(stdOutOutput, returnValue, statusCode); 
                return new BooleanResult(true, getSuccessMessage()
                        + msg.toString());

            }
            // Failure publishes an error response with stdout, plus stderr after a space when
            // present, and the run id.
            if(stdErrOutput != null) {
            	configReturnResult = new ConfigurationErrorResponse(stdOutOutput + " " + stdErrOutput, getRunId());
            }
            else {
            	configReturnResult = new ConfigurationErrorResponse(stdOutOutput, getRunId());
            }

            return new BooleanResult(false, getFailMessage() + msg.toString());
			} catch (RuntimeException e) {
			    _log.error("Runtime exception during result creation: " + e.getMessage(), e);
			    
			    //Setting the exception message in the configReturnResult object as well
			    configReturnResult = new ConfigurationErrorResponse("Runtime exception during result creation: " + e.getMessage()
			    						+ "<br>" + getFailMessage() + msg.toString());
			    
			    
	
			    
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

    // Code to adapt core logic to a "runnable" content.
    public Output executeLogic() {
        // Stores the result so getLogicResult can read it later.
        Result r = execute();
        setResult(r); // Save execution result for Run Book execution
                      // framework

        return this;
    }

    /**
     * Reads the Result stored by executeLogic, so it is meant to be called after that.
     */
    public ActionResult getLogicResult() {
        return new ActionResult(getResult().isResult(),
                getResult().getDescription(), getResult().getException());
    }

    /**
     * In background mode the runner thread writes this after execute returned; read it once
     * isFinished is true.
     */
    public Integer getReturnValue() {
        return returnValue;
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

    public String getWorkDirectory() {
        return workDirectory;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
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

    public void setStdOutOutput(String stdOutOutput) {
        this.stdOutOutput = stdOutOutput;
    }

    public String getStdErrOutput() {
        return stdErrOutput;
    }

    /**
     * Boxed because the field is a primitive boolean; it only affects buffers created by later
     * execute calls.
     */
    public Boolean getDiscardOldOutputChars() {
        return discardOldOutputChars;
    }

    public void setDiscardOldOutputChars(Boolean discardOldOutputChars) {
        this.discardOldOutputChars = discardOldOutputChars;
    }

    /**
     * Turns true only when a background run has ended and closed its streams and files.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Seconds; negatives are clamped to 0 by validateInput on the next run.
     */
    public void setTimeOutDuration(long timeOutDuration) {
        this.timeOutDuration = timeOutDuration;
    }

    public boolean isOverwriteFiles() {
        return overwriteFiles;
    }

    /**
     * true once a run was stopped by the watchdog; nothing here resets it.
     */
    public boolean GetExceedTimeOut() {
        return exceedTimeOut;
    }

    public void setExceedTimeOut(boolean exceedTimeOut) {
        this.exceedTimeOut = exceedTimeOut;
    }
    
    public void setRunListItem(String runListItem)
    {
        this.runListItem = runListItem;
    }
    
    public String getRunListItem()
    {
          return runListItem;
    }
    
    public void setChefEnvironment(String chefEnvironment)
    {
        this.chefEnvironment = chefEnvironment;
    }

    public String getChefEnvironment()
    {
          return chefEnvironment;
    }

    public OverwriteRunListEnum getOverWriteRunList()
    {
    	return overWriteRunList;
    }
    
    /**
     * NO keeps the stored run list; any other value makes chef-client replace it with runListItem.
     */
    public void setOverWriteRunList( OverwriteRunListEnum overwrite )
    {
    	overWriteRunList = overwrite;
    }
    
    /**
     * Checked exception used to carry failure text from validation, file setup and execution back
     * to execute. As a non-static inner class, each instance is tied to its action.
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

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getRunId() {
        return this.runId;
    }

    /**
     * Takes the text between "(run-id: " and the next ")"; the marker is 9 characters long, so the
     * id starts at index+9. Example: "... (run-id: abc123) ..." sets runId to abc123. A marker at
     * index 0 is not taken.
     */
    private void processStdOutOutput(String stdOutOutput){
        int index = stdOutOutput.indexOf("(run-id: ");
        if(index > 0) {
            String temp = stdOutOutput.substring(index + 9);
            this.setRunId(temp.substring(0, temp.indexOf(")")));
            _log.debug("Chef run-id: " + this.getRunId());
        }
    }

    // Returns the first line of the file, which holds the formatter version
    public static String getCAFormatterVersion(String fileName) throws IOException {
         // Returns only the first line, or null for an empty file; any read error is rethrown with
         // just the file name.
         try   {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line = reader.readLine();
            reader.close();
            return line;
        } catch (IOException e)   {
            throw new IOException("problem with reading the following file: "
                    + fileName);
        }
    }

    /**
     * Keeps the formatter plugin in the Chef folder current and returns whether it is usable. The
     * first line holds "# Version X"; substring(10) drops the 10 characters of "# Version ", so "#
     * Version 1.04" gives 1.04. A file with 1.04 or higher is kept; a lower one is deleted and
     * rewritten. IO errors return false.
     */
    private boolean createCAFormatterPlugin(String clientRBPath){
        // if "cara-chef-formatter.rb" file exist, compare "Version" information at first line
        // if the version is older, delete the file and write a new one.
        String LINE_SEPERATOR = System.getProperty("line.separator");
        String fileSeparator = System.getProperty("file.separator");
        String caFormatterPluginPath = clientRBPath + fileSeparator + "cara-chef-formatter" + ".rb";
        String formatterVersionOnSystem = "";
        // Must remain the first line of the written content with the same prefix, because later
        // runs read the version back from that line.
        String currentFormatterVersion = "# Version 1.04";
        _log.info("CA Formatter Plugin PATH: " + caFormatterPluginPath);

        try{
            File file = new File(caFormatterPluginPath);
            if(!file.getParentFile().exists()) {
                _log.debug("Create parent path");
                file.getParentFile().mkdirs();
            }

            if(file.exists()){
                formatterVersionOnSystem = getCAFormatterVersion(caFormatterPluginPath).substring(10);
                String currentFormatterVersionString = currentFormatterVersion.substring(10);

                float currentFormatterVersionFloat = Float.parseFloat(currentFormatterVersionString);
                float formatterVersionOnSystemFloat = Float.parseFloat(formatterVersionOnSystem);

                // Compared as floats, so a header of 1.03 leads to a rewrite and 1.04 or higher
                // returns true without writing.
                if(currentFormatterVersionFloat <= formatterVersionOnSystemFloat) {
                    _log.debug("cara-chef-formatter.rb is up to date.");
                    return true;
                }
                // delete original file first
                else {
                    _log.debug("New cara-chef-formatter.rb exist. Delete the old file.");
                    file.delete();
                }
            }
        } catch (IOException ex) {
                _log.error("Retrieve cara-chef-formatter.rb version error: " + ex.getMessage());
                return false;
        }

        // Ruby source for Chef::Formatters::Cara, registered under FORMATTER_NAME. It prints
        // "CARA:" lines for each resource event, counts updated and failed resources once
        // converging has started, and at converge_complete lists them with the run duration.
        String content = currentFormatterVersion + LINE_SEPERATOR +
                "require 'chef/formatters/minimal'"+ LINE_SEPERATOR +
                "class Chef" + LINE_SEPERATOR +
                "  module Formatters" + LINE_SEPERATOR +
                "    class Cara < Formatters::Base" + LINE_SEPERATOR +
                "      cli_name(:" + FORMATTER_NAME +")" + LINE_SEPERATOR +
                "      # attr_reader :current, :example_results, :color_index, :pending_count," + LINE_SEPERATOR +
                "      #             :failure_count, :example_count" + LINE_SEPERATOR +
                "      def initialize(out, err)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "      puts \"CARA: Initialization\"" + LINE_SEPERATOR +
                "        @startTime = Time.new" + LINE_SEPERATOR +
                "        @started = @finished = false" + LINE_SEPERATOR +
                "        @updated_resources = []" + LINE_SEPERATOR +
                "        @failed_resources = []" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def run_start(version)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "      puts  \"CARA: Run is Starting\"" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "        @total_count = 0" + LINE_SEPERATOR +
                "        @current = @color_index = @failure_count = @updated_count = 0"+ LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      # Called before convergence starts" + LINE_SEPERATOR +
                "      def converge_start(run_context)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "      puts  \"CARA: Converging beginning\"" + LINE_SEPERATOR +
                "        @total_count = run_context.resource_collection.all_resources.size # + 150" + LINE_SEPERATOR +
                "        @started = true" + LINE_SEPERATOR +
                "        puts  \"Converging #{run_context.resource_collection.all_resources.size} resources\"" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def converge_complete" + LINE_SEPERATOR +
                "        @finished = true" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "        duration = Time.new - @startTime" + LINE_SEPERATOR +
                "        puts  \"CARA: Converging complete\"" + LINE_SEPERATOR +
                "        puts \"CARA: #{@updated_count} Resources updated\"" + LINE_SEPERATOR +
                "          @updated_resources.each {" + LINE_SEPERATOR +
                "            | resource | puts \"CARA: Updated Resource: #{resource}\"" + LINE_SEPERATOR +
                "          }" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "        puts \"CARA: #{@failure_count} Resources failed\" if  @failure_count > 0" + LINE_SEPERATOR +
                "          @failed_resources.each {" + LINE_SEPERATOR +
                "            | resource | puts \"CARA: failed Resource: #{resource}\"" + LINE_SEPERATOR +
                "          }" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "        puts \"CARA: Runlist Duration : #{duration}\"" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "      def resource_failed_retriable(resource, action, retry_count, exception)" + LINE_SEPERATOR +
                "        return unless @started" + LINE_SEPERATOR +
                "        @failure_count += 1" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def resource_failed(resource, action, exception)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "        puts  \"CARA: Resource #{resource} Failed : #{exception}\"" + LINE_SEPERATOR +
                "        return unless @started" + LINE_SEPERATOR +
                "        @failure_count += 1" + LINE_SEPERATOR +
                "        @failed_resources << resource" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def resource_skipped(resource, action, conditional)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "        puts \"CARA: Resource #{resource} Skipped\"" + LINE_SEPERATOR +
                "        return unless @started" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def resource_up_to_date(resource, action)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "        puts \"CARA: Resource #{resource} is up to date\"" + LINE_SEPERATOR +
                "        return unless @started" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      # Called after a resource has been completely converged." + LINE_SEPERATOR +
                "      def resource_updated(resource, action)" + LINE_SEPERATOR +
                "        super" + LINE_SEPERATOR +
                "        puts \"CARA: Resource #{resource} updated\"" + LINE_SEPERATOR +
                "        return unless @started" + LINE_SEPERATOR +
                "        @updated_count += 1" + LINE_SEPERATOR +
                "        @updated_resources << resource" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def finished?" + LINE_SEPERATOR +
                "        puts \"CARA: are we finished #{@finished}\"" + LINE_SEPERATOR +
                "        @finished" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "" + LINE_SEPERATOR +
                "      def failed?" + LINE_SEPERATOR +
                "        puts \"CARA: did we finished #{@failure_count}\"" + LINE_SEPERATOR +
                "        @failure_count.to_i > 0" + LINE_SEPERATOR +
                "      end" + LINE_SEPERATOR +
                "    end" + LINE_SEPERATOR +
                "  end" + LINE_SEPERATOR +
                "end" + LINE_SEPERATOR;

        PrintWriter printWriter = null;

        try {
			File file = new File(caFormatterPluginPath);
			// PrintWriter on a File creates it or truncates it; the content reaches disk when the
			// finally closes the writer.
			printWriter = new PrintWriter(file);
			printWriter.print(content);
            _log.info("new cara-chef-formatter.rb file created.");
        }
        catch (IOException ex) {
        	_log.error("cara-chef-formatter.rb create Error: " + ex.getMessage());
        	return false;
        }

        finally {
            try {
                printWriter.close();
            } catch (Exception ex) {
            	_log.error("cara-chef-formatter.rb create Error: " + ex.getMessage());
        		return false;
            }
        }
        return true;
    }


    /**
     * Reads a text file line by line and joins the lines with the platform line separator, so
     * every line, including the last, ends with it.
     */
    public static String readStringFromFile(String fileName) throws IOException   {
		String LINE_SEPERATOR = System.getProperty("line.separator");

		try  {
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append(LINE_SEPERATOR);
                line = reader.readLine();
            }
            reader.close();
            return buffer.toString();
        }
        catch (IOException e) {
            throw new IOException("problem with reading the following file: " + fileName);
        }
    }

	/**
	 * Writes caclient.rb as a copy of client.rb plus a require of the formatter plugin, so
	 * chef-client run with --config caclient.rb loads the formatter. An existing caclient.rb is
	 * kept as is and never rebuilt from client.rb; a missing client.rb returns false.
	 */
	private boolean createCAClientRBFile(String clientRBPath) {

    // create "caclient.rb" from "client.rb" and add a line requiring the cara-chef-formatter plugin

		String LINE_SEPERATOR = System.getProperty("line.separator");
        String fileSeparator = System.getProperty("file.separator");
		String caClientRBPath = clientRBPath + fileSeparator + "caclient.rb";
        _log.info("caclient.rb PATH: " + caClientRBPath);
		File caClientRBfile = new File(caClientRBPath);
		if(caClientRBfile.exists()) {
			_log.debug(caClientRBPath + " already exist!");
			return true;
		}

		PrintWriter printWriter = null;
        try {
			File file = new File(clientRBPath + fileSeparator + "client.rb");
			if(file.exists()) {
                _log.debug("Retrieve client.rb info.");
                String content = "";
                content = readStringFromFile(clientRBPath + fileSeparator + "client.rb");
                // The require names the plugin path without its .rb extension, for example require
                // '/etc/chef/cara-chef-formatter' on Linux.
                content += LINE_SEPERATOR +
                "require '" + clientRBPath + fileSeparator +"cara-chef-formatter'" + LINE_SEPERATOR;

                file = new File(clientRBPath + fileSeparator + "caclient.rb");
                if(file.exists()) {
                    file.delete();
                    _log.debug("Delete original caclient.rb file.");
                }
                // Written with the platform line separator, since readStringFromFile rebuilt the
                // text from lines.
                printWriter = new PrintWriter(file);
                printWriter.print(content);
                _log.info("New caclient.rb file created.");
			} else {
				_log.error("Can not locate client.rb file under " + clientRBPath);
				return false;
			}
		}
        catch (IOException ex) {
        	_log.error("caclient.rb create Error: " + ex.getMessage());
        	return false;
        }

        finally {
            try {
                printWriter.close();
            } catch (Exception ex) {
            	_log.error("caclient.rb create Error: " + ex.getMessage());
        		return false;
            }
        }
        return true;
	}

}
