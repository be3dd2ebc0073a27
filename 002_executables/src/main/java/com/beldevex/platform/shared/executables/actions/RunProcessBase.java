/*
 * Runs an external program as an action step and turns its exit code and captured output into a
 * pass or fail result. Subclasses supply the command in a real and a masked form, a display name,
 * and whether stderr may merge into stdout. execute validates inputs, prepares output files, fills
 * the environment and starts the process. When waiting is on, two started stream readers drain
 * stdout and stderr while an inner Callable on a single-thread executor waits for exit and writes
 * the exit code and captured text back into this action's fields. createResult then reads those
 * fields, compares the exit code with the expected value or list and builds the message.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.DisableWin64redirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base for actions that run an external process built from the subclass's command array.
 */
@Deprecated
public abstract class RunProcessBase extends Action {
    /**
     * Null means no directory is given to the ProcessBuilder, so the child inherits this JVM's
     * current directory; a non-null path that is missing or is not a directory fails the step
     * before launch.
     */
    @ParameterDescriptor(description = "The working directory to run from.", nullable = false, out = false, order = 3)
    private String workDirectory;
    /**
     * Paired by index with the values array, and applied only when both arrays are non-null.
     */
    @ParameterDescriptor(name = "Environment Variables Names", description = "A list of environment variables names to be set as the environment variables for the created process.", in = true, out = false, order = 4)
    private String[] enviromentVariablesNames;
    @ParameterDescriptor(name = "Environment Variables Values", description = "A list of environment variables values to be set as the environment variables for the created process, these values should match the names order in the Environment Variables Names input.", out = false, order = 5)
    private String[] enviromentVariablesValues;
    @ParameterDescriptor(description = "Indicates whether to wait for the process to finish its execution or not. True for wait, False not to wait. On non-windows systems the step might fail if this input is set to False.", out = false,
            defaultValueAsString = "True", order = 6)
    private boolean waitForProcessToFinish = true;
    /**
     * Seconds; 0 means wait without limit, and execute resets any negative value to 0 before it is
     * used.
     */
    @ParameterDescriptor(description = "Time to wait for the process in seconds. Relevant only if \"Wait For Process To Finish\" is set to \"True\".", hidden = false, nullable = true, defaultValueAsString = "0", in = true, out = false, order = 7)
    private long timeOutDuration = 0;
    /**
     * When non-blank and waiting is on, the file is recreated empty before launch and stdout is
     * copied into it by a StreamTransferer instead of a plain StreamReader.
     */
    @ParameterDescriptor(description = "The file path to use to write the output stream of the process.", out = false, order = 8)
    private String stdOutFilePath;
    /**
     * A null or empty path lets stderr merge into stdout, but only when the subclass's
     * isRedirectErrorStream returns true.
     */
    @ParameterDescriptor(description = "The file path to use to write the error stream of the process. If not set then the standard error is redirected to the standard output", out = false, order = 9)
    private String stdErrFilePath;
    /**
     * Checked first in createResult; when set and the exit code equals it, expectedReturnValues is
     * never consulted.
     */
    @ParameterDescriptor(description = "Expected return value of the finished process. If specified, and actual return value is not equal to the expected value, step will fail. This field is used if only one return code is expected.", in = true, out = false, order = 10)
    private Long expectedReturnValue = null;
    /**
     * Decides whether a match in expectedReturnValues means success (true) or failure (false).
     */
    @ParameterDescriptor(description = "If set to 'true', the expected return value list will be used to determine if the command executed successfully. If set to 'false',  the expected return value list will be used to determine if the command failed.",
        defaultValueAsString = "true", order = 12)
    private boolean successReturnList = true;
    @ParameterDescriptor(description = "Expected return values of the finished process. This field is used if more than one possible return codes are expected.", in = true, out = false, order = 15)
    private Long[] expectedReturnValues = null;
    
    /**
     * Shared with MyFutureTask, which writes the exit code here; execute clears it just before
     * start so the timeout handler can tell whether the process had exited.
     */
    @ParameterDescriptor(
            description = "Return value of the finished process. Long Parameter can be used with this output.",
            in = false, out = true, order = 1
    )
    private Long returnValue = null;
    @ParameterDescriptor(
            description = "Standard output of the process. Valid only if \"Wait for process to finish\" is set. A maximum of 256 characters will be returned.",
            in = false, out = true, order = 2
    )
    private String stdOutOutput = null;
    @ParameterDescriptor(description = "Standard error of the process. Valid only if \"Wait for process to finish\" is set. A maximum of 256 characters will be returned..", in = false, out = true, order = 3)
    private String stdErrOutput = null;

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows", "Linux", "SunOS", "HPOS"};

    @ParameterDescriptor(description = "PID of the created process", hidden = true)
    private long pid;

    /**
     * Rebuilt at the start of every execute from actionFriendlyName and put in front of each
     * result message.
     */
    String failMessage;
    String successMessage;
    
    @ParameterDescriptor(description = "Invoked or not invoked", hidden = true)
    private boolean invokeboolean;

    private static final long serialVersionUID = -6534930248904983887L;

    /**
     * Each early return yields a false BooleanResult prefixed with failMessage, and any exception
     * escaping the body becomes one too, with the exception attached; only the normal path reaches
     * createResult, which judges the exit code.
     */
    public Result execute() {
        if (timeOutDuration < 0) {
            timeOutDuration = 0;
        }

        DisableWin64redirection disabler = new DisableWin64redirection();
        failMessage = "" + actionFriendlyName() + " action has failed. ";
        successMessage = "" + actionFriendlyName() + " action has finished successfully. ";

        try {
            // Output files are prepared only when waiting, since only then are the streams copied
            // into them; a failure here stops the step before anything is launched.
            if (isWaitForProcessToFinish()) {
                StringBuilder errorMessage = new StringBuilder();
                if (!createOutputFile(getStdOutFilePath(), errorMessage)) {
                    _log.error((errorMessage.toString()));
                    return new BooleanResult(Boolean.FALSE, failMessage + errorMessage.toString());
                }
                // The same builder is reused; createOutputFile replaces its content before writing
                // a reason, so no earlier text leaks into this message.
                if (!createOutputFile(getStdErrFilePath(), errorMessage)) {
                    _log.error((errorMessage.toString()));
                    return new BooleanResult(Boolean.FALSE, failMessage + errorMessage.toString());
                }
            }
            String[] commandArr = createCommandsArray();
            // The masked form goes into log lines and failure messages; only commandArr is handed
            // to the process.
            String[] maskedCommandArr = createCommandsArray(true);

            File startDir = null;
            if (getWorkDirectory() != null){
                startDir = new File(getWorkDirectory());
                if (!startDir.exists() || !startDir.isDirectory()) {
                    return new BooleanResult(false, failMessage + "Specified working directory " + getWorkDirectory() + " does not exist");
                }
            }

            ProcessBuilder processBuilder = new ProcessBuilder(commandArr).directory(startDir);
            // With the merge on, stderr content arrives on the stdout stream, and getErrorStream
            // returns a stream that ends at once.
            if (isRedirectErrorStream() && (getStdErrFilePath() == null || getStdErrFilePath().isEmpty())) {
                processBuilder.redirectErrorStream(true);
            }
            // The map starts as a copy of this JVM's environment, so listed variables are added or
            // override inherited ones rather than replacing the whole set.
            Map<String, String> env = processBuilder.environment();
            
            if (getEnviromentVariablesNames() != null && getEnviromentVariablesValues() != null) {
                // For example two names with one value fail the step here, before any variable is
                // applied or the process started.
                if (getEnviromentVariablesNames().length != getEnviromentVariablesValues().length) {
                    return new BooleanResult(false, failMessage
                                                     + "Invalid input: number of Environment Variables Names must be equal to Environment Variables Values");
                }
                for (int i = 0; i < getEnviromentVariablesNames().length; i++) {
                    // A null value is stored as an empty string because the ProcessBuilder
                    // environment map rejects null values with a NullPointerException.
                    if (getEnviromentVariablesValues()[i] != null) {
                        env.put(getEnviromentVariablesNames()[i], getEnviromentVariablesValues()[i]);
                    } else {
                        env.put(getEnviromentVariablesNames()[i], "");
                    }
                }
            }
            
            Process process;

            try {
                _log.info("Executing " + Arrays.toString(maskedCommandArr) + " with working folder " + startDir + " with environment " + envToString(env));
                // Called right before start; the matching revert sits in the finally block so it
                // runs however the method leaves the try.
                disabler.Disable4BitRedirection();
                returnValue = null;
                process = processBuilder.start();
            }
            catch (IOException e) {
                _log.error("Could not start the process:" + e.getMessage());

                return new BooleanResult(Boolean.FALSE, failMessage + "Could not start the executable " + Arrays.toString(maskedCommandArr)
                                                        + " with working folder[" + startDir + "] with environment [" + envToString(env) + "]");
            }

            // Without waiting, the streams are not read here, returnValue stays null and
            // createResult reports only the command line.
            if (isWaitForProcessToFinish()) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                _log.info("Waiting for exit code.");

                StreamReader stdoutStream, stderrStream;

                // Both readers are started here, before the task calls waitFor, so output is
                // consumed while the child runs rather than only after it exits.
                stdoutStream = handleStream(process.getInputStream(), getStdOutFilePath());
                stderrStream = handleStream(process.getErrorStream(), getStdErrFilePath());

                Future future = executor.submit(new MyFutureTask(process, stdoutStream, stderrStream));
                try {
                    // A duration of 0 blocks until the task completes, with no limit.
                    if (timeOutDuration == 0) {
                        returnValue = (Long)future.get();
                    } else {
                        returnValue = (Long)future.get(timeOutDuration, TimeUnit.SECONDS);
                    }
                }
                catch (Exception e) {
                    // On timeout with returnValue still null the process is destroyed and the step
                    // fails; if the task already stored an exit code, the timeout is only logged
                    // and the result is built from that code, even if the captured output was not
                    // yet stored.
                    if (e instanceof TimeoutException) {
                        _log.error(e.getMessage(), e);
                        if (returnValue == null) {
                            process.destroy();
                            executor.shutdown();

                            return new BooleanResult(Boolean.FALSE, failMessage + "Timeout expired.");
                        }
                    } else {
                        // Other failures, such as an ExecutionException wrapping an error from
                        // call, are rethrown to the outer catch, which returns a failed result
                        // with the exception.
                        executor.shutdown();
                        throw e;
                    }
                    executor.shutdown();
                }
                executor.shutdown();
            }
        }
        catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(Boolean.FALSE, failMessage + msg, ex);
        } finally {
            // Runs on every exit from the try, including the early returns that happen before the
            // disable call.
            disabler.Revert64BitRedirection();
        }

        return createResult();
    }

    /**
     * Lets a subclass ask for stderr to be merged into stdout when no stderr file is given.
     */
    protected abstract boolean isRedirectErrorStream();

    /**
     * A non-blank path sends the stream through a StreamTransferer writing to a new
     * FileOutputStream, which truncates the file; otherwise a StreamReader keeps the text. The
     * returned object is already started, and MyFutureTask later joins it and reads getOutput.
     */
    private StreamReader handleStream(InputStream inStream, String filePath) throws IOException {
        if (filePath != null && !filePath.trim().isEmpty()) {
            FileOutputStream outStream = new FileOutputStream(filePath);
            StreamTransferer streamTransferer = new StreamTransferer(inStream, outStream);
            streamTransferer.start();
            return streamTransferer;

        } else {
            StreamReader streamReader = new StreamReader(inStream);
            streamReader.start();
            return streamReader;
        }
    }

    /**
     * Text put at the front of failMessage and successMessage.
     */
    abstract String actionFriendlyName();

    /**
     * Does nothing and returns true for a null or blank path. Otherwise deletes an existing file,
     * creates missing parent directories and creates an empty file; if any step returns false, it
     * replaces error's content with the reason and returns false. An IOException from
     * createNewFile propagates to execute's outer catch.
     */
    private boolean createOutputFile(String filePath, StringBuilder error) throws IOException {
        if (filePath != null && !filePath.trim().isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                _log.info("Deleting given file at path " + filePath);
                if (!file.delete()) {
                    error.delete(0, error.length()).append("Failed to delete existing output file ").append(filePath);
                    return false;
                }
            }
            // A bare name such as out.txt has no parent, so no directories are made and the file
            // is created relative to this JVM's current directory.
            if (file.getParentFile() != null) {
                if (!file.getParentFile().exists()) {
                    _log.info("creating path to file " + filePath);
                    if (!file.getParentFile().mkdirs()) {
                        error.delete(0, error.length()).append("Failed to create path to output file ").append(filePath);
                        return false;
                    }
                }
            }
            if (!file.createNewFile()) {
                error.delete(0, error.length()).append("Failed to create output file ").append(filePath);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Joins entries as key=value separated by commas and drops the trailing comma; for example A=1
     * and B=2 give "A=1,B=2", in the map's iteration order. A null or empty map gives an empty
     * string.
     */
    private String envToString(Map<String,String> map){
        StringBuilder sb = new StringBuilder();
        if (map != null){
            for (String key : map.keySet()) {
                sb.append(key).append('=').append(map.get(key)).append(',');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length()-1);
            }
        }
        return sb.toString();
    }

    /**
     * The arguments actually launched, with the executable in element 0.
     */
    protected abstract String[] createCommandsArray();

    /**
     * The form used for logs and the result message; getExecutedCmdLine requires at least one
     * element.
     */
    protected abstract String[] createCommandsArray(boolean mask);

    /**
     * Element 0 is first rewritten through File.getPath. Arguments with a space or tab are wrapped
     * in double quotes unless they already start and end with one; for example app.exe, my file
     * and -v give: app.exe "my file" -v.
     */
    private String getExecutedCmdLine(String cmd[]) {
        // Builds the command as a single string for the log and the result message.
        cmd[0] = new File(cmd[0]).getPath();

        StringBuilder cmdbuf = new StringBuilder(80);
        for (int i = 0; i < cmd.length; i++) {
            if (i > 0) {
                cmdbuf.append(' ');
            }
            String s = cmd[i];
            if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
                if (s.charAt(0) != '"') {
                    cmdbuf.append('"');
                    cmdbuf.append(s);
                    // A trailing backslash is doubled, so C:\my dir\ becomes "C:\my dir\\" and the
                    // closing quote follows an even run of backslashes rather than one that reads
                    // as escaping it.
                    if (s.endsWith("\\")) {
                        cmdbuf.append("\\");
                    }
                    cmdbuf.append('"');
                } else if (s.endsWith("\"")) {
                    /* The argument has already been quoted. */
                    cmdbuf.append(s);
                } else {
                    /* Unmatched quote for the argument. */
                }
            } else {
                cmdbuf.append(s);
            }
        }

        return cmdbuf.toString();
    }

    /**
     * The verdict starts as success and turns false only through the return-code checks, which run
     * only when waiting was on; the command line is built from the masked array.
     */
    private Result createResult() {
        StringBuilder msg = new StringBuilder();
        String cmdLine = getExecutedCmdLine(createCommandsArray(true));
        boolean res = true;

        if (isWaitForProcessToFinish()) {
            msg.append("<BR>Return value: ").append(getReturnValueAsLong());

            // With no single expected value, only the list decides; an empty or null list, or a
            // null exit code, leaves the step successful.
            if (expectedReturnValue == null) {
                if (expectedReturnValues != null && expectedReturnValues.length > 0 && getReturnValueAsLong() != null) {
                    boolean returnCodeIsValid = false;
                    for (int i = 0; i < expectedReturnValues.length; i++) {
                        if (expectedReturnValues[i].equals(getReturnValueAsLong())) {
                            returnCodeIsValid = true;
                            break;
                        }
                    }
                    // For example, with list [1, 2] and exit code 3, successReturnList true fails
                    // the step, while false keeps it successful because 3 is not a listed failure
                    // code.
                    if (!returnCodeIsValid) {
                        if (successReturnList) {
                            msg.append(". Return value is not part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                            res = false;
                        } else {
                            msg.append(". Return value is not part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                        }
                    } else {
                        if (successReturnList) {
                            msg.append(". Return value is part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                        } else {
                            msg.append(". Return value is part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                            res = false;
                        }
                    }
                }
            } else if (getReturnValueAsLong() != null && expectedReturnValue.longValue() != getReturnValueAsLong().longValue()) {
                if (expectedReturnValues != null && expectedReturnValues.length > 0 && getReturnValueAsLong() != null) {
                    boolean returnCodeIsValid = false;
                    for (int i = 0; i < expectedReturnValues.length; i++) {
                        if (expectedReturnValues[i].equals(getReturnValueAsLong())) {
                            returnCodeIsValid = true;
                            break;
                        }
                    }
                    if (!returnCodeIsValid) {
                        if (successReturnList) {
                           msg.append(". Return value is not part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                           res = false;
                        } else {
                           msg.append(". Return value is not part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                        }                       
                    } else {
                        if (successReturnList) {
                            msg.append(". Return value is part of expected success return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                        } else {
                            msg.append(". Return value is part of expected failed return codes ").append(Arrays.toString(expectedReturnValues)).append(".");
                            res = false;
                        }
                    }
                } else {
                    // Without a list, any difference from the single expected value fails the
                    // step; for example, expected 0 with exit code 1.
                    msg.append(". Return value is not equal to expected ").append(expectedReturnValue);
                    res = false;
                }
            }

            // The captured text may be null, for example when the step passed on a timeout before
            // MyFutureTask stored it, so null is shown as an empty string.
            String stdOut = getStdOutOutput() == null ? "" : getStdOutOutput();
            msg.append("<BR>Std out: ").append(stdOut);

            String stdErr = getStdErrOutput() == null ? "" : getStdErrOutput();
            msg.append("<BR>Std err: ").append(stdErr);
        }
        msg.append("<BR>Command line executed: ").append(cmdLine);
        _log.info(msg.toString());

        if (res) {
            return new BooleanResult(true, successMessage + msg.toString());
        } else {
            return new BooleanResult(false, failMessage + msg.toString());
        }
    }

    public String getWorkDirectory() {
        return workDirectory;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
    }

    /**
     * Delegates to setEnviromentVariablesValues, so both setters write the same field.
     */
    public void setEvironmentValues(String[] evironmentValues) {
        this.setEnviromentVariablesValues(evironmentValues);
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

    public boolean isWaitForProcessToFinish() {
        return waitForProcessToFinish;
    }

    public void setWaitForProcessToFinish(boolean waitForProcessToFinish) {
        this.waitForProcessToFinish = waitForProcessToFinish;
    }

    public String[] getEnviromentVariablesNames() {
        return enviromentVariablesNames;
    }

    public void setEnviromentVariablesNames(String[] enviromentVariablesNames) {
        this.enviromentVariablesNames = enviromentVariablesNames;
    }

    public String[] getEnviromentVariablesValues() {
        return enviromentVariablesValues;
    }

    public void setEnviromentVariablesValues(String[] enviromentVariablesValues) {
        this.enviromentVariablesValues = enviromentVariablesValues;
    }

    public long getReturnValue() {
        return returnValue;
    }

    /**
     * Null when the process was not waited for or when no exit code was recorded.
     */
    public Long getReturnValueAsLong() {
        return returnValue;
    }

    public void setReturnValue(long returnValue) {
        this.returnValue = returnValue;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getStdErrOutput() {
        return stdErrOutput;
    }

    public void setStdErrOutput(String stdErrOutput) {
        this.stdErrOutput = stdErrOutput;
    }

    public String getStdOutOutput() {
        return stdOutOutput;
    }

    public void setStdOutOutput(String stdOutOutput) {
        this.stdOutOutput = stdOutOutput;
    }

    public void setTimeOutDuration(long timeOutDuration) {
        this.timeOutDuration = timeOutDuration;
    }

    public long getTimeOutDuration() {
        return timeOutDuration;
    }

    /**
     * Runs on the executor thread and writes its results straight into the enclosing action's
     * fields, which execute and createResult read afterwards.
     */
    public class MyFutureTask implements Callable<Long> {
        Process process;
        StreamReader stdoutStream, stderrStream;

        public MyFutureTask(Process process, StreamReader stdoutStream, StreamReader stderrStream) {
            this.process = process;
            this.stdoutStream = stdoutStream;
            this.stderrStream = stderrStream;
        }

        @Override
        public Long call() throws Exception{
            // Closing the child's stdin gives a process that reads input an end of stream instead
            // of leaving it blocked waiting for data.
            process.getOutputStream().flush();
            process.getOutputStream().close();
            // Written to the outer field before the readers are joined, so a timeout during the
            // joins still finds the exit code set.
            returnValue = (long)process.waitFor();
            // Joining both readers makes sure their text is complete before getOutput is read
            // below.
            stdoutStream.join();
            stderrStream.join();

            setStdOutOutput(stdoutStream.getOutput());
            setStdErrOutput(stderrStream.getOutput());
            _log.info("Exit code is " + getReturnValueAsLong());
            return returnValue;
        }
    }
}
