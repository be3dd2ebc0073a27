/*
 * Maps a local drive letter to a network share by running Windows net use with optional
 * credentials, and reports the outcome as a BooleanResult. execute checks the OS, validates the
 * letter and path, and refuses a letter whose drive root already exists. It then builds an
 * argument array, runs it, waits for exit and reads the error stream into an HTML message. The
 * same arguments feed the process and a space-joined string that is used only in the failure log,
 * where the password is masked. Letter and path must be set first; user name and password are used
 * only as a pair.
 */
package com.beldevex.platform.shared.executables.actions.network;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ACTION for mapping  drive to remote machine.
 * this action relies on the "net use" command and can run only on
 * windows platform.
 */
@ActionDescriptor(name = "Map network drive",
        description = "This action maps a local drive to a network path. This action is for Windows OS only. The drive is mapped only" +
        " inside Beldevex environment. Its highly recommended to disconnect the drive at the end of flow",
        category = "Network")
public class MapNetworkDrive extends Action {

    static final long serialVersionUID = 1L;

    /**
     * Trimmed by its setter; only the first character is used, both for the existence check and in
     * the command.
     */
    @ParameterDescriptor(description = "The local drive letter to be mapped",
            nullable = false, out = false,order = 1)
    private String localDriveLetter = null;
    /**
     * Passed unquoted as one element of the argument array, so spaces inside the path stay within
     * that single argument.
     */
    @ParameterDescriptor(description = "The network full path to be mapped",
            nullable = false, out = false,order = 2)
    private String networkPath = null;
    /**
     * Sent as /u:<name>, and only when a non-empty password is also present.
     */
    @ParameterDescriptor(description = "The remote computer username. For domain users, please use Domain\\username",
            nullable = true, out = false,order = 3)
    private String userName = null;
    /**
     * Its text becomes a bare command argument and is replaced by asterisks in the failure log.
     */
    @ParameterDescriptor(description = "The remote computer password",
            nullable = true, out = false,order = 4)
    private Password password = null;

    public MapNetworkDrive() {
    }

    @Override
    public Result execute() {
        // The OS check comes first, so on other platforms validation never runs.
        if (!UtilsPack.filterOS(new String[]{"Windows"})) {//not windows platform
            _log.error("cannot run action: map network drive works only on windows platform");
            return new BooleanResult(false, "This action can run only on Windows platforms");
        }
        try {
            doValidation();
            // Passing an array to exec keeps a path or password that contains spaces as one
            // argument, whereas exec(String) would split it.
            String[] commandArgs = createCommandArgs();
            // This joined form only appears in the warning written on failure.
            String commands = joinArgs(commandArgs);
            Process run = Runtime.getRuntime().exec(commandArgs);
            // Blocks until net use exits; the exit code alone decides success.
            int exitVal = run.waitFor();
            BufferedReader br = new BufferedReader(new InputStreamReader(run.getErrorStream()));
            String outputMessage = null;
            String finalMessage = getErrStreamOfProcess(br);
            StringBuilder logs = new StringBuilder();
            // Logged at info level after every completed run, failures included, so this line
            // alone does not show that the mapping worked.
            logs.append(" mapped ").append(getLocalDriveLetter()).append(":").append("' to '").append(getNetworkPath()).append("'");
            _log.info(logs.toString());
            if (exitVal == 0) { //command succeeded
                _log.debug("Execution of action map network drive completed successfully");
                return new BooleanResult(true, "Action finished successfully. Drive: " + localDriveLetter + ": was mapped to " + networkPath);
            } else {
                // the command line may carry the password, so it is masked before logging
                String loggedCommand = password != null && !isEmpty(password.getPassword())
                        ? commands.replace(password.getPassword(), "****") : commands;
                // Example: with password 'pw1', 'net use Z: \\srv\share /u:dom\me pw1
                // /persistent:yes' is logged as '... /u:dom\me **** /persistent:yes'. replace
                // masks every occurrence, including any match inside the path or user name.
                _log.warn("Error during execution of action map network drive action. exit code of command [" + loggedCommand + " ] is " + exitVal + ". err stream: " + finalMessage);
                return new BooleanResult(false, "Cannot map drive:</br>" + finalMessage + "<br> Please check the server name, user name and password");
            }
        } catch (IllegalArgumentException ex) {
            _log.warn("illegal arguments for map network drive", ex);
            return new BooleanResult(false, ex.getMessage());
        } catch (Throwable tr) {
            // Catching Throwable also turns exec failures and an interrupted wait into a false
            // result that carries the cause.
            _log.error("unexpected exception during map network drive: " + tr.getMessage(), tr);
            return new BooleanResult(false, "Cannot map drive: Unexpected error.<br>Cause: </br>" + tr.getMessage(), tr);
        }
    }

    /**
     * Applies the same line filtering as the disconnect action: blank lines and lines starting
     * with 'system error' or 'more help' are skipped, 'the syntax' returns 'wrong input', and
     * every kept line is trimmed and followed by an HTML break.
     */
    private String getErrStreamOfProcess(BufferedReader br) throws IOException {
        StringBuilder endMessage = new StringBuilder();
        String outputMessage;
        while ((outputMessage = br.readLine()) != null) {
            if (outputMessage.toLowerCase().startsWith("the syntax")) {
                return "wrong input";
            }
            if (outputMessage.toLowerCase().startsWith("system error")) {
                continue;
            }
            if (outputMessage.toLowerCase().startsWith("more help")) {// some unneccasary data at the end
                continue;
            }
            outputMessage = outputMessage.trim();
            if (outputMessage.isEmpty()) {
                continue;
            }
            endMessage.append(outputMessage);
            endMessage.append("</br>");
        }
        return endMessage.toString();
    }

    protected String createCommands() {
        // Produces the same text that execute builds for logging, because both start from
        // createCommandArgs.
        return joinArgs(createCommandArgs());
    }

    private String[] createCommandArgs() {
        // Depends on doValidation having run first, because charAt(0) throws on an empty letter.
        char letter = localDriveLetter.charAt(0);
        // Credentials are passed only when both user name and password are non-empty; otherwise
        // the current session's identity is used. A null password counts as empty.
        if (isEmpty(userName) || password == null || isEmpty(password.getPassword())) {// no user name & password has been given
            // /persistent:yes asks net use to keep the mapping across logons.
            return new String[]{"net", "use", letter + ":", networkPath, "/persistent:yes"};
        } else {
            // The password follows the /u: switch as a separate argument, which is how net use
            // takes a password on the command line.
            return new String[]{"net", "use", letter + ":", networkPath, "/u:" + userName,
                    this.password.getPassword(), "/persistent:yes"};
        }
    }

    /**
     * Joins with single spaces and no quoting. For example, {net, use, Z:} becomes 'net use Z:',
     * and an argument containing spaces is not set apart.
     */
    private String joinArgs(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(arg);
        }
        return sb.toString();
    }

    private boolean isEmpty(String str) {
        return (str == null) || (str.isEmpty());
    }

     // setter - getters

    public void setLocalDriveLetter(String localDriveLetter) {
        this.localDriveLetter = localDriveLetter.trim();
    }

    public String getLocalDriveLetter() {
        return localDriveLetter;
    }

    public void setNetworkPath(String networkPath) {
        this.networkPath = networkPath.trim();

    }

    public String getNetworkPath() {
        return networkPath;
    }

    /**
     * Checks the letter, then the path, then the drive root, and reports only the first problem.
     * For letter 'Zx' the root tested is 'Z:\'; if it already exists the action refuses, so a
     * letter that is in use is never remapped.
     */
    protected void doValidation() throws IllegalArgumentException {
        if ((getLocalDriveLetter() == null) || (getLocalDriveLetter().equals(""))) {
            throw new IllegalArgumentException("Bad input. Local drive letter is null.");

        } else if ((getNetworkPath() == null) || (getNetworkPath().equals(""))) {
            throw new IllegalArgumentException("Bad input. Network path is null.");
        } else {
            // Built from the first character only, matching the letter that createCommandArgs puts
            // in the command.
            File dir = new File(getLocalDriveLetter().charAt(0) + ":\\");
            if (dir.exists()) {
                throw new IllegalArgumentException("Bad input. Local drive '" + getLocalDriveLetter() + ":' already exists");
            }
        }

    }
}
