/*
 * Decides whether a user, given by name and password, may read, write and/or execute a file or
 * folder, and stores the answer in hasPermission. On Windows it logs the user on, reads the path's
 * security descriptor and passes an access mask built from the three flags to
 * WinFunctions.accessCheck. On other systems it first runs CheckCredentials directly. It then
 * hands off to the inner CheckPermissionsAsUser action, which ActionExecutionState.Execute runs
 * under the given credentials, so that its access() checks reflect that user. Both branches end in
 * createResult, and any exception becomes a false result carrying the exception.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.AnsiString;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.ActionExecutionState;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;
import com.beldevex.platform.shared.util.linux.struct.FileMask;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;
import com.beldevex.platform.shared.util.windows.structs.security.SECURITY_DESCRIPTOR;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;

@ActionDescriptor(name = "Check if Specific User has Permissions on File or Folder",
        description = "This step checks if the specified user credentials has the specified permissions on the specified file or folder. <br/> " +
        		"On Windows systems using Domain, specify the domain name with the user name, for example: DOMAIN\\Username. <br/> " +
        		"On non-windows systems using domain, there is no need to specify the domain name.<br/>" +
        		"NOTE: On Microsoft OSes works only on Windows XP and above",
        category = {"Security", "Files / Folders"})
public class CheckFileFolderPermissions extends Action {

    // Read again by the inner action, so it must still hold the same path when that action runs.
    @ParameterDescriptor(description = "The path to the file or folder to check. Either explicit value can be specified or using File Parameter.", nullable = false, out = false, order = 1)
    private String fileOrFolderPath;
    @ParameterDescriptor(description = "The user name to verify permissions on. Refer to the step help for more details.", nullable = false, out = false, order = 2)
    private String userName;
    @ParameterDescriptor(description = "The user password to verify permissions on. Refer to the step help for more details.", nullable = false, out = false, order = 3)
    private Password password;
    // The three flags are independent; a flag left false is not required. With none selected, the
    // non-Windows check yields true, and the Windows check passes a mask of 0 to accessCheck.
    @ParameterDescriptor(name = "Check Read Permissions",
            description = "Indicates to check if the specified user has read permissions for the file or folder", out = false, defaultValueAsString = "false", order = 4)
    private boolean canRead = false;
    @ParameterDescriptor(name = "Check Write Permissions",
            description = "Indicates to check if the specified user has write permissions for the file or folder", out = false, defaultValueAsString = "false", order = 5)
    private boolean canWrite = false;
    @ParameterDescriptor(name = "Check Execute Permissions",
            description = "Indicates to check if the specified user has execution permissions for the file or folder", out = false, defaultValueAsString = "false", order = 6)
    private boolean canExec = false;
    @ParameterDescriptor(description = "Will become true if the selected permissions are valid",
            hidden = true)
    private boolean hasPermission = false;
    
    private static final long serialVersionUID = -2581117995812674471L;

    @Override
    public Result execute() {
        try {
            //----------------
            //Init & validate
            //----------------
        	File file;
            // Built before the OS branch. Windows requires the path to exist for the calling
            // process, while the other branch only passes file.exists() on to the inner action.
            file = new File(fileOrFolderPath);

            if (OSUtils.getLocalOSType().equals(OSType.WINDOWS)) {
            	
            	if (!file.exists()) {
                	String msg = "File or folder does not exist.";
                	_log.error("File or folder does not exist.");
                	return new BooleanResult(false, "File or folder does not exist.");
                }
            	
	            //------------------------------------------
	            //        Start the windows Arena
	            //-----------------------------------------
	            String domain = "";
	
	            // The name is split only when it contains a domain separator. The userName field
	            // is then overwritten with the user part, which the inner action and later runs
	            // also see.
	            if (WinFunctions.checkDomainSeparator(userName)) {
	                String[] params = WinFunctions.getDomainFromUsername(userName);
	                domain = params.length == 2 ? params[0] : null;
	                userName = params.length == 2 ? params[1] : params[0];
	                _log.info(UtilsPack.join(new String[]{"Using >", domain, "< as domain name and >" ,userName,"< as userName "}));
	            } else {
	                _log.info(UtilsPack.join(new String[]{"Using empty domain name and ", userName, " as userName"}));
	            }
	
	            // The token from a network logon is what accessCheck evaluates; a null token ends
	            // the action as incorrect credentials.
	            AccessToken acc = WinFunctions.getAccessToken(userName, password == null ? null : password.getPassword(), domain, Logon32.LOGON32_LOGON_NETWORK, Logon32.LOGON32_PROVIDER_DEFAULT);
	            if (acc == null) {
	                String msg = "User`s credentials are incorrect";
	                _log.error("User`s credentials are incorrect");
	                return new BooleanResult(false, "User`s credentials are incorrect");
	            }
	
	            SECURITY_DESCRIPTOR pSecurityDescriptor = WinFunctions.getFileSecurity(new WideString(fileOrFolderPath));
	
	            // Example: with canRead and canExec set, the mask becomes 0x01 | 0x20 = 0x21, and
	            // canWrite adds 0x02 to give 0x23.
	            long permissions = 0x0L;
	            long perm_r = 0x01L;
	            long perm_w = 0x02L;
	            long perm_e = 0x020L;
	
	            if (canRead) {
	                permissions = permissions | perm_r;
	            }
	
	            if (canWrite) {
	            	permissions = permissions | perm_w;
	            }
	
	            if (canExec) {
	                permissions = permissions | perm_e;
	            }
	
	            // accessCheck tests the token against the descriptor for the combined mask, so
	            // every selected bit must be granted.
	            hasPermission = WinFunctions.accessCheck(acc, pSecurityDescriptor, new UInt32(permissions));
	
	            _log.debug("The user " + userName + " is " + (hasPermission ? "hasPermission " : "not hasPermission "));
	
	            return createResult();
            }  else {
                //-----------------------------
                //     Check user credentials
                //-----------------------------
                CheckCredentials check_action = new CheckCredentials();

                check_action.setUserName(userName);
                check_action.setPassword(password);

                check_action.setResult(check_action.execute());
                if (!check_action.getResult().isResult()) {
                    String msg = "";

                    msg = "User credentials are incorrect";

                    // An exception inside CheckCredentials is reported with its own message and
                    // attached to the result, while plain wrong credentials give a message without
                    // an exception.
                    if (check_action.getResult().getException() != null) {
                        msg = "Exception occurred in CheckCredentials :";
                        _log.error(msg, check_action.getResult().getException());
                        return new BooleanResult(false, msg, check_action.getResult().getException());
                    } else {
                        _log.error(msg);
                        return new BooleanResult(false, msg);
                    }
                }
            	
            	//---------------------------------------------------------
                //     In case the user is valid, re-execute the
                //  permissions check as that user
                //---------------------------------------------------------
                _log.debug("Executing permissions check on a separate process...");
                // A new inner instance is created on each call. Being an inner class, it reads and
                // writes this action's fields directly.
                CheckPermissionsAsUser checkPermissionsAsUser = new CheckPermissionsAsUser();
                // file.exists() is evaluated by the current process before the switch of user, so
                // the inner check knows whether the path was visible before.
                return checkPermissionsAsUser.checkPermissions(file.exists());
            }
        } catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }
    }

    // Shared by the Windows branch and the inner action, which sets hasPermission before calling
    // it.
    private Result createResult() {
        String msg = "";
        msg = hasPermission ? "Permissions are granted" : "Permissions are not granted";
        _log.info(msg);
        return new BooleanResult(hasPermission, msg);
    }

    public boolean isCanExec() {
        return canExec;
    }

    public void setCanExec(boolean canExec) {
        this.canExec = canExec;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }

    public String getFileOrFolderPath() {
        return fileOrFolderPath;
    }

    public void setFileOrFolderPath(String fileOrFolderPath) {
        this.fileOrFolderPath = fileOrFolderPath;
    }

	public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }
    
    // An Action subclass that the platform executes under the outer action's credentials, so the
    // file checks in execute run as that user.
    private class CheckPermissionsAsUser extends Action {
    	
    	private static final long serialVersionUID = 9063006613466635111L;
    	/**
    	 * Set by checkPermissions before execution; it tells execute whether the calling process
    	 * could see the path.
    	 */
    	private boolean originalUserFoundFile;
    	
    	public Result checkPermissions(boolean originalUserFoundFile) {
    		this.originalUserFoundFile = originalUserFoundFile;
    		// The credentials are set after initialize and before exec, so the execution runs with
    		// the outer userName and password.
    		initialize();
    		setCredentialsUsername(CheckFileFolderPermissions.this.userName);
    		setCredentialsPassword(CheckFileFolderPermissions.this.password);
    		ActionExecutionState.Execute.exec(this);
            // A null result after exec is reported as a failure to use the credentials.
            if (this.getResult() == null) {
                return new BooleanResult(false, "Failed to use credentials.");
            } else {
                return this.getResult();
            }    		
    	}
    	
    	@Override
    	public Result execute() {
    		File file = new File (CheckFileFolderPermissions.this.fileOrFolderPath);
            // Fails only when neither the target user nor the calling process sees the path. If
            // only the caller saw it, the checks below go ahead and return false for the requested
            // rights instead of reporting a missing path.
            if (!file.exists() && !originalUserFoundFile) {
            	String msg = "File or folder does not exist.";
            	_log.error("File or folder does not exist.");
            	return new BooleanResult(false, "File or folder does not exist.");
            }
            AnsiString path = new AnsiString(CheckFileFolderPermissions.this.fileOrFolderPath);
            // A flag that is not requested counts as satisfied, and because || short-circuits, no
            // access() call is made for it.
            boolean readOK = !CheckFileFolderPermissions.this.canRead || LinuxFunctions.checkAccess(path, FileMask.R_OK); 
            boolean writeOK = !CheckFileFolderPermissions.this.canWrite || LinuxFunctions.checkAccess(path, FileMask.W_OK);
            boolean execOK = !CheckFileFolderPermissions.this.canExec || LinuxFunctions.checkAccess(path, FileMask.X_OK);
            CheckFileFolderPermissions.this.hasPermission = readOK && writeOK && execOK;            
            return CheckFileFolderPermissions.this.createResult();    		
    	}    	
    }
}
