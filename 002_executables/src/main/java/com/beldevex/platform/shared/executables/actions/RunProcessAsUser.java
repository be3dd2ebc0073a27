/*
 * Runs an executable under another user's account as a workflow step and reports a BooleanResult.
 * execute checks the inputs and deletes old stdout and stderr files, then branches on the OS. On
 * Windows it starts a RunAs server for the parsed domain and name, sends a RunProcessDelegate to
 * RunAsClient on that server's port, and stops the server by name afterwards. On other systems it
 * checks the credentials, switches the JVM process's real and effective user and group IDs to the
 * target user, runs the command through UtilsPack.getOutput and writes its streams to files before
 * switching back. Only that path fills returnValue and invokeboolean, which createResult turns
 * into the final result.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.LongInt;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.process.ProcessOptions;
import com.jniwrapper.win32.process.ProcessVariables;
import com.jniwrapper.win32.process.StartupInfo;
import com.jniwrapper.win32.system.SecurityAttributes;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.runas.RunAsClient;
import com.beldevex.platform.shared.runas.RunAsServer;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;
import com.beldevex.platform.shared.util.linux.struct.ProcessResponse;
import com.beldevex.platform.shared.util.linux.struct.User;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;

@Deprecated
@ActionDescriptor(name = "Run Process as user (deprecated)", description = "This step executes an executable as the specified user. <br/> The user that the step's process (Beldevex Deployer process) runs under needs to have the appropriate permissions to execute a process as a different user. <br/> On Windows systems the user needs to have the 'Replace a process level token' permission, this permission can be set as follows:  Administrative Tools -> Local Security Policy -> Local Policies -> User Rights Assignment -> Replace a process level token.On non-windows systems the user needs to have 'root' permissions. <br/> It is possible to start the process in the background and not wait for it to finish its execution, by setting the Wait For Process To Finish input to False, this is supported on Windows systems only. <br/>"
		+ " On non-windows systems the step will fail if this input is set to False.<br/>NOTE: On Microsoft OSes works only on Windows XP and above")
public class RunProcessAsUser extends Action {

    private static final long serialVersionUID = 1156915199504538830L;
    
    @ParameterDescriptor(description = "The path to the executable to run.", out = false, nullable = false, order = 1)
    private String executablePath;

    @ParameterDescriptor(description = "The working directory for the executable.", out = false, nullable = false, order = 2)
    private String workDirectory;

    @ParameterDescriptor(description = "The user name to run the process as.", out = false, nullable = false, order = 3)
    private String userName;

    @ParameterDescriptor(description = "The user password to run the process as.", out = false, nullable = false, order = 4)
    private Password userPassword;

    @ParameterDescriptor(description = "The list of arguments to pass to the executable.", out = false, order = 5)
    private String[] executableArguments;

    @ParameterDescriptor(description = "A list of environment variable names to be set as the environment variables for the created process.", out = false, order = 6)
    private String[] enviromentVariablesNames;

    @ParameterDescriptor(description = "A list of environment variable values to be set as the environment variables for the created process, these values should match the names order in the Environment Variables Names input.", out = false, order = 7)
    private String[] enviromentVariablesValues;

    /**
     * Defaults to true both here and through defaultValueAsString. On non-Windows systems a false
     * value only skips reading the exit code.
     */
    @ParameterDescriptor(description = "Indicates whether to wait for the process to finish its execution or not. True for wait, False not to wait. On non-windows systems the step will fail if this input is set to False.", out = false, defaultValueAsString = "True", order = 8)
    private boolean waitForProcessToFinish = true;

    /**
     * A boxed Long so that null means no check. createResult compares it only when
     * waitForProcessToFinish is true.
     */
    @ParameterDescriptor(description = "If set, the action fails if the process return value is different than the expected return value.", nullable = true, out = false, in = true, order = 9)
    private Long expectedReturnValue;

    @ParameterDescriptor(description = "The file path to use to write the output stream of the process.", out = false, order = 10)
    private String stdOutFilePath;

    @ParameterDescriptor(description = "The file path to use to write the error stream of the process.", out = false, order = 11)
    private String stdErrFilePath;

    /*
     * Output Parameters
     */
    @ParameterDescriptor(description = "Return value of the finished process. "+
			"Long Parameter can be used with this output.", order = 1, out = true, in=false)
    private long returnValue = -1;
    
    /*
     * Not visible params
     */

    @ParameterDescriptor(description = "PID of the created process", hidden = true)
    private long pid;

    /**
     * Set only on the non-Windows path: true when not waiting, otherwise true only for exit code
     * 0. It changes the wording of createResult's message, not the result flag.
     */
    @ParameterDescriptor(description = "Ivoked or not invoked", hidden = true)
    private boolean invokeboolean;

    /**
     * A null executablePath or userName throws a RuntimeException instead of returning a failed
     * result. Any exception raised inside the try block is caught and becomes a failed
     * BooleanResult carrying its message.
     */
    public Result execute() {
		if (this.getExecutablePath() != null && this.getUserName() != null && executablePath!=null) {

		    try {

			// The path is checked before any output file is deleted or any identity is switched,
			// so a bad path leaves nothing changed.
			File check = new File(executablePath);
			if (!check.exists()){
			String msg="Path to the executable is invalid";
			_log.error("Path to the executable is invalid");
			return new BooleanResult(false, msg);
			}
			
				// Old output files at the given paths are removed so no content from an earlier
				// run remains. Null paths are skipped.
				String[] filestocheck = { getStdOutFilePath(),getStdErrFilePath() };
				for (String file : filestocheck) {
					if (file != null) {
						File fileres = new File(file);
						if (fileres.exists()) {
							_log.info("Deleting existing log file given file at path "+fileres.getAbsolutePath());
							fileres.delete();
						}
					}
				}
			
		
			if (OSUtils.getLocalOSType().equals(OSType.WINDOWS)) {
				String domain = extractDomainPortion(userName);
				String name = extractNamePortion(userName);
				RunAsServer.ServiceDetails serviceDetails= null;
				try{
					// A null Password object is passed on as a null password string rather than
					// failing here.
					serviceDetails = RunAsServer.start(domain,name,(this.userPassword==null?null:this.userPassword.getPassword()));
				}catch (Exception e) {
					_log.error(e.getMessage(),e);
					return new BooleanResult(false, "Failed to launch RunAs Server properly. "+e.getMessage(),e);
				}
				// Both a null serviceDetails and an exception from start give a failed result
				// without calling RunAsClient.
				if(serviceDetails!=null){
					RunProcessDelegate runProcess = new RunProcessDelegate(this.getExecutablePath(),
								this.getWorkDirectory(), this.getExecutableArguments(),
								this.getEvironmentKeys(), this.getEvironmentValues(),
								this.getStdOutFilePath(), this.getStdErrFilePath(), this.isWaitForProcessToFinish(),
								this.expectedReturnValue);
					// Waits three seconds before the client connects to the server's port. The
					// result of runAs is returned as the step's result, so createResult is not
					// used on Windows.
					try {
						Thread.sleep(3000);
						return RunAsClient.runAs(serviceDetails.getServicePort(), runProcess);
					} finally {
						// The server is stopped by name whether runAs returns or throws.
						RunAsServer.stopAll(serviceDetails.getServiceName());
					}
				}else{
					return new BooleanResult(false, "Failed to launch RunAs Server properly.");
				}
			} 
			// Non-Windows version
			else {
			// check credentials
			String msg="";
			// The credential check runs as a nested action whose result is stored back on it. On
			// success, its getUser supplies the uid and gid used for the switch below.
			CheckCredentials check_action = new CheckCredentials();
			check_action.setUserName(this.getUserName());
			check_action.setPassword(this.getUserPassword());
			check_action.setResult(check_action.execute());
			if (!check_action.getResult().isResult()){
				msg="User credentials are incorrect";
				_log.error(msg);
				return (new BooleanResult(false, msg));
			}else{
				
				User u_struct =check_action.getUser();
				/*
				 * Setting environment variables List
				 */
				String[] envBlock = null;
				// Each entry becomes "NAME=value"; for example, names {"A"} and values {"1"} give
				// {"A=1"}. The values array must have at least as many entries as the names array.
				// A null names array leaves envBlock null.
				if (enviromentVariablesNames != null) {
				    envBlock = new String[enviromentVariablesNames.length];
				    for (int i = 0; i < enviromentVariablesNames.length; i++) {
						envBlock[i] = UtilsPack.join(new String[] { enviromentVariablesNames[i], "=",
							enviromentVariablesValues[i] });
				    }
				}
				
				_log.info("Setting current process to be the user");
				// The current real and effective IDs are saved so they can be restored after the
				// process runs.
				LongInt old_uid = LinuxFunctions.getCurrentProcessEUid().getEffective_uid();
				LongInt old_gid = LinuxFunctions.getCurrentProcessEGid().getEffective_gid();
				LongInt old_ruid = LinuxFunctions.getCurrentProcessREUid().getReal_uid();
				LongInt old_rgid = LinuxFunctions.getCurrentProcessREGid().getReal_gid();
				_log.debug("Process previous UID:"+old_uid+ " & GID:"+old_gid);
				// From here the process runs with the target user's real and effective IDs until
				// the restore in the finally block; the group goes first, while the uid is still
				// root, and the saved IDs stay so the restore may switch back.
				LinuxFunctions.setRESId("setresgid", new LongInt(u_struct.getGid()), new LongInt(u_struct.getGid()));
				LinuxFunctions.setRESId("setresuid", new LongInt(u_struct.getUid()), new LongInt(u_struct.getUid()));
				// Everything from here to the process's end runs as the target user. The finally
				// block restores the saved IDs even if the run or the file writes throw.
				try {
				
				// Putting exec path and args to one array
	
				String[] execargs = (this.executableArguments == null) ? new String[1]
					: new String[1 + this.executableArguments.length];
				// The executable path comes first and the arguments follow in order. For example,
				// "/bin/ls" with {"-l"} gives {"/bin/ls", "-l"}, and no arguments gives a
				// one-element array.
				execargs[0] = executablePath;
				if (this.executableArguments != null)
				    for (int i = 0; i < this.executableArguments.length; i++)
				    	execargs[i + 1] = this.executableArguments[i];
	
				//Real process invocation
				ProcessResponse pr = UtilsPack.getOutput(execargs,
					this.waitForProcessToFinish, envBlock);
	
				// The output files are created and filled after getOutput returns, while the
				// effective IDs are still the target user's. Each file gets the full captured
				// stream.
				if(stdOutFilePath!=null) {
				    File stdOut = new File(stdOutFilePath);
				    stdOut.createNewFile();
				    UtilsPack.setContents(stdOut, pr.getOutput());
				}
	
				if(stdErrFilePath!=null) {
				    File stdErr = new File(stdErrFilePath);
				    stdErr.createNewFile();
				    UtilsPack.setContents(stdErr, pr.getError());
				}	    
				
				// Without waiting the exit value is not read, so returnValue stays -1 and the
				// expected-value check in createResult is skipped.
				this.returnValue = waitForProcessToFinish ? pr.getExitValue() : -1;
				_log.info("Waiting:"+waitForProcessToFinish+ " exitcode: "+this.returnValue);
				// When not waiting, invocation counts as successful once getOutput has returned.
				this.invokeboolean = this.waitForProcessToFinish == true ? (this.returnValue == 0) : true;
	
				} finally {
				_log.info("Setting current process to be the former user");
	
				_log.debug("Process previous UID:"+old_uid+ " & GID:"+old_gid);
				// The uid is restored first, passing the saved real and effective values. The gid
				// change follows, after the effective uid has been switched back.
				LinuxFunctions.setRESId("setresuid", old_ruid, old_uid);
				LinuxFunctions.setRESId("setresgid", old_rgid, old_gid);
				}
				
			}
			
			
			}
		    } catch (Exception ex) {
		    	// Exceptions from both branches end here, including failures to switch IDs or
		    	// write the output files.
		    	String msg="Exception occurred, "+ex.getMessage();
		    	_log.error(msg,ex);
				return new BooleanResult(false, msg,ex);
		    }
		    // Reached only after the non-Windows path has run, because the Windows branch and
		    // every failure return earlier.
		    return createResult();
		    
		} else
		    throw new RuntimeException("Bad input for action. executablePath or userName or executablePath is null.");
    }

    private String extractNamePortion(String userName) {
		String name = userName;
		if(userName.indexOf("\\")!=-1){
			name = userName.split("\\\\")[1];
		}
		return name;
	}

	/**
	 * Returns the text before the first backslash. Without a backslash it returns ".", which is
	 * the domain value passed to RunAsServer.start for plain names.
	 */
	private String extractDomainPortion(String userName) {
		String domain = ".";
		if(userName.indexOf("\\")!=-1){
			domain = userName.split("\\\\")[0];
		}
		return domain;
	}

    /**
     * Opens the current process's token into a new AccessToken, so the argument passed in is only
     * replaced locally. Each privilege request is logged, but the returned value is only the
     * outcome of the last one.
     */
    public boolean raiseCurrentPrivileges(AccessToken currentToken) {

	currentToken = new AccessToken(); 
	// 268435456 = 0x10000000 (GENERIC_ALL)
	com.jniwrapper.win32.security.AccessToken.openProcessToken(new CurrentProcess(), 268435456, currentToken); 
	boolean res = currentToken.enablePrivelege("SeIncreaseQuotaPrivilege");
	_log.info("Privilege status SeIncreaseQuotaPrivilege"+res);
	res = currentToken.enablePrivelege("SeAssignPrimaryTokenPrivilege");
	_log.info("Privilege status SeAssignPrimaryTokenPrivilege"+res);
	res = currentToken.enablePrivelege("SeAssignPrimaryTokenName");
	_log.info("Privilege status SeAssignPrimaryTokenName"+res);
	res = currentToken.enablePrivelege("SeCreateTokenPrivilege");
	_log.info("Privilege status SeCreateTokenPrivilege"+res);
	
	return res;
    }
    
    /**
     * params must hold an AccessToken, an image string and a command string at indexes 0 to 2, or
     * the casts throw. Only domain and command from these reach getProcess, together with this
     * action's user, password, work directory and environment.
     */
    public com.jniwrapper.win32.process.Process runWindowsProc(String domain, 
    					Object[] params) throws InterruptedException {
		AccessToken accToken = (AccessToken) params[0];
		String image = (String) params[1];
		String command = (String) params[2];
	
		// Standard handles must be enabled in the startup options for the file handles set below
		// to be used by the child process.
		StartupInfo.Options startInfoOpts = new StartupInfo.Options();
		startInfoOpts.setUseStdHandles(true);
	
		SecurityAttributes secAtt1 = new SecurityAttributes();
	
		// The file handles are created as inheritable so the started process can write through
		// them.
		secAtt1.setInheritHandle(true);
		
		Handle h_stdOut = null;
		Handle h_stdErr = null;
		StartupInfo startInfo = null;
		com.jniwrapper.win32.process.Process pi = null;
		try {
		    if (this.stdOutFilePath != null) {
			h_stdOut = WinFunctions.getNewRWFileHandle(this.stdOutFilePath, secAtt1);
			_log.info("Output: "+h_stdOut.toString() + " > " + this.stdOutFilePath);
		    }
	
		    if (this.stdErrFilePath != null) {
			h_stdErr = WinFunctions.getNewRWFileHandle(this.stdErrFilePath, secAtt1);
			_log.info("Error: "+h_stdErr.toString() + " > " + this.stdErrFilePath);
		    }
		    
		    startInfo = new StartupInfo(startInfoOpts);
		    // The raw handle values are copied into the startup info. A null path or a failed open
		    // leaves that stream unset.
		    if ((this.stdOutFilePath != null && (h_stdOut != null))) {
		    	startInfo.getStdOutput().setValue(h_stdOut.getValue());
		    }
	
		    if ((this.stdErrFilePath != null && (h_stdErr != null))){
		    	startInfo.getStdError().setValue(h_stdErr.getValue());
		    }
	
		    ProcessOptions procOptions = new ProcessOptions();
		    procOptions.setNoWindow(true);
	
		    ProcessVariables procvars = new ProcessVariables();
		    // Environment variables are added only when both arrays are non-null. The names array
		    // sets the loop length, so values must be at least as long.
		    if (this.enviromentVariablesNames != null && this.enviromentVariablesValues != null) {
		    	for (int i = 0; i < this.enviromentVariablesNames.length; i++) {
		    		procvars.setValue(this.enviromentVariablesNames[i],
		    			this.enviromentVariablesValues[i]);
		    	}
		    }
		    _log.info("Process invocation start");

		    // WinFunctions.getProcess launches the command as the given domain and user with the
		    // prepared options, environment, working directory and startup info. Its return value
		    // is this method's result.
		    pi = WinFunctions
			    .getProcess(domain, userName, (this.userPassword==null?null:this.userPassword.getPassword()), command, procOptions, procvars, this.workDirectory, startInfo);
	
		} finally {
		    // Closes this process's copies of the file handles through the startup info, whether
		    // or not the launch threw. This runs only when the startup info was built.
		    if (startInfo != null) {
				if (null != h_stdOut) {
				    Handle.closeHandle(startInfo.getStdOutput());
				}
				if (null != h_stdErr) {
				    Handle.closeHandle(startInfo.getStdError());
				}
		    }
		}
		return pi;

    }

    /**
     * The step fails only when waiting, an expected value is set, and the exit code differs. For
     * example, expected 0 and exit code 2 gives a failure naming both numbers. Otherwise the
     * result is true, even when invokeboolean is false; only the message wording changes.
     */
    private Result createResult() {

		if (waitForProcessToFinish && expectedReturnValue!=null && returnValue != expectedReturnValue) {
		    return new BooleanResult(false, "\"Run Process as user\" action failed."
	    			+ " Return value [" + returnValue + "] does not match the expected value ["
	    			+ expectedReturnValue + "].");
		}

		String msg = "Process invocation was completed " + (invokeboolean ? "successfully." : "unsuccessfully.");
		
		String msg1;
		// Chooses the log line from the wait flag: either that the process finished, or the PID it
		// was left running with.
		if (isWaitForProcessToFinish()) {
		    msg1 = "Process finished.";
		} else {
		    msg1 = "Process was left running with PID:" + this.pid;
		}
	
		_log.info(msg);
		_log.info(msg1);
	
		return new BooleanResult(true, msg);

    }

    public String getWorkDirectory() {
		return workDirectory;
    }

    public void setWorkDirectory(String workDirectory) {
		this.workDirectory = workDirectory;
    }

    /**
     * Reads the enviromentVariablesNames field. Entries are matched by index with
     * getEvironmentValues.
     */
    public String[] getEvironmentKeys() {
		return enviromentVariablesNames;
    }

    public void setEvironmentKeys(String[] evironmentKeys) {
		this.enviromentVariablesNames = evironmentKeys;
    }

    /**
     * Reads the enviromentVariablesValues field, which must line up by index with the names.
     */
    public String[] getEvironmentValues() {
		return enviromentVariablesValues;
    }

    public void setEvironmentValues(String[] evironmentValues) {
		this.enviromentVariablesValues = evironmentValues;
    }

    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public Password getUserPassword() {
    	return userPassword;
    }
    
    public void setUserPassword(Password userPassword) {
    	this.userPassword = userPassword;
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

    public void setWaitForProcessToFinish(boolean waitForProcessToFinish) {
        this.waitForProcessToFinish = waitForProcessToFinish;
    }

    public boolean isWaitForProcessToFinish() {
        return waitForProcessToFinish;
    }

}
