/*
 * Supplies RunProcessBase with the command line for a user-chosen executable: the path first, then
 * each argument as its own element. Because each entered line stays one array element, an argument
 * containing spaces is never split. When the caller asks for masking and the arguments carry a
 * masked value, the masked form of the arguments is copied instead of the real ones; the
 * no-argument form always uses the real ones.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.utils.ArrayUtils;

@ActionDescriptor(name = "Run Process",
                  description = "This step executes the specified executable. " +
                                "It is possible to start the process in the background and not wait for it to finish its execution, " +
                                "by setting the Wait For Process To Finish input to False, this is supported on Windows systems only. <br/> " +
                                "On non-windows systems the step will fail if this input is set to False.",
                  category = "Processes")
public class RunProcess extends RunProcessBase {

    /**
     * Becomes element 0 of the command array, ahead of all arguments.
     */
    @ParameterDescriptor(description = "The path to the executable to run.", out = false, nullable = false, order = 1)
    private String executablePath;

    @ParameterDescriptor(description = "The list of arguments to pass to the executable." +
            " For example if the parameter is \"some param\" it should be entered in one line," +
            " but if \"param1 param2\" are two parameters they should be entered in two separated lines.", out = false, order = 2)
    private String[] executableArguments;

    private static final long serialVersionUID = -956560901684310375L;

    /**
     * Answers false to the base class's redirect-error-stream setting for this action.
     */
    @Override
    protected boolean isRedirectErrorStream() {
        return false;
    }

    @Override
    protected String[] createCommandsArray(boolean maskPassword) {
        // Example: with two arguments, size becomes 1 + 2 = 3, giving {executablePath, arg0,
        // arg1}. With null arguments the array holds only the path.
        int size = 1;
        if (executableArguments != null)
            size +=executableArguments.length;
        String[] commandArr = new String[size];
        commandArr[0] = executablePath;
        if (executableArguments != null) {
            String[] executableArgumentsToReturn = executableArguments;
            // The masked copy is used only when a masked value exists and masking was requested;
            // otherwise the real arguments are copied.
            if (hasMaskedValue("executableArguments") && maskPassword) {
                executableArgumentsToReturn = ArrayUtils.objectArrayToStringArray((Object[]) getMaskedValue("executableArguments"));
            }
            System.arraycopy(executableArgumentsToReturn, 0, commandArr, 1, executableArgumentsToReturn.length);
        }
        return commandArr;
    }

    @Override
    String actionFriendlyName() {
        return "Run Process";
    }

    /**
     * Always passes false, so this form returns the real, unmasked arguments.
     */
    @Override
    protected String[] createCommandsArray() {
        return createCommandsArray(false);
    }

    /**
     * These environment accessors forward to the base class's variable names and values; only the
     * names have a setter here.
     */
    public String[] getEvironmentKeys() {
        return getEnviromentVariablesNames();
    }

    public void setEvironmentKeys(String[] evironmentKeys) {
        setEnviromentVariablesNames(evironmentKeys);
    }

    public String[] getEvironmentValues() {
        return getEnviromentVariablesValues();
    }

    public String getExecutablePath() {
        return executablePath;
    }

    public void setExecutablePath(String executablePath) {
        this.executablePath = executablePath;
    }

    public String[] getExecutableArguments() {
        return executableArguments;
    }

    public void setExecutableArguments(String[] executableArguments) {
        this.executableArguments = executableArguments;
    }
}
