/*
 * Runs an InstallAnywhere installer silently and judges success from the log file it produces.
 * execute checks the OS, the installer file and the key/value inputs, then merges those pairs with
 * the action's log directory and name into a Properties set whose INSTALLER_UI ends up equal to
 * silent, ignoring case, and writes it as installer.properties beside the installer. It then
 * launches the installer, waits for it in a platform-specific way, and searches the log for an XML
 * or text success line chosen by isXMLLogFormat. Every failure, exceptions included, comes back as
 * a false BooleanResult rather than a thrown error.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.PlatformContext;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WinFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 *
 * This action silently installs a release package that was built with Install Anywhere. <br/>
 * It is designed to be able to identify success or failure of the installation without the need to deploy additional software. <br/>
 * The log file is parsed either as an XML log or as a text log, depending on the Is XML Log Format input. <br/>
 * 
 */

@ActionDescriptor(
				name = "Run InstallAnywhere",
				description = "This step runs the specified InstallAnywhere installer. <br/>" +
					" IMPORTANT: <br/>" +
					" The installer must support silent installation. <br/>" +
					"Properties to the installer can be set using the List Keys and List Values inputs. " +
					"For example: a key would be PORT_NUMBER and a matching value would be 8080. " +
					"The Log File Directory and Log File Name inputs must be set to valid values. <br/>" +
					"The type of the Log file that the installer will generate depends on the version of InstallAnywhere the installer was built with. " +
					"For installers that were built with InstallAnywhere Studio version 8 and above use XML Log, and for lower versions use Text Log. " +
					"The type of Log can be set using the Is XML Log Format input. <br/>" +
					"If the Is XML Log Format input is set to incorrect value then the installer will run successfully but the step might fail. <br/>" +
					"Note: <br/>" +
					"Some InstallAnywhere installers may display a Progress Dialog, this is normal, do not close this dialog.",
				category = "Installation")


public class RunInstallAnywhereInstall  extends Action {
    private static final long serialVersionUID = -4124332824419678512L;

/**
 * Its parent directory also receives the generated installer.properties file.
 */
@ParameterDescriptor( description = "The path to the InstallAnywhere setup file. Explicit value may be set or using File Parameter.",
			    nullable = false,
			    out = false)
private String installerPath;


    @ParameterDescriptor( description = "Indicates whether to generate an XML Log file or Text Log file. True for XML, False for text." ,
				defaultValueAsString = "True",				
			    out = false)
    private boolean isXMLLogFormat = true;


@ParameterDescriptor(description = "The directory for the log file to be generated in.",
			   nullable = false,
			   out = false)
    private String logFileDirectory;


@ParameterDescriptor(description = "The name for the log file.",
			   nullable = false,
			   out = false)
	private String logFileName;


/**
 * Paired by index with listValues; both arrays must be non-null for any pair to be used, and if
 * both are given their lengths must match.
 */
@ParameterDescriptor(description = "The list of property keys. This input may be empty if no properties are needed.",			   
			   out = false)
    private String[] listKeys;


@ParameterDescriptor(description = "The list of property values. This input may be empty if no properties are needed.",			  
			   out = false)
	 private String[] listValues;

/**
 * Output only; set to the absolute path of the log file once the file is found, before its
 * contents are checked.
 */
@ParameterDescriptor( description = "The full path to the generated log file.",
		  		in=false,
		  		out=true)	
private String generatedLogFileFullPath;

@ParameterDescriptor( description = "List of supported OSes",			   
			   hidden = true)
  private String[] oses = {"Windows","Linux"};
	
	@Override
	public Result execute() {
		
		// The same oses field supplies both the filter and the list shown in the error message.
		if(!UtilsPack.filterOS(this.oses)) {
			String osmsg = UtilsPack.join(oses,", ");
			String msg = UtilsPack.join("Incompatible OS. This action is for ",osmsg," OSes only.");
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		
		try {

			File setupfile = new File(this.getInstallerPath());
			
			if(!setupfile.exists() || !setupfile.isFile()) {
				String msg = UtilsPack.join("The setup file ", this.getInstallerPath()," is missing or is not a file.");
				_log.error(msg);
				return new BooleanResult(false, msg);
			}
			
			// Only a length mismatch between two non-null arrays fails here; if just one array is
			// null the check passes, and the defaults branch below is used, ignoring the other
			// array.
			if( listKeys != null && listValues != null  && this.getListKeys().length != this.getListValues().length ) {
				String msg = UtilsPack.join("Invalid input for keys or values variables.");
				_log.error(msg);				
				return new BooleanResult(false, msg);				
			}
			
			
			 Properties props = new Properties();
			 
			 if( listKeys!=null && listValues!= null){
			 
			 
			 // These flags record which of the three required keys the list already covered, so
			 // the fill-in steps after the loop add only the missing ones.
			 boolean uisilent = false;
			 boolean logdest = false;
			 boolean logname = false;
			 // Each pair is handled in one pass: the two log keys always take the action's own
			 // directory and name, whatever the list says, while every other key, INSTALLER_UI
			 // included, is copied as given. A null value for such a key makes Properties throw
			 // NullPointerException, which the outer catch reports as a failure.
			 for(int i=0;i < this.getListKeys().length;i++){
				if( this.getListKeys()[i].equals("INSTALLER_UI") && this.getListValues()[i].equalsIgnoreCase("silent") )
					 uisilent = true;
				// Both sides of this if/else store the same directory and differ only in the info
				// message logged when the list's value differs; INSTALL_LOG_NAME below works the
				// same way.
				if( this.getListKeys()[i].equals("INSTALL_LOG_DESTINATION") && this.getListValues()[i]!=null ){

					if(!this.logFileDirectory.equals(this.getListValues()[i])){
						 	String msg = "Inequal property INSTALL_LOG_DESTINATION in the key/value array and the property of the action : Setting to " + this.getLogFileDirectory(); 
						 	_log.info(msg);
						 	props.setProperty("INSTALL_LOG_DESTINATION", logFileDirectory);
					 }else
						 props.setProperty("INSTALL_LOG_DESTINATION", logFileDirectory);
					 logdest = true;
				}
				if( this.getListKeys()[i].equals("INSTALL_LOG_NAME") && this.getListValues()[i]!=null ){
					 if(!this.getLogFileName().equals(this.getListValues()[i])){
						 	String msg = "Inequal property INSTALL_LOG_NAME in the properties file and the one set on the action : Setting to " + this.getLogFileName(); 
						 	_log.info(msg);
						 	props.setProperty("INSTALL_LOG_NAME", this.getLogFileName());
					 	}else
						 props.setProperty("INSTALL_LOG_NAME",this.getLogFileName());					   
					 logname = true;
				}
				// the log location of the action takes precedence over the key/value lists
				if( !this.getListKeys()[i].equals("INSTALL_LOG_DESTINATION") && !this.getListKeys()[i].equals("INSTALL_LOG_NAME") )
					props.setProperty(this.getListKeys()[i], this.getListValues()[i]);
			 }			
			 
			 _log.debug(props.getProperty("INSTALL_LOG_DESTINATION"));
			 // These directory checks run only in the branch where both lists were given; the
			 // defaults branch writes the properties without checking the directory.
			 File logDir = new File(this.getLogFileDirectory());			 
			 if( !logDir.isDirectory()){
				 String msg = "The path in INSTALL_LOG_DESTINATION is not a directory";
				 _log.error("The path in INSTALL_LOG_DESTINATION is not a directory");				 
				 return new BooleanResult(false, "The path in INSTALL_LOG_DESTINATION is not a directory");
			 }
			 if( !logDir.canWrite()){
				 String msg = UtilsPack.join("The directory in INSTALL_LOG_DESTINATION is not writable for your user.");
				 _log.error(msg);
				 return new BooleanResult(false, msg);
			 }

			 // Example: INSTALLER_UI=GUI is copied by the loop, leaves uisilent false, and is
			 // overwritten here with silent, while INSTALLER_UI=Silent is kept as given.
			 if(!uisilent)
				 props.setProperty("INSTALLER_UI", "silent");
			 if(!logdest)
				 props.setProperty("INSTALL_LOG_DESTINATION", this.getLogFileDirectory());
			 
			 if(!logname)
				 props.setProperty("INSTALL_LOG_NAME", this.getLogFileName());
			
			
		}else{
			_log.info("No properties entered. Using defaults");
			props.setProperty("INSTALLER_UI", "silent");
			props.setProperty("INSTALL_LOG_DESTINATION", logFileDirectory);
			props.setProperty("INSTALL_LOG_NAME", this.getLogFileName());
	  
		}

			 // The properties file always goes into the installer's directory under the fixed name
			 // installer.properties, and FileWriter replaces any file already there.
			 String propFilePath = UtilsPack.join(setupfile.getParent(), File.separator,"installer.properties");
			 
			 BufferedWriter out = new BufferedWriter(new FileWriter(propFilePath));			 
			 
			 
	        //save property file
	        props.store(out, "");
		   	out.close();
		 	
		 	_log.debug("Properties file written");
		 	
		 	File propFile = new File(propFilePath);
		 	
		 	// A file shorter than 47 bytes stops the step before the installer is launched.
		 	if(propFile.length() < 47 ){
		 		String msg = UtilsPack.join("Something is wrong with the creation of the properties file. Better not to continue.");
		 		_log.error(msg);
		 		return new BooleanResult(false, msg);
		 	}

		 	String logfilepath = UtilsPack.join(this.getLogFileDirectory(), File.separator,this.getLogFileName());		 	
		 	
		 	_log.debug("Executing");


		 	// The installer is started by its canonical path with no arguments, so this action's
		 	// inputs reach it only through the properties file written beside it.
		 	Process inshsproc = Runtime.getRuntime().exec(new String[] { setupfile.getCanonicalPath() });
		 	_log.debug("Waiting to finish..");
                        int exitValue = -1;
		 	// On Linux this blocks on waitFor; on Windows the loop below polls by image name
		 	// instead.
		 	if( PlatformContext.isLinux() ) {
		 		exitValue = inshsproc.waitFor();
		 	}
		 	// Polls once a second by the installer's file name until no process with that image
		 	// name is running, so at least one second passes even if the installer has already
		 	// exited.
		 	if( PlatformContext.isWindows() ) {
		 		// poll until the installer image is no longer running
		 		boolean running = true;
		 		while(running){
		 			running = WinFunctions.checkIfImageProcessIsRunning(setupfile.getName());			
		 			Thread.sleep(1000);
		 		}		
		 	}		 	 	
		 	_log.debug("Installation process finished");
     	 				//find the log file and look for the success line in it

		 	File logfile = new File(logfilepath);
		 	// An empty string from findLine is treated as no matching line, and any non-empty
		 	// match counts as success.
		 	String result = "";
		 	if(!logfile.exists()){
		 		String msg = UtilsPack.join("Installation failed. Error: Log file not found, could not verify success.");
		 		_log.error(msg);				
				return new BooleanResult(false, msg);
		 	}else {
		 		generatedLogFileFullPath = logfile.getAbsolutePath();
		 		if(this.isXMLLogFormat()) {
					// An XML log needs a line that starts with a tab and an InstallationSummary
					// element whose status begins with "Installation: Successful"; a text log
					// needs a line that is exactly "0 FATAL ERRORS".
					result = UtilsPack.findLine(logfile, Pattern.compile("^\t<InstallationSummary status=\"Installation: Successful.*\"/>$"));
				} else {
					result = UtilsPack.findLine(logfile, Pattern.compile("^0 FATAL ERRORS$"));
				}
				// Because result is empty here, the failure message ends right after "Error:".
				if( result.equals("") ){
					String msg = UtilsPack.join("Installation failed. Error:", result);
					_log.error(msg);
					return new BooleanResult(false, msg);
				}else
				 _log.debug("Parsing of the log file complete. " + result);				
		 	}		 	
		 	
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg,ex);
			return new BooleanResult(false,msg ,ex);
		}

		// Reached only after a success line was found in the log.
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
		return this.isXMLLogFormat;
	}
    
	public void setXMLLogFormat(boolean XMLLogFormat) {
		this.isXMLLogFormat = XMLLogFormat;
	}
	public String[] getListKeys() {
		return this.listKeys;
	}
	public void setListKeys(String[] listKeys) {
		this.listKeys = listKeys;
	}
	public String[] getListValues() {
		return this.listValues;
	}
	public void setListValues(String[] listValues) {
		this.listValues = listValues;
	}
	public String getLogFileDirectory() {
		return this.logFileDirectory;
	}
	public void setLogFileDirectory(String logFileDirectory) {
		this.logFileDirectory = logFileDirectory;
	}
	
	public String getLogFileName() {
		return this.logFileName;
	}
	
	
	
	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getGeneratedLogFileFullPath() {
		return generatedLogFileFullPath;
	}
}
