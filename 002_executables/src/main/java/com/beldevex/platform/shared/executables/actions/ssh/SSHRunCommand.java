/*
 * Runs one command on a remote host over SSH and publishes its return code and outputs as out
 * parameters. execute first validates inputs (credentials plus a non-negative timeout), probes
 * connectivity once, then makes up to five attempts. The first attempt that completes without an
 * exception decides the result, comparing the return code with expectedReturnValue, or with 0 when
 * none is set. Timeouts and SSH errors lead to another attempt after half a second, except that a
 * timeout with retryIfTimedOut off fails at once. Logs and messages show the masked form of the
 * command when one exists.
 */
package com.beldevex.platform.shared.executables.actions.ssh;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ssh.ActionsSSHUtils;
import com.beldevex.platform.shared.util.ssh.SSHConnectionProperties;
import com.beldevex.platform.shared.utils.ssh.SSHException;
import com.beldevex.platform.shared.utils.ssh.SSHTaskTimeoutException;

@ActionDescriptor(name = "Run Command (SSH)",
		description = "This action will run the specified command on a remote host using SSH protocol.",
		category = "SSH")
public class SSHRunCommand extends SSHAction {

    @ParameterDescriptor(description = "The command to run on the target host.", out = false, nullable = false)
    private String command;

    @ParameterDescriptor(description = "Expected return value of the command. If specified and actual return value are not equal, the action will fail.", in = true,
            out = false, nullable = true)
    private Integer expectedReturnValue = null;

    @ParameterDescriptor(description = "Full path of the file the standard output will be written to.", in = true,
            out = false, nullable = true)
    private String standardOutputFilePath = null;

    @ParameterDescriptor(description = "Full path of the file the error output will be written to.", in = true,
            out = false, nullable = true)
    private String errorOutputFilePath = null;


    @ParameterDescriptor(description = "Force pseudo-tty allocation for ssh", in = true, out = false, defaultValueAsString = "False")
    private boolean forceTty = false;


    @ParameterDescriptor(name = "Timeout", description = "Cancel the process if it passed the limit time (in seconds). in case of 0 - no timeout", out = false, defaultValueAsString = "0")
    private int timeOut = 0;

    @ParameterDescriptor(name = "Retry If Timed Out", description = "Sets whether to retry running the command if a timeout occurs.", in = true, out = false, defaultValueAsString = "True")
    private boolean retryIfTimedOut = true;


    @ParameterDescriptor(description = "The return value of the command.", in = false, out = true)
    private int returnValue;

    @ParameterDescriptor(description = "The standard output of the command.", in = false, out = true)
    private String commandStandardOutput;

    @ParameterDescriptor(description = "The error output of the command.", in = false, out = true)
    private String commandErrorOutput;

    /**
     * Equals 65536, and is also used when outputMaxSize is zero or negative.
     */
    private static final int DEFAULT_MAX_OUTPUT_SIZE = 64 * 1024;


    /**
     * Concatenating with "" makes a compile-time constant string, which an annotation value must
     * be.
     */
    @ParameterDescriptor(description = "The maximum size of the Standard Output and Error Output parameters.", defaultValueAsString = DEFAULT_MAX_OUTPUT_SIZE + "", in = true, out = false)
    private int outputMaxSize = DEFAULT_MAX_OUTPUT_SIZE;


    private static final long serialVersionUID = 1140585106378870986L;

    @Override
    public Result execute() {
        if (!checkInputs()) {
            return getResult();
        }

        // Created once before the loop, so every attempt writes into the same two builders.
        StringBuilder stdOut = new StringBuilder();
        StringBuilder errOut = new StringBuilder();
        // Defaults to the real command and is replaced below only when a masked value is
        // registered under the key "command".
        String commandForPresentation = getCommand();

        // Only the text shown in logs and messages is replaced; the unmasked command is still what
        // gets executed.
        if (hasMaskedValue("command")) {
            commandForPresentation = (String) getMaskedValue("command");
        }

        // Incremented at the top of the loop, so the first attempt logs as retry #1.
        int retry = 0; // number of tries to call executeSSHCommand - if it will not succeed after 5 times, let`s declare a failure
        String errorMsg = null;

        // lets check that I can connect
        if (!ActionsSSHUtils.checkConnection(createConnectionProperties())) {
            return new BooleanResult(false, "Can not create the connection, please check connection propertes.");
        }
        while (retry < 5) {
            retry++;
            try {
                // Each attempt gets fresh properties with the timeout applied.
                SSHConnectionProperties connectionProperties = createConnectionProperties();
                connectionProperties.setTimeOut(timeOut);
                int returnValue = ActionsSSHUtils.executeSSHCommand(connectionProperties,
                                                                    getCommand(), stdOut, errOut, getOutputMaxSize(),
                                                                    getStandardOutputFilePath(),
                                                                    getErrorOutputFilePath(), forceTty);

                _log.debug("Executed remote command [" + commandForPresentation + "], return code [" + returnValue + "]");
                // Outputs and return code are stored before the comparison, so they are available
                // as out parameters whether the command passed or failed.
                setCommandStandardOutput(stdOut.toString());
                setCommandErrorOutput(errOut.toString());
                setReturnValue(returnValue);
                _log.debug("OUT:" + stdOut.toString());
                _log.debug("ERR:" + errOut.toString());
                // An explicit expected value is compared through Integer.equals with the boxed
                // return code; for example, expected 2 and code 2 give true.
                if (getExpectedReturnValue() != null) {
                    if (getExpectedReturnValue().equals(returnValue)) {
                        return new BooleanResult(true,
                            "Successfully run command [" + commandForPresentation + "] " + getAdditionalInfoToMsg() + ".<br>Return value: " + getReturnValue() +
                                    ", NameConverter.Standard output: " + getCommandStandardOutput() + ", Error output: " + getCommandErrorOutput() + ".");
                    } else {
                        return new BooleanResult(false,
                            "Failed to run command [" + commandForPresentation + "] " + getAdditionalInfoToMsg() + ".<br>Return value: " + getReturnValue() +
                                    ", NameConverter.Standard output: " + getCommandStandardOutput() + ", Error output: " + getCommandErrorOutput() + ".");
                    }
                }
                // With no expected value set, 0 becomes the expectation: exit code 0 passes and
                // exit code 1 fails.
                setExpectedReturnValue(0);
                if (getExpectedReturnValue().equals(returnValue)) {
                    return new BooleanResult(true,
                        "Successfully run command [" + commandForPresentation + "] " + getAdditionalInfoToMsg() + ".<br>Return value: " + getReturnValue() +
                                ", NameConverter.Standard output: " + getCommandStandardOutput() + ", Error output: " + getCommandErrorOutput() + ".");
                } else {
                    return new BooleanResult(false,
                        "Failed to run command [" + commandForPresentation + "] " + getAdditionalInfoToMsg() + ".<br>Return value: " + getReturnValue() +
                                ", NameConverter.Standard output: " + getCommandStandardOutput() + ", Error output: " + getCommandErrorOutput() + ".");
                }
            } catch (SSHTaskTimeoutException e) {
                // When retrying is allowed, the catch falls through to the sleep and the next
                // attempt, leaving errorMsg as it was.
                if (!retryIfTimedOut) {
                    errorMsg = "cannot run action SSH Run Command. The action timed out and \"Retry If Timed Out\" is disabled.";
                    _log.error(errorMsg);
                    return new BooleanResult(false, "Failed to run command [" + commandForPresentation + "] " + getAdditionalInfoToMsg() + ", " + errorMsg);
                }
            } catch (SSHException e) {
                _log.warn("(retry #" + retry + ") executeSSHCommand threw exception" + e.getMessage(), e);
                // Kept so the final failure message reports the most recent SSH error.
                errorMsg = e.getMessage();
            }
            try {
                // Waits half a second between attempts; this also runs after the fifth failed
                // attempt, before the loop exits.
                Thread.sleep(500);
            } catch (InterruptedException e1) {}
        } // for retries
        // Reached only when all five attempts ended in an exception that allowed a retry.
        _log.error("cannot run action SSH Run Command. failed 5 times. ");
        return new BooleanResult(false, "Failed to run command [" + commandForPresentation + "] " + getAdditionalInfoToMsg() + ", " + errorMsg);
    }

    /**
     * Adds the timeout range to the base credential check; the base check runs first, so a missing
     * credential is reported ahead of a negative timeout.
     */
    @Override
    protected boolean checkInputs() {
        if (!super.checkInputs()) {
            return false;
        }
        if (this.timeOut < 0) {
            setResult(new BooleanResult(false, "Timeout parameter cannot be negative"));
            return false;
        }
        return true;

    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Integer getExpectedReturnValue() {
        return expectedReturnValue;
    }

    public void setExpectedReturnValue(Integer expectedReturnValue) {
        this.expectedReturnValue = expectedReturnValue;
    }

    public String getStandardOutputFilePath() {
        return standardOutputFilePath;
    }

    public void setStandardOutputFilePath(String standardOutputFilePath) {
        this.standardOutputFilePath = standardOutputFilePath;
    }

    public String getErrorOutputFilePath() {
        return errorOutputFilePath;
    }

    public void setErrorOutputFilePath(String errorOutputFilePath) {
        this.errorOutputFilePath = errorOutputFilePath;
    }

    public int getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(int returnValue) {
        this.returnValue = returnValue;
    }

    public String getCommandStandardOutput() {
        return commandStandardOutput;
    }

    public void setCommandStandardOutput(String commandStandardOutput) {
        this.commandStandardOutput = commandStandardOutput;
    }

    public String getCommandErrorOutput() {
        return commandErrorOutput;
    }

    public void setCommandErrorOutput(String commandErrorOutput) {
        this.commandErrorOutput = commandErrorOutput;
    }

    public int getOutputMaxSize() {
        // Zero or negative sizes fall back to the default; for example, a setting of -1 yields
        // 65536.
        return outputMaxSize <= 0 ? DEFAULT_MAX_OUTPUT_SIZE : outputMaxSize;
    }

    public void setOutputMaxSize(int outputMaxSize) {
        this.outputMaxSize = outputMaxSize;
    }

    public int getTimeOut() {
        return timeOut;
    }
}
