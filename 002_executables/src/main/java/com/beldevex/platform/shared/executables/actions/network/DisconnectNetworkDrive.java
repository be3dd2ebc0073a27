/*
 * Removes a mapped network drive by running the Windows net use command with the delete switch for
 * the given letter, and reports the outcome as a BooleanResult. execute checks the operating
 * system, validates the letter, builds the command string, runs it and waits for it to exit. It
 * then reads the process error stream into an HTML-formatted message. The drive letter is the only
 * input and must be set before execute; only its first character reaches the command. Validation
 * errors and any throwable are returned as a false result instead of propagating.
 */
package com.beldevex.platform.shared.executables.actions.network;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ACTION for disconnecting network mapped drive.
 * this action relies on the "net use X: /delete" command and can run only on
 * windows platform.
 */
@ActionDescriptor(name = "Disconnect network drive",
        description = "This action disconnects a network mapped drive. This action is for MS Windows platform only.",
        category = "Network")
public class DisconnectNetworkDrive extends Action {

    static final long serialVersionUID = 1L;

    /**
     * Input parameter; the setter trims it and only its first character is used, so 'Z:' and 'Zx'
     * both target drive Z:.
     */
    @ParameterDescriptor(description = "The local drive letter to be disconnected",
            nullable = false, out = false)
    private String localDriveLetter = null;

    public DisconnectNetworkDrive() {
    }

    @Override
    public Result execute() {
        // The OS check runs before validation, so on other platforms a missing letter is never
        // reported.
        if (!UtilsPack.filterOS(new String[]{"Windows"})) {//not windows platform
            _log.error("cannot run action: disconnect network drive works only on windows platform");
            return new BooleanResult(false, "This action can run only on Windows platforms");
        }
        try {
            // Throws IllegalArgumentException, which the first catch turns into a false result
            // carrying the same message.
            doValidation();
            String commands = createCommands();
            // exec(String) splits on whitespace; because the letter is a single char the tokens
            // are cmd, /c, net, use, X: and /delete.
            Process run = Runtime.getRuntime().exec(commands);
            // Blocks until the process ends; the exit code alone decides success, and the error
            // text only shapes the message.
            int exitVal = run.waitFor();
            BufferedReader br = new BufferedReader(new InputStreamReader(run.getErrorStream()));
            String outputMessage = null;
            // Read after exit; only the failure branch puts this text into the returned result.
            String finalMessage = getErrStreamOfProcess(br);
            if (exitVal == 0) { //command succeeded
                _log.debug("Execution of action disconnect network drive completed successfully");
                return new BooleanResult(true, "Action finished successfully. Drive: " + localDriveLetter + ": was disconnected");
            } else {
                _log.warn("Error during execution of action disconnect network drive action." + finalMessage);
                return new BooleanResult(false, "Cannot disconnect drive:</br>" + finalMessage);
            }
        } catch (IllegalArgumentException ie) {
            _log.warn("illegal arguments for disconnect network drive", ie);
            return new BooleanResult(false, ie.getMessage());
        } catch (Throwable tr) {
            _log.error("unexpected exception during disconnecting network drive: " + tr.getMessage(), tr);
            return new BooleanResult(false, "Cannot disconnect drive: Unexpected error.<br>Cause: </br>" + tr.getMessage(),tr);
        }
    }

    /**
     * Joins the error lines into one string, appending an HTML break after each trimmed line.
     * Blank lines and lines starting, case-insensitively, with 'system error' or 'more help' are
     * dropped. A line starting with 'the syntax' stops reading and replaces everything with 'wrong
     * input'. The prefix tests run before trimming, so leading spaces defeat them. Example:
     * 'System error 2 has occurred.', '' and 'The network name cannot be found.' give 'The network
     * name cannot be found.</br>'.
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

    /**
     * Rejects a null or empty letter; because the setter trims, a whitespace-only value arrives
     * here as empty.
     */
    protected void doValidation() throws IllegalArgumentException {
        if ((getLocalDriveLetter() == null) || (getLocalDriveLetter().equals(""))) {
            throw new IllegalArgumentException("Bad input. Local drive letter is null.");

        }
    }

    protected String createCommands() {
        // Depends on doValidation having run first, because charAt(0) throws on an empty string.
        char letter = localDriveLetter.charAt(0);
        return "cmd /c net use " + letter + ": /delete";
    }

     // setter - getters


    public void setLocalDriveLetter(String localDriveLetter) {
        // Trimming a null argument throws NullPointerException here, before validation can report
        // it.
        this.localDriveLetter = localDriveLetter.trim();
    }

    public String getLocalDriveLetter() {
        return localDriveLetter;
    }

}
