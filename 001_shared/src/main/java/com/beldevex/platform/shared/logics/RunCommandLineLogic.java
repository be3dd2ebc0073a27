/*
 * Settings for running a command line: the command, work directory, environment variable names and
 * values as two arrays, whether to wait and for how long, files for standard output and error, and
 * one or more accepted return values. executeLogic returns the overall result, the return value
 * and the captured output text.
 */
package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.api.ActionResult;

public interface RunCommandLineLogic {

    void setCommandLineString(String commandLineString);

    void setWorkDirectory(String workDirectory);

    void setEnvironmentVariablesNames(String[] environmentVariablesNames);

    void setEnvironmentVariablesValues(String[] environmentVariablesValues);

    void setWaitForProcessToFinish(boolean waitForProcessToFinish);

    void setTimeOutDuration(long timeOutDuration);

    void setStdOutFilePath(String stdOutFilePath);

    void setStdErrFilePath(String stdErrFilePath);

    void setExpectedReturnValue(Integer expectedReturnValue);

    void setExpectedReturnValues(Integer[] expectedReturnValues);

    RunCommandLineLogic.Output executeLogic();

    public interface Output {
        ActionResult getLogicResult();

        Integer getReturnValue();

        String getStdOutOutput();

        String getStdErrOutput();
    }
}
