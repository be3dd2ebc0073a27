/*
 * Installs a Chef client on the local machine and registers it with a Chef server. It downloads
 * and runs the installer, writes client.rb and the two key files, fetches the server certificate
 * with knife and then runs chef-client. Each shell step goes through runCommandLine, which wraps
 * the command in the OS shell, runs it with Apache Commons Exec and turns the exit code and
 * captured output into a BooleanResult. The helpers share mutable fields: every command overwrites
 * commandLineString, returnValue, stdOutOutput and stdErrOutput, and the file helpers set
 * returnValue and stdErrOutput on failure. Steps run strictly in order, and execute stops at the
 * first failing result.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.AddTextBlockToFile;
import com.beldevex.platform.shared.logics.RunCommandLineLogic;
import com.beldevex.platform.shared.streams.LimitedCapacityOutputStream;
import com.beldevex.platform.shared.util.DisableWin64redirection;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.responses.BootstrapNodeResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang.StringUtils;

/**
 * Implements both RunCommandLineLogic and its Output, so executeLogic can hand back this same
 * instance as the output holder once execute has stored its result.
 */
public class CMManualBootstrapClientSideAction extends CMActionBase implements RunCommandLineLogic, RunCommandLineLogic.Output {

	private static final long serialVersionUID = 2674050570456811870L;

	/**
	 * Copied verbatim between double quotes into the chef_server_url line of client.rb, with no
	 * escaping.
	 */
	@ParameterDescriptor(name = "Chef Server URL" ,  description = "Chef server URL. for example: https://chef_server_hostname:443 or https://chef_server_hostname/organizations/xxx" , nullable =false, out = false ,order=10)
	private String chefServerUrl;
	
	/**
	 * Becomes the node_name line of client.rb, so it is the name under which this machine
	 * registers with the server.
	 */
	@ParameterDescriptor(name = "Chef Client" ,  description = "The Chef client host name.", nullable = false, out = false, order = 15)
	private String chefNodeHostName;

	/**
	 * Written as plain text to validation.pem, and on Linux then restricted with chmod 400.
	 */
	@ParameterDescriptor(name = "Validation PEM file Content",  description = "The validation pem file content.", nullable =false, out = false ,order=60)
	private Password validationPemFileContent;
	
	/**
	 * Written as plain text to client.pem next to validation.pem, and on Linux also restricted
	 * with chmod 400.
	 */
	@ParameterDescriptor(name = "client.pem File Content",  description = "The client.pem file content.", nullable =false, out = false ,order=70)
	private Password clientPemFileContent;

	/**
	 * On Windows the exact string "11" selects the 11.x MSI and any other value selects the 12.x
	 * MSI. On Linux the value is passed to install.sh after -v.
	 */
	@ParameterDescriptor(name = "Chef Version",  description = "The Chef version.", nullable =false, out = false ,order=80)
	private String chefVersion;
	
	/**
	 * The raw field sets the process working directory only when it is non-blank. getWorkDirectory
	 * substitutes a temp folder when it is null or empty, and that fallback is used for the
	 * installer download path and the temp-folder cleanup.
	 */
	@ParameterDescriptor(name = "Working Folder",  description = "The path that Chef command will be executed from. If running the Chef Knife command, the path is the Chef repo path.", nullable =false, out = false ,order=80)
	private String workDirectory = null;
	
	/**
	 * Shared scratch value: each runCommandLine(String) call overwrites it before validateInput,
	 * createCommandsArray and getMaskedCommand read it.
	 */
	private String commandLineString = ""; // task and parameters
	
	/**
	 * Parallel arrays matched by index; createEnvironmentMap throws when their lengths differ.
	 * While either is null, commands inherit the JVM environment unchanged.
	 */
	private String[] environmentVariablesNames = null;
	private String[] environmentVariablesValues = null;
	
	/**
	 * When false, runCommandLine starts a BackgroundProcessRunner and returns without an exit
	 * code, and createResult reports only the command line.
	 */
	private boolean waitForProcessToFinish = true;
	
	/**
	 * validateInput clamps negative values to 0; positive values are multiplied by 1000 for the
	 * watchdog.
	 */
	private long timeOutDuration = 0; // time out duration in seconds - 0 means no timeout
	private String stdOutFilePath;
	private String stdErrFilePath;
	
	/**
	 * With the default 0, the executor treats any other exit code as a failure and throws
	 * ExecuteException. With null, any exit code is accepted and only expectedReturnValues is
	 * checked, in createResult.
	 */
	private Integer expectedReturnValue = 0;
	/**
	 * Decides how createResult reads expectedReturnValues: true means the listed codes mean
	 * success, false means they mean failure.
	 */
	private boolean successReturnList = false;
	private Integer[] expectedReturnValues = null;
	
	/**
	 * Filled from the process exit code, and also set to -1 or -2 by the file helpers so a failed
	 * file step shows a nonzero code.
	 */
	@ParameterDescriptor(name = "Chef Command Return Code", description = "Exit code of the finished process.", in = false, out = true, order = 1)
	private Integer returnValue = null;
	
	@ParameterDescriptor(name = "Command Standard Output", description = "Standard output of the process.", in = false, out = true, order = 2)
	private String stdOutOutput = null;
	
	@ParameterDescriptor(name = "Command Standard Error", description = "Standard error of the process.", in = false, out = true, order = 3)
	private String stdErrOutput = null;
	
	/**
	 * True makes initStdFile delete existing output files and opens the FileWriters without
	 * append; false appends to existing files.
	 */
	private boolean overwriteFiles = true;

	/**
	 * Set only when the watchdog killed the process after timeOutDuration.
	 */
	private boolean exceedTimeOut = false;
	
	/**
	 * Set to true only by BackgroundProcessRunner once its stream and file cleanup has run.
	 */
	protected transient boolean finished;

	/**
	 * MAX_STREAM_SIZE is the capacity of each LimitedCapacityOutputStream. MAX_RESULT_STRING caps
	 * the text copied out of a stream into stdOutOutput or stdErrOutput.
	 */
	protected static final int MAX_STREAM_SIZE = 2000000; 
	protected static final int MAX_RESULT_STRING = 2000000; 
	
	/**
	 * Passed as the second constructor argument of both LimitedCapacityOutputStreams that
	 * runCommandLine creates.
	 */
	protected transient boolean discardOldOutputChars = false;
	
	
	/**
	 * Set by createFolder only when it created the work directory itself; execute then removes
	 * that folder after a successful chef-client run.
	 */
	private boolean createTempFolder = false ; 
	
	 
	/**
	 * Runs the steps in order: install the client, write client.rb and the keys, set PATH on
	 * Windows, knife ssl fetch, then chef-client. Two result conventions are mixed: createFile
	 * returns null on success, while the other helpers return a BooleanResult whose isResult() is
	 * false on failure. Any failure is returned at once, with no later step run.
	 */
	public Result execute() {
		Result cmdResult = null;
		// Starts as an error response so any early return reports failure. It is replaced by a
		// BootstrapNodeResponse only after chef-client succeeds.
		configReturnResult = new ConfigurationErrorResponse(getFailMessage());
		String fileSeparator = System.getProperty("file.separator");
		String folderName = "";
		// Builds four lines; for example, node name web01 yields the line node_name "web01". The
		// validation client name is fixed, and log output goes to standard output.
		String clientRbContent = "log_location     STDOUT" + "\n" + "chef_server_url  \""+chefServerUrl+"\"" +"\n" + 
			"validation_client_name \"chef-validator\"" + "\n" + "node_name \""+chefNodeHostName +"\"" + "\n";
				
		String clientRbPath = "";

		/* download the Chef client installer and install it */
		cmdResult = downloadAndInstallChefClient();
		// Install failures, including a failed download, stop the action before any configuration
		// file is written.
		if (!cmdResult.isResult()){
			return cmdResult;
		}
			
		// SystemDrive is read on every OS, but the two derived bin paths are used only in the
		// Windows branch. A drive of C: gives C:\opscode\chef\bin.
		String sysDrive = System.getenv("SystemDrive");
	
		String chefPath1 = sysDrive + "\\opscode\\chef\\bin";
		String chefPath2 = sysDrive + "\\opscode\\chef\\embedded\\bin";
		
        // create a folder for client.rb, client.pem, validation.pem
			if (OSUtils.getLocalOSType() == OSType.WINDOWS){
				folderName = sysDrive + "\\chef"; 
				clientRbPath = folderName + fileSeparator + "client.rb"; 
				
				// createFile returns null on success, so any non-null value here is a failure
				// result.
				cmdResult = createFile(clientRbPath,clientRbContent);
				if (cmdResult!=null)
					return cmdResult;
					
			} else { // linux
				
				folderName = "/etc/chef";
				// createFolder returns null when it catches an exception, so both null and a false
				// result end the run.
				cmdResult = createFolder(folderName);
				if (cmdResult==null || !cmdResult.isResult())
					return cmdResult;
				
				clientRbPath = folderName + fileSeparator + "client.rb";
				cmdResult = createFile(clientRbPath, clientRbContent);
				if (cmdResult!=null)
					return cmdResult;
			}
				
			
			String validationPemFilePath = folderName + fileSeparator + "validation.pem";				
			cmdResult = createFile(validationPemFilePath,validationPemFileContent.getPassword());
			if (cmdResult!=null)
				return cmdResult;
			if (OSUtils.getLocalOSType() != OSType.WINDOWS) {
				// Mode 400 leaves the key readable only by its owner. The chmod runs through
				// runCommandLine like any other command, so its exit code decides success.
				cmdResult = runCommandLine("chmod 400 " + validationPemFilePath);
				if (!cmdResult.isResult())
					return cmdResult;
			}
			
			cmdResult = createFile(folderName + fileSeparator + "client.pem",clientPemFileContent.getPassword());
			if (cmdResult!=null)
				return cmdResult;

			if (OSUtils.getLocalOSType() != OSType.WINDOWS) {
				cmdResult = runCommandLine("chmod 400 " + folderName + fileSeparator +"client.pem");
				if (!cmdResult.isResult())
					return cmdResult;

			}
			
		
		// set the environment variables for knife and chef-client execution - for windows only
		if (OSUtils.getLocalOSType() == OSType.WINDOWS){
			// Appends the two Chef bin folders to the current Path. On Windows
			// createEnvironmentMap matches names case-insensitively, so this replaces the existing
			// Path entry instead of adding a second one. The earlier msiexec run used the
			// inherited environment, and these fields stay set for every later command.
			String[] environmentVariablesName = {"PATH"}; 
			String[] environmentVariablesValue = {System.getenv("Path") + ";" + chefPath1 + ";" + chefPath2};
			setEnvironmentVariablesNames(environmentVariablesName);
			setEnvironmentVariablesValues(environmentVariablesValue);
		}
		/* run knife command */
		cmdResult = runCommandLine("knife ssl fetch -c " + clientRbPath);
		if (!cmdResult.isResult())
			return cmdResult;
		
		
		/* run chef-client */
		cmdResult = runCommandLine("chef-client");
        if (!cmdResult.isResult())
        	return cmdResult;

        // Reached only after a successful chef-client run; returnValue holds chef-client's exit
        // code at this point.
        configReturnResult = new BootstrapNodeResponse(returnValue);
        /* delete the folder if it was created by this action */
        if(createTempFolder){
     	   
     	   // The action's result becomes the folder deletion result, not chef-client's.
     	   // deleteFolder reports true when the folder is missing or cannot be removed, so only a
     	   // work path that is not a folder fails here.
     	   return deleteFolder(getWorkDirectory());
        
        }
        return cmdResult;
	}	
	
	   /* Download the Chef client installer and install it */
    protected Result downloadAndInstallChefClient(){
    
    	Result cmdResult = null;
        String fileSeparator = System.getProperty("file.separator");
        // getWorkDirectory falls back to TMP or /tmp/ when the field is blank. On Windows, a null
        // TMP would reach new File(null), whose exception createFolder catches before returning
        // null.
        cmdResult = createFolder(getWorkDirectory());
        if (cmdResult == null || !cmdResult.isResult()){
        	return cmdResult;
        }
        	
        String installFileURL;
        String installFilePath;
        	if (OSUtils.getLocalOSType()==OSType.WINDOWS){	
        		installFileURL = "";
        		
        		// equals on chefVersion needs a non-null value; only the exact text "11" picks the
        		// older MSI.
        		if (chefVersion.equals("11")){
        			installFileURL = "https://opscode-omnibus-packages.s3.amazonaws.com/windows/2008r2/x86_64/chef-windows-11.16.4-1.windows.msi";
        		}else{
           		installFileURL = "https://opscode-omnibus-packages.s3.amazonaws.com/windows/2008r2/x86_64/chef-client-12.0.3-1.msi";        			
        		}
        		
        		// The MSI is saved as chef-client.msi inside the work directory and is deleted
        		// again after installation.
        		installFilePath = getWorkDirectory() + fileSeparator + "chef-client.msi";
        			
        		cmdResult = 
        			downloadFileFromUrl(installFileURL, installFilePath);
        			if (!cmdResult.isResult()){
        				return cmdResult;
        			}
        			// msiexec /qn installs silently with no UI, /i names the package, and ADDLOCAL
        			// selects the client and service features. The quotes keep a path with spaces
        			// as one argument.
        			cmdResult = runCommandLine("msiexec /qn /i \"" + installFilePath + "\" ADDLOCAL=\"ChefClientFeature,ChefServiceFeature\"");
                	if (!cmdResult.isResult()){
                		return cmdResult;
                	}
    
                	
        	}
        	else{ // linux
        		
        			/* download install.sh from Chef site */
        			cmdResult = runCommandLine("wget https://www.opscode.com/chef/install.sh");
        			if (!cmdResult.isResult()){
        				return cmdResult;
        			}
        			
        			/* change install.sh file access rights */
        			cmdResult = runCommandLine("chmod 755 install.sh");
        			if (!cmdResult.isResult()){
        				return cmdResult;
        			}
        			
        			/* Run the install script with version parameter */
        			if (getWorkDirectory()!=null && getWorkDirectory().trim().length()>0)
        				installFilePath =getWorkDirectory()  + fileSeparator + "install.sh";
        			else
        				installFilePath = "install.sh";
        				
        			// The version is single-quoted for the shell: version 12.0.3 produces
        			// ./install.sh -v'12.0.3', which sh reads as the single word -v12.0.3.
        			cmdResult = runCommandLine("./install.sh -v" + quoteShellArgument(chefVersion));
        			if (!cmdResult.isResult()){
        				// Cleanup runs before the install failure is reported. If the cleanup
        				// itself fails, its result is returned instead of the install failure.
        				Result cmdResult2 = deleteFile(installFilePath);
            			if (!cmdResult2.isResult()){
            				return cmdResult2;
            			}
        				return cmdResult;
        			}
        			
        	}
        	// On Windows this removes the downloaded MSI; on Linux it removes install.sh from the
        	// path built above.
        	cmdResult = deleteFile(installFilePath);

        	return cmdResult;
    }

    /* quote a value so that /bin/sh passes it on as a single literal word */
    private static String quoteShellArgument(String value) {
    	// Each embedded quote becomes '\'' (close quote, literal quote, reopen quote). For
    	// example, 1'2 becomes '1'\''2'. A null value is turned into the text null by
    	// String.valueOf and then quoted.
    	return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    /**
     * Downloads the whole body into memory and writes it to fileTargetPath in one piece. Every
     * outcome is reported through createResult with a label built from the URL, never through an
     * exception.
     */
    protected Result downloadFileFromUrl(String url, String fileTargetPath) {
    	String contentType;
    	int contentLength;
    	// This CommandLine is never executed; it only gives createResult a label for the message.
    	CommandLine clMessage = new CommandLine("Download install file from " + url);
    	try {

    		URL u = new URL(url);
    		URLConnection uc = u.openConnection();
    		contentType = uc.getContentType();
    		contentLength = uc.getContentLength();
    		// Text responses are rejected, and so are responses of unknown length (-1), because
    		// the body is read into an array of exactly contentLength bytes.
    		if (contentType.startsWith("text/") || contentLength == -1) {
    			return createResult(clMessage, false, "This is not a binary file." ); 
    		}
    		InputStream raw = uc.getInputStream();

    		InputStream in = new BufferedInputStream(raw);
    		byte[] data = new byte[contentLength];
    		int bytesRead = 0;
    		int offset = 0;
    		// A single read may return fewer bytes than asked for, so the loop continues from
    		// offset until the array is full or the stream ends.
    		while (offset < contentLength) {
    			bytesRead = in.read(data, offset, data.length - offset);
    			if (bytesRead == -1)
    				break;
    			offset += bytesRead;
    		}
    		in.close();

    		// An early end of stream leaves offset short of contentLength. The file is then not
    		// written, and the result states both byte counts.
    		if (offset != contentLength) {
    			return createResult(clMessage, false,"Only read " + offset + " bytes; Expected " + contentLength + " bytes");
    		}

    		// Any existing file at the target path is replaced by the downloaded bytes.
    		FileOutputStream out = new FileOutputStream(fileTargetPath);
    		out.write(data);
    		out.flush();
    		out.close();
    	} catch (IOException ioe) {
    		// Any IOException while connecting, reading or writing becomes a false result with a
    		// fixed message.
    		return createResult(clMessage, false, "Fail to downlaod install file." );
    	}

    	return createResult(clMessage, true, "File downloaded." );
    }
    
	/**
	 * Returns true when the folder was created or already exists. Returns false when mkdirs fails
	 * or the path is a file, and null when an exception is caught. createTempFolder is set only
	 * when this call created the folder and the name matches getWorkDirectory (ignoring case on
	 * Windows), so an existing folder is never marked for deletion.
	 */
	protected Result createFolder(String folderName){
		Result result = null;
		try {
			File target = new File(folderName);
			String msg = "";

			_log.debug("Try to create " + folderName + " folder....");
			if (target.exists() == false){
				// mkdirs also creates any missing parent folders; a false return fails the step
				// with returnValue -1.
				if  (target.mkdirs()==false){
					msg = "Could not create folder \"" + target.getAbsolutePath() + "\".";
					_log.debug(msg);
					stdErrOutput  = msg;
					returnValue = -1;
					result = new BooleanResult(false,msg);
				}else{
					msg = "Folder \"" + target.getAbsolutePath() + "\" is created.";
					_log.debug(msg);
					if (OSUtils.getLocalOSType() == OSType.WINDOWS){
						if (folderName.equalsIgnoreCase(getWorkDirectory()))
							createTempFolder = true ;
					}
					else if (folderName.equals(getWorkDirectory()))
							createTempFolder = true ;
					result =  new BooleanResult(true,msg);
				}
			}else{
				if (target.isDirectory()==false){
					msg = "\"" + target.getAbsolutePath() + "\" is not a folder.";
					_log.debug(msg);
					stdErrOutput  = msg;
					returnValue = -1;
					result =  new BooleanResult(false,msg);
				}else{
					msg = "Folder \"" + target.getAbsolutePath() + "\" already exist.";
					_log.debug(msg);
					result =  new BooleanResult(true,msg);
				}
			}
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A missing folder counts as success. A path that is a file fails with returnValue -1.
	 * File.delete removes a directory only when it is empty, and a folder that is not removed is
	 * still reported with a true result.
	 */
	protected Result deleteFolder(String folderName){
		Result result = null;
		try {
			File target = new File(folderName);
			String msg = "";

			_log.debug("Try to delete " + folderName + " folder....");
			if (target.exists() == false){
				msg = "Folder \"" + target.getAbsolutePath() + "\" does not exist.";
				_log.debug(msg );
				result =  new BooleanResult(true, msg);
			}else{
				if (target.isDirectory()==false){
					msg = "\"" + target.getAbsolutePath() + "\" is not a folder.";
					_log.debug(msg);
					stdErrOutput  = msg;
					returnValue = -1;
					result =  new BooleanResult(false, msg);
				}else{
					if (target.delete()==true){
						msg = "Folder \"" + target.getAbsolutePath() + "\" is deleted.";
						_log.debug(msg);
						result =  new BooleanResult(true,msg);
					}else{
						msg = "Folder \"" + target.getAbsolutePath() + "\" cannot be deleted.";
						_log.debug(msg);
						result =  new BooleanResult(true,msg);
					}
				}
			}
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return result;
	}
	   /* create a file with the input file content */
    protected Result createFile(String filePath, String fileContent) {
        // Returns null on success and a false BooleanResult on failure. Callers test for null
        // rather than isResult().
        try {
           File targetFile = new File(filePath);
            
            //in case the file already exist it should be deleted first
            if (targetFile.exists()){
               _log.debug("The file " + filePath + " already exist, delete it.");
               if (!(targetFile.delete())){
                   String msg = "Fail to delete file: " + filePath;
                   _log.error(msg);
                   returnValue = -1;
                   stdErrOutput = msg;
                   return new BooleanResult(false,msg); 
               }
            }       
           //write the content into the file
            AddTextBlockToFile action = new AddTextBlockToFile();
            action.initialize();
            action.setFilePath(filePath);
            action.setTextToAdd(fileContent);
            action.setCreateFileIfNotExist(true);
            
            // The nested action's result is stored on it and read back, so the checks below look
            // at that stored result.
            action.setResult(action.execute());
            if (!(action.getResult().isResult())) {
                String msg = "Write data to [" + filePath + "]" + ": " + action.getResult().getDescription();
                // returnValue is -1 when the failure carries an exception and -2 when it does not.
                // stdErrOutput gets the exception message or the composed message.
                if (action.getResult().getException() != null)
                {
                    _log.error(msg, action.getResult().getException());
                    stdErrOutput  = action.getResult().getException().getMessage();
                    returnValue = -1;
                    return new BooleanResult(false,msg, action.getResult().getException());
                }
                else
                {
                    _log.error(msg);
                    stdErrOutput  = msg;
                    returnValue= -2;
                    return new BooleanResult(false,msg );
                }
            } 
        } catch (Exception ex) {
            // Exceptions caught here produce a false result without touching returnValue or
            // stdErrOutput.
            String msg = "Exception occurred while creating file '" 
                            + filePath + "' : " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false,msg, ex);
        }
       
        return null;
    }
    
    
    /**
     * Returns true when the file was deleted or never existed. A failed delete yields false with
     * returnValue -1, and an exception yields false with that exception attached.
     */
    protected Result deleteFile(String filePath) {
    	 try {
             _log.debug("Try to delete file: " + filePath);
             File targetFile = new File(filePath);

             if (targetFile.exists()) {
                 if (targetFile.delete() == false) {
                     String msg = "Fail to delete file: " + filePath;
                     _log.error(msg);
                     returnValue = -1;
                     stdErrOutput = msg;
                     return new BooleanResult(false,msg);
                 }else{
                 	return new BooleanResult(true, filePath + " was deleted successfully.");
                 }
             }else{
            	 return new BooleanResult(true, filePath + " does not exist.");
             }
         } catch (Exception ex) {
             String msg = "Exception occurred while deleting file '"
                             + filePath + "' : " + ex.getMessage();
             _log.error(msg, ex);
             return new BooleanResult(false,msg, ex);
         }
    }
	

	 /**
	  * Stores the command, validates it, wraps it in the OS shell and runs it either synchronously
	  * or on a background thread. It then copies the captured output into the result fields and
	  * builds the result message. InnerException and RuntimeException are turned into a false
	  * result rather than thrown.
	  */
	 protected Result runCommandLine(String command) {
	       boolean successfulRun = false;
	       StringBuilder additionalMessage = new StringBuilder();
	       CommandLine commandLine = null;
	       
	       // Both streams are capped at MAX_STREAM_SIZE, so a very verbose command cannot grow
	       // memory without bound.
	       LimitedCapacityOutputStream stdOutStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE,discardOldOutputChars);
	       LimitedCapacityOutputStream stdErrStream = new LimitedCapacityOutputStream(MAX_STREAM_SIZE,discardOldOutputChars);
	       DisableWin64redirection disabler = new DisableWin64redirection();
	       CommandLine clMessage = new CommandLine(command);

	       try {
	           try {
	               // Must be stored before validateInput and createCommandLine, which both read
	               // this field rather than the argument.
	               commandLineString = command;
	               validateInput();
	               
	               commandLine = createCommandLine();
	               
	               initStdFilesAndStreams(stdOutStream, stdErrStream);
	                               
	               // Redirection is switched off only around starting the process, and the finally
	               // block reverts it even when execution throws.
	               disabler.Disable4BitRedirection();
	               try
	               {
	                   // In background mode this call returns at once; the runner thread owns the
	                   // process and performs its own stream and file cleanup.
	                   if (!isWaitForProcessToFinish()){
	                       BackgroundProcessRunner runner=new BackgroundProcessRunner(stdOutStream, stdErrStream, commandLine);
	                       runner.start();
	                   }
	                   else{
	                       runCommandLine(stdOutStream, stdErrStream, commandLine);
	                   }
	               }
	               finally
	               {
	                   disabler.Revert64BitRedirection();
	               }
	               
	               // On success the message shows the full shell-wrapped command line; on failure
	               // it shows only the raw command text.
	               clMessage.addArgument(commandLine.toString(), false);
	               successfulRun = true;
	               
	           } catch (InnerException e) {
	               successfulRun = false;
	               _log.error(e.getMessage(), e); // print the server machine log
	               // for the error issues
	               additionalMessage.append(getFailMessage() + e.getMessage());
	               if (e.getCause() != null) {
	                   // print the server machine log for the cause of the problem
	                   _log.error("Caused by " + e.getCause().getMessage(), e.getCause());
	                   additionalMessage.append("<br>").append(e.getCause().getMessage());
	               }
	           } catch (RuntimeException e) {
	               successfulRun = false;
	               _log.error(e.getMessage(), e);
	               additionalMessage.append(getFailMessage() + e.getMessage());
	           }
	           // close the store threads
	           /*
	            * If the log output is so big, we keep at most 2MB.
	            */

	           successfulRun = closeStdStreams(stdOutStream, stdErrStream,
	                           additionalMessage) && successfulRun;
	       } finally {
	           // close file storing of stdout or stderr threads
	           if (isWaitForProcessToFinish() || !successfulRun) // close file storing
	           // threads only if we
	           // waited for process to
	           // finish - otherwise the
	           // process is running
	           // still
	           successfulRun = closeStdFiles(stdOutStream, stdErrStream, additionalMessage)
	                           && successfulRun;
	       }
	       // By this point closeStdStreams has copied the captured text into stdOutOutput and
	       // stdErrOutput. The file writers were closed only when the process was awaited or the
	       // run failed, otherwise BackgroundProcessRunner closes them. The && chain keeps any
	       // earlier failure false.
	       return createResult(clMessage, successfulRun, additionalMessage.toString());
	   }
	
	   /**
	     * Override this method in subclasses to set up the result messages.
	     *
	     * @return Fail message for the run process.
	     */
	    protected String getFailMessage() {
	        // Prefixes every failure description built by createResult, and is the message of the
	        // ConfigurationErrorResponse set at the start of execute.
	        return "Manual bootstrap Chef client - client side has failed.";
	    }

	    /**
	     * Override this method in subclasses to set up the result messages.
	     *
	     * @return Success message for the run process.
	     */
	    protected String getSuccessMessage() {
	        return "Manual bootstrap Chef client - client side finished successfully.";
	    }
	    
	    /**
	     * Constructs the command line from text input.
	     * This method can be overriden if someone wants to implement his own command line creator
	     * @return the command line to execute
	     */
	    protected CommandLine createCommandLine() {
	        // The first element becomes the executable. The rest are added with handleQuoting
	        // false, so Commons Exec passes them unchanged without adding quotes of its own.
	        String[] commandsArray = createCommandsArray();
	        
	        CommandLine commandLine = new CommandLine(commandsArray[0]);
	        for (int i = 1; i < commandsArray.length; i++) {
	            commandLine.addArgument(commandsArray[i], false);
	        }
	        return commandLine;
	    }
	    
	    protected String[] createCommandsArray()
	    {
	        /*
	         *  The whole command string is passed to the OS shell as a single argument
	         */
	          
	            String[] command = new String[3];
	            // On Windows the command becomes cmd /c "knife ssl fetch -c C:\chef\client.rb",
	            // which cmd runs after stripping the outer quotes. On other systems the command is
	            // the single argument after /bin/sh -c, so the shell parses quoting such as that
	            // from quoteShellArgument.
	            if (OSUtils.getLocalOSType() == OSType.WINDOWS)
	            {
	                command[0] = "cmd";
	                command[1] = "/c";
	                command[2] = "\""+ commandLineString + "\"";
	            }
	            else
	            {
	            	_log.info("building linux command line");
	            	command[0] = "/bin/sh";
	            	command[1] = "-c";
	            	command[2] = commandLineString;
	            }
	            
	      		
	        return command;
	    }
	    
	    /**
	     * Uses the CommandLine's text when one is given, else the stored command string. When a
	     * masked value is registered for commandLineString, the entire text is replaced by it,
	     * keeping secrets out of logs and result messages.
	     */
	    protected String getMaskedCommand(CommandLine commandLine)
	    {
	        String commandLineString ;
	        if (commandLine != null)
	            commandLineString = commandLine.toString();
	        else
	            commandLineString = this.commandLineString;

	        if (this.hasMaskedValue("commandLineString"))
	        {
	            String maskedValue = (String)getMaskedValue("commandLineString");
	            if (maskedValue != null)
	                commandLineString = commandLineString.replace(commandLineString, maskedValue);
	        }
	        return commandLineString;
	    }
	   
	   
	    
	   public String getChefServerUrl() {
			return chefServerUrl;
		}

		public void setChefServerUrl(String chefServerUrl) {
			this.chefServerUrl = chefServerUrl;
		}
	    
		public String getChefNodeHostName() {
			return chefNodeHostName;
		}

		public void setchefNodeHostName(String chefNodeHostName) {
			this.chefNodeHostName = chefNodeHostName;
		}
		
	     public String getCommandLineString() {
	        return commandLineString;
	    }

	    public void setCommandLineString(String commandLineString) {
	        this.commandLineString = commandLineString;
	    }


	   
	
	     /**
	      * A non-static inner thread, so it calls the enclosing instance's runCommandLine and
	      * close helpers and writes its shared fields. Cleanup runs in finally on every path, and
	      * finished becomes true only after the streams and files have been closed.
	      */
	     public class BackgroundProcessRunner extends Thread        
	     {
	         protected transient CommandLine commandLine;
	         LimitedCapacityOutputStream stdOutStream;
	         LimitedCapacityOutputStream stdErrStream;
	         
	         public BackgroundProcessRunner(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream, CommandLine commandLine)
	         {
	             this.commandLine = commandLine;
	             this.stdOutStream = stdOutStream;
	             this.stdErrStream = stdErrStream;
	         }       
	         
	         @Override
	         public void run()
	         {
	             try
	             {
	                 runCommandLine(stdOutStream, stdErrStream, commandLine);
	             }
	             catch (InnerException e) {
	                 // Errors are only logged; no result reaches the caller, which returned before
	                 // the process ended. The return still runs the finally cleanup.
	                 _log.error(getFailMessage() + e.getMessage(), e); // print the
	                     // server
	                     // machine
	                     // log for
	                     // the
	                     // error
	                     // issues
	                 return; // stop
	             } catch (RuntimeException e) {
	                 _log.error(getFailMessage() + e.getMessage(), e);
	                 return;
	             } finally // no matter what, the streams should be closed in any of
	                 // the cases
	             {
	                 // A fresh builder collects cleanup messages, and they are discarded after
	                 // this point.
	                 StringBuilder sb = new StringBuilder();
	                 closeStdStreams(stdOutStream, stdErrStream, sb);
	                 closeStdFiles(stdOutStream, stdErrStream, sb);
	                 finished = true;
	             }
	       
	         }          
	     }


	     /**
	      * A blank or null command aborts before any process starts. A negative timeout is clamped
	      * to 0, meaning no timeout.
	      */
	     protected void validateInput() throws InnerException {
	         if (StringUtils.trimToNull(commandLineString) == null) {
	             throw new InnerException("Illegal command line string given [" + commandLineString + "]");
	         }
	         if (timeOutDuration < 0) {
	             timeOutDuration = 0;
	         }
	     }   
	     
	     /**
	      * Runs one process and blocks until it exits. returnValue is set from the exit code, also
	      * when ExecuteException reports an unexpected code. A timeout or an IO problem is
	      * rethrown as InnerException.
	      */
	     protected void runCommandLine(OutputStream stdOutStream, OutputStream stdErrStream, CommandLine commandLine) throws InnerException {
	         _log.debug(getMaskedCommand(commandLine));
	         DefaultExecutor executor = new DefaultExecutor();
	         PumpStreamHandler streamHandler = new PumpStreamHandler(stdOutStream, stdErrStream);
	         executor.setStreamHandler(streamHandler);

	         Map<String, String> environment = createEnvironmentMap();

	         // The raw field is used here rather than getWorkDirectory, so with no folder
	         // configured the process starts in the JVM's current directory.
	         if (workDirectory != null && !workDirectory.trim().isEmpty()) {
	             executor.setWorkingDirectory(new File(workDirectory));
	         }
	      
	         // setExitValue makes any other code throw ExecuteException. Passing null to
	         // setExitValues makes the executor accept every exit code.
	         if (expectedReturnValue != null) {
	             executor.setExitValue(expectedReturnValue);
	         } else {
	             executor.setExitValues(null); // no return value
	         }

	         ExecuteWatchdog watchdog = null;

	         // For example, 90 seconds becomes a 90000 ms watchdog. A value of 0 passes -1, which
	         // Commons Exec treats as no timeout.
	         if (timeOutDuration > 0) {
	             watchdog = new ExecuteWatchdog(timeOutDuration * 1000);
	         } else {
	             watchdog = new ExecuteWatchdog(-1);
	         }

	         executor.setWatchdog(watchdog);

	         try {
	        
	             // Blocks until the process ends; the environment map replaces the child's whole
	             // environment rather than adding to it.
	             returnValue = executor.execute(commandLine, environment);

	         } catch (ExecuteException e) {
	             _log.error("Caught execution exception while trying to run command line");

	             // A process killed by the watchdog also surfaces as ExecuteException, so the
	             // watchdog is checked first to report a timeout instead of a generic failure.
	             if (watchdog.killedProcess()) {

	                 setExceedTimeOut(true);

	                 throw new InnerException("Execution stopped due to timeout duration (" + timeOutDuration
	                             + " seconds)", e);
	             }

	             // The real exit code is kept so createResult can print it and compare it with
	             // expectedReturnValues even though the run failed.
	             returnValue = e.getExitValue();

	             throw new InnerException("Execution problem: " + e.getMessage(), e);

	         } catch (IOException ioe) {
	             _log.error("Caught exception while trying to run command line");
	             throw new InnerException("IO exception while running command line:" + ioe.getMessage(), ioe);
	         }

	         // A killed process can still return normally when every exit code is accepted, so the
	         // timeout is checked again after execute.
	         if (watchdog.killedProcess()) {
	             setExceedTimeOut(true);
	             throw new InnerException("Execution stopped due to timeout duration (" + timeOutDuration
	                         + " seconds)");
	         }
	     }
	     
	     /**
	      * Starts from a copy of the JVM environment and applies the configured overrides. Names
	      * and values are trimmed, a null value becomes an empty string, and a length mismatch
	      * between the arrays throws InnerException.
	      */
	     protected Map<String, String> createEnvironmentMap() throws InnerException {
	         Map<String, String> env = new HashMap<String, String>();

	         if (System.getenv() != null) // env can throw security exception
	        	 
	             env.putAll(System.getenv());

	         if (getEnvironmentVariablesNames() != null && getEnvironmentVariablesValues() != null) {
	             if (getEnvironmentVariablesNames().length != getEnvironmentVariablesValues().length) {
	                 throw new InnerException("Invalid input: number of environment variables names must be equal to environment variables values");
	             }

	             // environment variables adding
	             for (int i = 0; i < getEnvironmentVariablesNames().length; i++) {
	                 String param = getEnvironmentVariablesNames()[i].trim();
	                 String value = null == getEnvironmentVariablesValues()[i] ? "" : getEnvironmentVariablesValues()[i].trim();
	                 
	                 Set<String> envParams = env.keySet();
	                 // Windows names are matched ignoring case. For example, an override named
	                 // PATH replaces the value of an existing Path key rather than adding a second
	                 // key. The loop stops at the first match.
	                 if (OSUtils.isWindows()) { // if windows - find if such parameter exists ignoring case and override it
	                 	
	                   
	                     boolean found = false;
	                     for (String envParam : envParams) {
	                         if (envParam.equalsIgnoreCase(param)) {
	                             env.put(envParam, value);
	                             found = true;
	                             break;
	                         }
	                     }
	                     if (!found) {
	                         env.put(param, value);
	                     }
	                 } else {
	                     env.put(param, value); // in other operating systems treat
	                                                     // parameters with case sensitivity (override)
	                 }
	             }
	           
	         }
	         
	         return env;
	     }
	     
	     
	     /**
	      * Opens optional stdout and stderr files and attaches each writer, with its own lock
	      * object, to its stream. With no paths set, as in execute, nothing is attached and output
	      * is only kept in memory. Failures are rewrapped as InnerException.
	      */
	     protected void initStdFilesAndStreams(LimitedCapacityOutputStream outputStream, LimitedCapacityOutputStream errStream) throws InnerException
	     {
	         try
	         {
	             File stdoutFileFile = initStdFile(getStdOutFilePath());
	             File stderrFileFile = initStdFile(getStdErrFilePath());

	             FileWriter stdoutFileWriter = null;
	             Object stdoutMutexLock = new Object();
	             Object stderrMutexLock = new Object();
	             boolean sameFile = false;

	             // check if we write both stdout and stderr to same file - so
	             // stderr won't overwrite anything inside stdout file.
	             if (stderrFileFile != null && stdoutFileFile != null)
	             {
	                 // File.compareTo compares the path names, so two different spellings of one
	                 // path are not detected. When the names match, stderr reuses stdout's writer
	                 // and lock so both streams write through a single writer.
	                 if (stderrFileFile.compareTo(stdoutFileFile) == 0)
	                     sameFile = true;
	             }

	             if (stdoutFileFile != null)
	             {
	                 // The append flag is the inverse of overwriteFiles, so with the default true
	                 // each run starts a new file.
	                 stdoutFileWriter = new FileWriter(stdoutFileFile, !isOverwriteFiles());
	                 outputStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
	             }

	             if (stderrFileFile != null && !sameFile)
	             {
	                 FileWriter stderrFileWriter = new FileWriter(stderrFileFile, !isOverwriteFiles());
	                 errStream.setOutputFileProperties(stderrFileFile, stderrFileWriter, stderrMutexLock);
	             } else if (sameFile)
	             {
	                 if (stdoutFileWriter != null) // only in case we have stdout
	                     // writer, we
	                     // would continue to write to
	                     // it.
	                     errStream.setOutputFileProperties(stdoutFileFile, stdoutFileWriter, stdoutMutexLock);
	                 // else - do nothing, since stderr should write into same file
	                 // stdout writes, but stdout doesn't write into any file.
	             }

	         } catch (IOException e)
	         {
	             throw new InnerException("Init STD files failed - IO exception: " + e.getMessage(), e);
	         } catch (InnerException e)
	         {
	             throw new InnerException("init STD files failed - " + e.getMessage(), e);
	         }
	     }
	     
	     /**
	      * Returns null for a blank path, meaning no file. It deletes an existing file when
	      * overwriting and creates missing parent folders. Either failure throws InnerException.
	      */
	     private File initStdFile(String filePath) throws IOException, InnerException
	     {
	         if (filePath == null || filePath.trim().isEmpty())
	         {
	             return null;
	         }

	         File file = new File(filePath);

	         // If we need to overwrite the existing file - delete it
	         if (file.exists() && isOverwriteFiles())
	         {
	             _log.info("Deleting given file at path " + filePath);
	             if (!file.delete())
	             {
	                 throw new InnerException("Failed to delete existing output file " + filePath);
	             }
	         }

	         if ((file.getParentFile() != null) && !file.getParentFile().exists())
	         {
	             _log.info("creating path to file " + filePath);
	             if (!file.getParentFile().mkdirs())
	                 throw new InnerException("Failed to create path to output file " + filePath);
	         }
	         return file;
	     }
	     
	     
	     
	     /**
	      * Flushes each stream, copies at most MAX_RESULT_STRING characters into the matching
	      * output field, then closes the stream. An IOException on stdout does not skip stderr;
	      * each problem is appended to the message and makes the return false.
	      */
	     private boolean closeStdStreams(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream,
	                     StringBuilder additionalMessage) {
	         boolean noProblems = true;
	         try {
	             if (stdOutStream != null) {
	                 try {
	                     stdOutStream.flush();
	                     stdOutOutput = stdOutStream.toString(MAX_RESULT_STRING);
	                     stdOutStream.close();
	                 } catch (IOException e) {
	                     String message = "IOException while trying to flush/close the stdout stream: ".concat(e.getMessage());
	                     additionalMessage.append(message);
	                     _log.error(message, e);
	                     noProblems = false;
	                 }
	             }

	             if (stdErrStream != null) {
	                 try {
	                     stdErrStream.flush();
	                     stdErrOutput = stdErrStream.toString(MAX_RESULT_STRING);
	                     stdErrStream.close();
	                 } catch (IOException e) {
	                     String message = "IOException while trying to flush/close the stderr stream: ".concat(e.getMessage());
	                     _log.error(message, e);
	                     additionalMessage.append(message);
	                     noProblems = false;
	                 }
	             }
	             return noProblems;
	         } catch (RuntimeException e) {
	             _log.error(e.getMessage(), e);
	             additionalMessage.append(e.getMessage());
	             return false;
	         }
	     }
	     
	     /**
	      * A non-null string from flushAndCloseFiles is treated as error text and appended. stderr
	      * is skipped when it shares stdout's file, so the shared writer is closed only once.
	      */
	     private boolean closeStdFiles(LimitedCapacityOutputStream stdOutStream, LimitedCapacityOutputStream stdErrStream,
	                     StringBuilder additionalMessage) {
	         boolean noProblems = true;
	         try {
	             if (stdOutStream != null) {
	                 String tempString = stdOutStream.flushAndCloseFiles();
	                 if (tempString != null) {
	                     additionalMessage.append(tempString);
	                     noProblems = false;
	                 }
	             }

	             if (stdErrStream != null && (stdOutStream == null || !stdOutStream.isWritingToSameFile(stdErrStream))) {
	                 String tempString = stdErrStream.flushAndCloseFiles();
	                 if (tempString != null) {
	                     additionalMessage.append(tempString);
	                     noProblems = false;
	                 }
	             }
	             return noProblems;
	         } catch (RuntimeException e) {
	             _log.error(e.getMessage(), e);
	             additionalMessage.append(e.getMessage());
	             return false;
	         }
	     }
	     
	     /**
	      * Builds an HTML-style message from return code, expected-code checks, output and command
	      * line, then prefixes the success or fail message. The expected-code checks can overturn
	      * the success flag passed in. A RuntimeException while building still yields a false
	      * result.
	      */
	     private Result createResult(CommandLine commandLine, boolean success,
	                     String additionalMessage) {
	         StringBuilder msg = new StringBuilder("<BR>");
	       
	         try {
	             String cmdLine = getMaskedCommand(commandLine);
	             if (commandLine != null) {

	                 // Without waiting there is no exit code or output yet, so only the command
	                 // line is reported.
	                 if (!isWaitForProcessToFinish()) {
	                     msg.append("Command line executed without waiting: ")
	                                     .append(cmdLine);
	                 } else {
	                     if (getReturnValue() != null) {
	                         msg.append("Return value: ").append(getReturnValue());
	                     }

	                     // With no single expected value, the list alone decides. For example,
	                     // with list {0,2}, successReturnList false and exit code 2, the code is
	                     // in the failure list, so success becomes false. With exit code 1 it
	                     // becomes true.
	                     if (expectedReturnValue == null) {
	                         if (expectedReturnValues != null
	                                         && expectedReturnValues.length > 0
	                                         && getReturnValue() != null) {
	                             boolean returnCodeIsValid = false;
	                             for (int i = 0; i < expectedReturnValues.length; i++) {
	                                 if (expectedReturnValues[i].equals(getReturnValue())) {
	                                     returnCodeIsValid = true;
	                                     break;
	                                 }
	                             }
	                             if (!returnCodeIsValid) {
	                                 if (successReturnList) {
	                                     msg.append(
	                                                     ". Return value is not part of expected success return codes ")
	                                                     .append(Arrays
	                                                                     .toString(expectedReturnValues))
	                                                     .append(".");
	                                     success = false;
	                                 } else {
	                                     msg.append(
	                                                     ". Return value is not part of expected failed return codes ")
	                                                     .append(Arrays
	                                                                     .toString(expectedReturnValues))
	                                                     .append(".");
	                                     success = true;
	                                 }
	                             } else {
	                                 if (successReturnList) {
	                                     msg.append(
	                                                     ". Return value is part of expected success return codes ")
	                                                     .append(Arrays
	                                                                     .toString(expectedReturnValues))
	                                                     .append(".");
	                                     success = true;
	                                 } else {
	                                     msg.append(
	                                                     ". Return value is part of expected failed return codes ")
	                                                     .append(Arrays
	                                                                     .toString(expectedReturnValues))
	                                                     .append(".");
	                                     success = false;
	                                 }
	                             }
	                         }
	                     } else {
	                         // Runs only when the exit code differs from expectedReturnValue,
	                         // after the executor has already failed the run. The list can still
	                         // flip the outcome: expected 0, exit 3, list {1} and
	                         // successReturnList false make 3 absent from the failure list, so
	                         // success becomes true.
	                         if (getReturnValue() != null
	                                         && expectedReturnValue.intValue() != getReturnValue().intValue()) {
	                             msg.append(". Return value is not equal to expected ").append(
	                                             expectedReturnValue);
	                             if (expectedReturnValues != null
	                                             && expectedReturnValues.length > 0
	                                             && getReturnValue() != null) {
	                                 boolean returnCodeIsValid = false;
	                                 for (int i = 0; i < expectedReturnValues.length; i++) {
	                                     if (expectedReturnValues[i].equals(getReturnValue())) {
	                                         returnCodeIsValid = true;
	                                         break;
	                                     }
	                                 }
	                                 if (!returnCodeIsValid) {
	                                     if (successReturnList) {
	                                         msg.append(
	                                                         ". Return value is not part of expected success return codes ")
	                                                         .append(Arrays
	                                                                         .toString(expectedReturnValues))
	                                                         .append(".");
	                                         success = false;
	                                     } else {
	                                         msg.append(
	                                                         ". Return value is not part of expected failed return codes ")
	                                                         .append(Arrays
	                                                                         .toString(expectedReturnValues))
	                                                         .append(".");
	                                         success = true;
	                                     }
	                                 } else {
	                                     if (successReturnList) {
	                                         msg.append(
	                                                         ". Return value is part of expected success return codes ")
	                                                         .append(Arrays
	                                                                         .toString(expectedReturnValues))
	                                                         .append(".");
	                                         success = true;
	                                     } else {
	                                         msg.append(
	                                                         ". Return value is part of expected failed return codes ")
	                                                         .append(Arrays
	                                                                         .toString(expectedReturnValues))
	                                                         .append(".");
	                                         success = false;
	                                     }
	                                 }
	                             }
	                         }
	                     }

	                     // stdout is left out when it is registered as masked, while stderr is
	                     // always shown.
	                     if (stdOutOutput != null && !this.hasMaskedValue("stdOutOutput")) {
	                         msg.append("<BR>Std out: ").append(stdOutOutput);
	                     }

	                     if (stdErrOutput != null) {
	                         msg.append("<BR>Std err: ").append(stdErrOutput);
	                     }

	                     msg.append("<BR>Command line executed: ").append(cmdLine);
	                 }
	             } else {
	                 msg.append("Command line was not executed: " + cmdLine);
	             }

	             if (additionalMessage != null) {
	                 msg.append("<BR>").append(additionalMessage);
	            }
	             _log.info(msg.toString());
	             // The detail text follows the success or fail message directly, starting with the
	             // <BR> the builder was created with.
	             if (success) {
	                 return new BooleanResult(true, this.getSuccessMessage()
	                                 + msg.toString());
	             } else {
	                 return new BooleanResult(false, this.getFailMessage()
	                                 + msg.toString());
	             }

	         } catch (RuntimeException e) {
	             _log.error("Runtime exception during result creation: " + e.getMessage(),
	                             e);
	             return new BooleanResult(false,
	                             "Runtime exception during result creation: "
	                                             + e.getMessage()
	                                             + "<br>" + getFailMessage() + msg.toString());
	         }
	     }



	    
	
	    public Integer getExpectedReturnValue() {
	        return expectedReturnValue;
	       }
	     
	 	
		    /**
		     * Lazily creates an empty Password so callers never receive null.
		     */
		    public Password getValidationPemFileContent() {
				if (this.validationPemFileContent == null){
					this.validationPemFileContent = new Password("");
				}
				return this.validationPemFileContent;
			}
		
			/**
			 * Wraps the plain text in a Password object.
			 */
			public void setValidationPemFileContent(String validationPemFileContent) {
				this.validationPemFileContent = new Password(validationPemFileContent);
			}
			
			public Password getClientPemFileContent() {
				if (this.clientPemFileContent == null){
					this.clientPemFileContent = new Password("");
				}
				return this.clientPemFileContent;
			}


			public void setClientPemFileContent(String clientPemFileContent) {
				this.clientPemFileContent = new Password(clientPemFileContent);
			}

			public String getChefVersion() {
				return chefVersion;
			}

			public void setChefVersion(String chefVersion) {
				this.chefVersion = chefVersion;
			}
			
	       public void setExpectedReturnValue(Integer expectedReturnValue) {
	        this.expectedReturnValue = expectedReturnValue;

	       }

	       public void setExpectedReturnValues(Integer[] expectedReturnValues) {
	           this.expectedReturnValues = expectedReturnValues;
	       }

	       /**
	        * Runs the whole bootstrap, stores its result and returns this instance, so
	        * getLogicResult can read that stored result.
	        */
	       public Output executeLogic() {
	       
	        Result r = this.execute();
	        setResult(r);
	           return this;
	       }
	       /**
	        * Expects a result to have been stored first, normally by executeLogic; it copies the
	        * flag, description and exception into an ActionResult.
	        */
	       public ActionResult getLogicResult() {   
	           
	       
	        return new ActionResult(this.getResult().isResult(), this.getResult().getDescription(), this.getResult().getException());
	    }

	       public Integer getReturnValue() {
	           return returnValue;
	       }

	       public String getStdOutFilePath() {
	           return stdOutFilePath;
	       }

	       public void setStdOutFilePath(String stdOutFilePath) {
	           this.stdOutFilePath = stdOutFilePath;
	       }

	       public String getStdErrFilePath() {
	           return stdErrFilePath;
	       }

	       public void setStdErrFilePath(String stdErrFilePath) {
	           this.stdErrFilePath = stdErrFilePath;
	       }

	       /**
	        * A null or empty field falls back to TMP on Windows and /tmp/ on Unix. On any other OS
	        * the raw field is returned unchanged.
	        */
	       public String getWorkDirectory() {
	           if (workDirectory == null || workDirectory.isEmpty()) {

	               if (OSUtils.isWindows()) {
	                   // returns %TMP%
	                   return System.getenv("TMP"); 
	                  
	               }
	               if (OSUtils.isUnix()) {
	                // returns /tmp/
	                   return "/tmp/"; 
	               

	               }

	           }
	           return workDirectory;
	       }

	       public void setWorkDirectory(String workDirectory) {
	           this.workDirectory = workDirectory;
	       }

	       public String[] getEnvironmentVariablesNames() {
	           return environmentVariablesNames;
	       }

	       public void setEnvironmentVariablesNames(
	                       String[] environmentVariablesNames) {
	           this.environmentVariablesNames = environmentVariablesNames;
	       }

	       public String[] getEnvironmentVariablesValues() {
	           return environmentVariablesValues;
	       }

	       public void setEnvironmentVariablesValues(
	                       String[] environmentVariablesValues) {
	           this.environmentVariablesValues = environmentVariablesValues;
	       }

	       public boolean isWaitForProcessToFinish() {
	           return waitForProcessToFinish;
	       }


	       public void setWaitForProcessToFinish(boolean waitForProcessToFinish) {
	           this.waitForProcessToFinish = waitForProcessToFinish;
	       }

	       public String getStdOutOutput() {
	           return stdOutOutput;
	       }

	       public String getStdErrOutput() {
	           return stdErrOutput;
	       }

	       public Boolean getDiscardOldOutputChars() {
	           return discardOldOutputChars;
	       }

	       public void setDiscardOldOutputChars(Boolean discardOldOutputChars) {
	           this.discardOldOutputChars = discardOldOutputChars;
	       }
	          
	       public boolean isFinished(){
	           return finished;
	       }


	       public void setTimeOutDuration(long timeOutDuration) {
	           this.timeOutDuration = timeOutDuration;
	       }

	       public boolean isOverwriteFiles() {
	           return overwriteFiles;
	       }
	    
	       /**
	        * Reports whether the last run was stopped by the watchdog after timeOutDuration.
	        */
	       public boolean GetExceedTimeOut(){
	           return exceedTimeOut;
	       }

	       public void setExceedTimeOut(boolean exceedTimeOut){
	           this.exceedTimeOut = exceedTimeOut;
	       }

			/**
			 * A non-static inner exception that carries failures through validation, environment
			 * setup, file setup and execution. runCommandLine(String) and BackgroundProcessRunner
			 * catch it and turn it into a false result or a log entry.
			 */
			public class InnerException extends Exception {
			       
				private static final long serialVersionUID = -1135845323341415156L;

				public InnerException(String message)
			        {
			            super(message);
			        }
			        
			        public InnerException(String message, Throwable causingException)
			        {
			            super(message, causingException);
			        }
			    }



}
