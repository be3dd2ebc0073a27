package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WinFunctions;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Action that runs an InstallShield setup silently with an answer file, and judges success by both
 * its exit code and the ResultCode line in its log.
 */
@ActionDescriptor(name = "Run InstallShield with answer file",
                  description = "This step runs the specified InstallShield installer with the specified answer file. " +
                                "Refer to the InstallShield documentation for details on how to create the required answer file.",
                  category = "Installation")
public class RunInstallShieldInstallWithAnswerFile extends Action {

    private static final long serialVersionUID = 5309173850216507333L;

    @ParameterDescriptor(description = "The path to the InstallShield setup file.", out = false, nullable = false)
    private String installerPath;

    @ParameterDescriptor(description = "The path to the answer file.", out = false, nullable = false)
    private String answerFilePath;

    @ParameterDescriptor(description = "The path to the log file to be created by the installer.", out = true, in = false)
    private String generatedLogFilePath = "setup.log";
    
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows", "Linux"};

    @Override
    public Result execute() {

        if (! UtilsPack.filterOS(oses) ) {
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{ "Incompatible OS. This action is for ", osmsg, " OSes only." });
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        
        try {
            //Check that the setup file exists and it is a file.
            File setupfile = new File(getInstallerPath());
            if (!setupfile.exists() || !setupfile.isFile()) {
                String msg = UtilsPack.join(new String[]{ "The setup file ", getInstallerPath(), " is missing or is not a file." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            //Check that the answer file exists and it is a file.
            File setupAfile = new File(getAnswerFilePath());
            if (!setupAfile.exists() || !setupAfile.isFile()) {
                String msg = UtilsPack.join(new String[]{ "The answer file ", getAnswerFilePath(), " is missing or is not a file." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            //   /f2<path name to the generated install log file>
            
            //Run the installer
            StringBuilder sb = new StringBuilder();
            // The command is passed as separate arguments: -a passes the options to the setup, -s
            // makes it silent, -f1 takes the answer file and -f2 the log path, each joined with no
            // space. A path containing spaces stays within its own argument.
            sb.append(setupfile.getCanonicalPath()).append(' ').
               append("-a").append(' ').
               append("-s").append(' ').
               append("-f1").append(setupAfile.getCanonicalPath()).append(' ').
               append("-f2").append(generatedLogFilePath);
            
            
            _log.debug(sb.toString());
            Process inshsproc = Runtime.getRuntime().exec(new String[]{ setupfile.getCanonicalPath(), "-a", "-s",
                    "-f1" + setupAfile.getCanonicalPath(), "-f2" + generatedLogFilePath });
            int exitValue = inshsproc.waitFor();
            // Only positive exit codes count as failure; zero and negative codes go on to the log
            // check.
            if (exitValue > 0) {
                String msg = UtilsPack.join(new String[]{ "Installation failed. Error:", String.valueOf(exitValue) });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            //In case of InstallShield the result code is written to the log file, so need to parse the log file contents for that.
            //The following code waits for the process (image) to be destroyed, then process the log file.
            // The image-name check is Windows-only; elsewhere the waitFor above is enough.
            boolean running = UtilsPack.filterOS(new String[]{ "Windows" });
            // The setup may hand work to another process with the same image name, so on Windows the
            // action waits until no such process remains, polling about once per second with no timeout.
            while (running) {
                running = WinFunctions.checkIfImageProcessIsRunning(setupfile.getName());
                Thread.sleep(1000);
            }
            _log.debug("Installation process finished");

            //process the log file

            //Find the log file
            File logfile = new File(generatedLogFilePath);

            String result = "";
            if(!logfile.exists())
            {
                String msg = UtilsPack.join(new String[]{ "Installation failed. Error: Log file not found, could not verify success."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            else
            {
                // The output path is made absolute before parsing, so it is set even when the
                // result code turns out to be a failure.
                generatedLogFilePath = logfile.getAbsolutePath();
                result = UtilsPack.findLine(logfile, Pattern.compile("^ResultCode=(.*)$"));
            }

            // Success requires the matched line to be exactly "ResultCode=0"; a missing line
            // (empty result) and trailing spaces both count as failure.
            if (!result.equals("ResultCode=0")) {
                String msg = UtilsPack.join(new String[]{ "Installation failed. Error:", result });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            _log.debug("Parsing for Result Code complete. " + result);
        }  catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        return createResult();

    }


    private Result createResult() {
        String msg = "Finished successfully: Installation was rendered a success.";
        _log.debug(msg);
        return new BooleanResult(true, msg);

    }

    public String getInstallerPath() {
        return installerPath;
    }

    public void setInstallerPath(String installerPath) {
        this.installerPath = installerPath;
    }

    public String getAnswerFilePath() {
        return answerFilePath;
    }

    public void setAnswerFilePath(String answerFilePath) {
        this.answerFilePath = answerFilePath;
    }
}
