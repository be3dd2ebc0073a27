package com.beldevex.platform.shared.util.linux.struct;

/**
 * What a finished command gave: the command line, its output and error text and its exit value
 * (-1 when it was not waited for).
 */
public class ProcessResponse {
    private String cmd;
    private String output;
    private String error;
    /**
     * Stays -1 until setExitValue is called, which is how a command that was never waited for
     * shows.
     */
    private int exitValue = -1;

    public ProcessResponse() {
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getExitValue() {
        return exitValue;
    }

    public void setExitValue(int exitValue) {
        this.exitValue = exitValue;
    }

    @Override
    public String toString() {
        // Only the command and exit value appear; output and error text are left out of the
        // string.
        return "[" + cmd + "] exit value " + exitValue;
    }
}
