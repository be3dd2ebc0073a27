/*
 * Settings for running a Jacl or Jython script file with host, port, user, password, bin
 * directory, timeout and arguments; LogicsFactory supplies an implementation, and executeLogic
 * reports only the overall result.
 */
package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.enums.ScriptLanguageEnum;

public interface RunJythonScriptLogic {
    void setBinDirectoryPath(String binDirectoryPath);

    void setUser(String user);

    void setPassword(Password password);

    void setPort(Integer port);

    void setHost(String host);

    void setTimeout(Integer timeout);

    void setScriptFile(String scriptFile);

    void setScriptLanguage(ScriptLanguageEnum scriptLanguage);

    void setCommandLineArguments(String[] commandLineArguments);

    Output executeLogic();

    public interface Output{
        ActionResult getLogicResult();
    }
}
