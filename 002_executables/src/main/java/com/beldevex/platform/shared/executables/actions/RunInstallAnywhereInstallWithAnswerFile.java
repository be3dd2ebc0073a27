package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WinFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Action that runs an InstallAnywhere installer silently, driven by an installer.properties file
 * that must sit next to the installer, and judges success by searching the installer's log for a
 * success line.
 */
@ActionDescriptor(name = "Run InstallAnywhere with predefined answer file",
                  description = "This step runs the specified InstallAnywhere installer with the specified predefined answer file. <br/> " +
                                "IMPORTANT: <br/> " +
                                "The installer must support silent installation. <br/> " +
                                "By default the installer will look for the answer file in the same directory of the installer. " +
                                "The answer file name must be 'installer.properties'! The properties in the 'installer.properties' file " +
                                "must be in a key=value format, for example: PORT_NUMBER=8080. The property INSTALLER_UI=silent, " +
                                "must be set in the answer file in order to force the installer to run in silent mode. <br/> " +
                                "The Log File Directory and Log File Name inputs must be set to valid values." +
                                " The type of the Log file that the installer will generate depends on the version of InstallAnywhere the installer was built with." +
                                " For installers built with InstallAnywhere Studio version 8 and above use XML Log, and for lower versions use Text Log. " +
                                "The type of log can be set using the Is XML Log Format input. <br/> " +
                                "If the Is XML Log Format input is set to incorrect value then the installer will run successfully but the step might fail. <br/> " +
                                "Note: <br/> " +
                                "Some InstallAnywhere installers may display a Progress Dialog, this is normal, do not close this dialog.",
                  category = "Installation")
public class RunInstallAnywhereInstallWithAnswerFile extends Action {

    private static final long serialVersionUID = -5752051974974179818L;

    @ParameterDescriptor(description = "The path to the InstallAnywhere setup file. Explicit value may be set or using File Parameter.", out = false, nullable = false)
    private String installerPath;

    @ParameterDescriptor(description = "Indicates whether to generate an XML Log file or Text Log file. True for XML, False for text.", out = false, defaultValueAsString = "True")
    private boolean isXMLLogFormat = true;

    @ParameterDescriptor(description = "The directory for the log file to be generated in.", out = false, nullable = false)
    private String logFileDirectory;

    @ParameterDescriptor(description = "The name of the log file.", out = false, nullable = false)
    private String logFileName;
    
    @ParameterDescriptor(description = "The full path to the generated log file.", out = true, in = false)
    private String generatedLogFileFullPath;
            
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows", "Linux"};

    @Override
    public Result execute() {

        // The OS check runs before any file access, so an unsupported platform fails with a
        // message and never reaches the try block.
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
            
            //Check that the properties file exists and it is a file.
            //For InstallAnywhere, the properties file must be called installer.properties,
            //and must be in the same directory as the installer.
            
            //Just to make sure there is a path separator between the setup path and the properties file 
            String propfilepath = UtilsPack.join(new String[]{setupfile.getParent(), File.separator, "installer.properties"});
            // The properties path is the installer's parent directory plus the separator plus the
            // fixed name; an installer path with no parent directory makes getParent return null
            // here.
            _log.info("Checking for installer.properties at path : " + propfilepath);
            
            File propFile = new File(propfilepath);
            if (!propFile.exists() || !propFile.isFile()) {
                String msg = UtilsPack.join(new String[]{ "The properties file ", propFile.getName(), " is missing or is not a file." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            
            //Will be used to find if we need to update the properties file
            Properties props = new Properties();
            // The properties are only read at this point; they are written back further down, and
            // only if INSTALL_DESTINATION or INSTALL_NAME had to change.
            props.load(new FileReader(propFile));
            boolean modified = false;

            //The installer must run in silent mode, so INSTALLER_UI has to be set to silent.
            
            //First check that property exists
            String uiType = props.getProperty("INSTALLER_UI");
            // The comparison ignores case, so INSTALLER_UI=Silent passes as well; a missing key
            // fails the same way as a wrong value.
            if (uiType == null || ! uiType.equalsIgnoreCase("silent")) {
                String msg = UtilsPack.join(new String[]{ "The properties file ", propFile.getName(), " does not contain the INSTALLER_UI=silent that is needed for silent installation. Please make a valid properties file and make sure that the installer supports 'silent' ui installation." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            
            ////When installing using this method then two properties must be set in the properties file
            //1. INSTALL_DESTINATION= either omitted or a valid path *without file name*
            String logFilePropPath = props.getProperty("INSTALL_DESTINATION"); 
            
            // INSTALL_DESTINATION is forced to the action's log directory: set when missing,
            // overwritten when it differs in any way, including a trailing separator.
            if (logFilePropPath == null) {
                //The property is missing, use the one specified here.
                logFilePropPath = getLogFileDirectory();
                String msg = "Missing property INSTALL_DESTINATION : Setting to " + logFilePropPath;
                _log.info(msg);
                
                props.setProperty("INSTALL_DESTINATION", logFilePropPath);
                modified = true;
            } else
            if (! logFilePropPath.equals(logFileDirectory)) {
                
                //The property is not equal to the one specified in this action, set to the dir path specified here.
                logFilePropPath = logFileDirectory;
                String msg = "Inequal property INSTALL_DESTINATION in the properties file "+
                             "and the one set on the action : Setting to " + logFilePropPath;
                _log.info(msg);
                
                props.setProperty("INSTALL_DESTINATION", logFilePropPath);
                modified = true;
            }
            
            // The directory checks run after the property has been set in memory but before the
            // file is written, so a bad directory leaves installer.properties on disk unchanged.
            File logDir = new File(logFileDirectory);
            if (! logDir.isDirectory()) {
                String msg = UtilsPack.join(new String[]{ "The path in INSTALL_DESTINATION=", logFileDirectory, " is not a directory." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            if (!logDir.canWrite()) {
                String msg = UtilsPack.join(new String[]{ "The directory in INSTALL_DESTINATION=", logFileDirectory, " is not writable for your user." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            //2. INSTALL_NAME= either omitted or a valid path with file name.
            String logFilePropName = props.getProperty("INSTALL_NAME");
            // INSTALL_NAME follows the same rule as INSTALL_DESTINATION: the action's log file
            // name always wins over the file's value.
            if (logFilePropName == null) {
                //The property is missing, use the one specified here.
                logFilePropName = getLogFileName();
                String msg = "Missing property INSTALL_NAME : Setting to " + logFilePropName;
                _log.info(msg);
                
                props.setProperty("INSTALL_NAME", logFilePropName);
                modified = true;
            } else
            if (! logFilePropName.equals(getLogFileName())) {
                //The property is not equal to the one specified in this action, set to the one specified here.
                logFilePropName = getLogFileName();
                // This assignment gives the same value as the getter call on the line above.
                logFilePropName = logFileName;
                String msg = "Inequal property INSTALL_NAME in the properties file "+
                             "and the one set on the action : Setting to " + logFilePropName;
                _log.info(msg);
                
                props.setProperty("INSTALL_NAME", logFilePropName);
                modified = true;
            }
            
            //Only if the property file has changed then it needs to be updated.
            if (modified) {
                // The file is rewritten with a blank comment header; Properties.store escapes
                // special characters, so the rewritten text can differ from the hand-written file
                // even where values are unchanged.
                BufferedWriter out = new BufferedWriter(new FileWriter(propFile));
                props.store(out, "");
                out.close();
            }
           
            //Construct the full path for the log
            generatedLogFileFullPath = new File(logFileDirectory, logFileName).getPath();
            
            //Run the installer
            
            _log.debug(UtilsPack.join(new String[]{ "Executing " , setupfile.getCanonicalPath(),
                                                " with properties at ", propFile.getCanonicalPath(),
                                                " and the log at ", getGeneratedLogFileFullPath()}) );
            // No exit code is checked here; on Windows completion is detected by polling the
            // process image name below, elsewhere by waiting for the started process.
            Process installerProcess = Runtime.getRuntime().exec(new String[]{ setupfile.getCanonicalPath() });
            

            //In case of InstallAnywhere the result is written to the log file, so need to parse the log file contents for that.
            //The following code waits for the process (image) to be destroyed, then process the log file.
            boolean running = true;
            if (! UtilsPack.filterOS(new String[]{ "Windows" })) {
                installerProcess.waitFor();
                running = false;
            }
            // On Windows the poll checks about once per second with no timeout, so the action blocks for as
            // long as any process with the installer's file name is running, including one not
            // started here.
            while (running) {
                running = WinFunctions.checkIfImageProcessIsRunning(setupfile.getName());
                Thread.sleep(1000);
            }
            _log.info("Installation process finished.");
            
            //process the log file

            //Find the log file
            generatedLogFileFullPath = new File(getLogFileDirectory(), getLogFileName()).getPath();
            File logfile = new File(getGeneratedLogFileFullPath());

            String result = "";
            if (!logfile.exists()) {
                String msg = UtilsPack.join(new String[]{ "Installation failed. Error: Log file not found, could not verify success."  });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            //Case of XML format vs Text format for log. 
            //XML==InstallAnywhere version 8 and above
            //Text==lower InstallAnywhere versions
            if(isXMLLogFormat()) {
                // XML logs count as successful only on a tab-indented InstallationSummary element
                // whose status starts with "Installation: Successful"; text logs need a line that
                // is exactly "0 FATAL ERRORS". A wrong format setting means no line matches and
                // the step fails even after a good install.
                result = UtilsPack.findLine(logfile,
                                            Pattern.compile("^\t<InstallationSummary status=\"Installation: Successful.*\"/>$"));
            } else {
                //Use default log
                result = UtilsPack.findLine(logfile, Pattern.compile("^0 FATAL ERRORS$"));
            }

            // An empty string means no line matched, whether the install failed or the log format
            // setting is wrong; the message says both, since the two cannot be told apart here.
            if (result.equals("")) {
                String msg = UtilsPack.join(new String[]{ "Installation failed. Error:", result, " or wrong setting for the log file type." });
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            _log.debug("Parsing of log file complete. " + result);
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

    public boolean isXMLLogFormat() {
        return isXMLLogFormat;
    }

    public void setXMLLogFormat(boolean XMLLogFormat) {
        isXMLLogFormat = XMLLogFormat;
    }

    public String getLogFileDirectory() {
        return logFileDirectory;
    }

    public void setLogFileDirectory(String logFileDirectory) {
        this.logFileDirectory = logFileDirectory;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getGeneratedLogFileFullPath() {
        return generatedLogFileFullPath;
    }    
 

}
