/*
 * Checks whether a user name and password are accepted by the local system and reports the answer
 * through userAuthenticated and a BooleanResult. On Windows it logs the user on with the network
 * logon type, and the credentials count as valid only if the token is a member of the
 * Authenticated Users well-known group. On other systems it requires read access to /etc/passwd,
 * looks the account up with getpwnam and checks the password against the stored encrypted one. Any
 * exception becomes a false result carrying the exception; otherwise createResult builds the
 * message from the flag.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.AnsiString;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.security.Sid;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;
import com.beldevex.platform.shared.util.linux.struct.FileMask;
import com.beldevex.platform.shared.util.linux.struct.User;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.enums.Win32_WellknownSid;
import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

@ActionDescriptor(name = "Authenticate user",
	description = "This step checks the validity of a user's credentials (User name and password). <br/> " +
    		"On Windows systems using Domain, specify the domain name with the user name, for example: DOMAIN\\Username. <br/> " +
			"On non-windows systems using domain, there is no need to specify the domain name.<br/>" +
			"NOTE: On Microsoft OSes works only on Windows XP and above", category = "Security")
public class CheckCredentials extends Action {

    /**
     * On Windows, execute overwrites this field with the user part after splitting off the domain,
     * so after a run getUserName returns the name without its domain.
     */
    @ParameterDescriptor(description = "The user name to authenticate.", nullable = false, out = false)
    private String userName;

    @ParameterDescriptor(description = "The user password to authenticate.", nullable = false, out = false)
    private Password password;
    
    /**
     * Reset to false at the start of every execute, so a run that fails or throws never leaves an
     * earlier true behind.
     */
    @ParameterDescriptor(description = "Will become true if the specified credentials are valid",
            in = false, out = true)
    private boolean userAuthenticated = false;

    /**
     * Transient, so it is left out of serialization. Only the non-Windows branch assigns it, and
     * it stays as set for other actions to read through getUser.
     */
    @ParameterDescriptor(description = "User object for use by other actions", hidden = true)
    private transient User user;

    private static final long serialVersionUID = 1138121587722710268L;

    @Override
    public Result execute() {
        try {
            setUserAuthenticated(false);

            if (OSUtils.getLocalOSType().equals(OSType.WINDOWS)) {
	            //------------------------------------------
	            //        Start the windows Arena
	            //-----------------------------------------
	            String[] params = WinFunctions.getDomainFromUsername(getUserName());
	            // A two-part split supplies the domain; otherwise the domain is null and the
	            // single part is used as the user name.
	            String domain = params.length == 2 ? params[0] : null;
	            setUserName(params.length == 2 ? params[1] : params[0]);
	            _log.info(UtilsPack.join(new String[] {"Using ", domain, " as domain name and ", getUserName(), " as userName"}));
	            // A non-null token shows that Windows accepted the password. A null token leaves
	            // the flag false, which gives the "incorrect" result.
	            AccessToken userAcc = WinFunctions.getAccessToken(getUserName(), password == null ? null : password.getPassword(), domain, Logon32.LOGON32_LOGON_NETWORK, Logon32.LOGON32_PROVIDER_DEFAULT);
	            if (userAcc != null) {
	                // check for the Authenticated Users
	                Sid wellSid = WinFunctions.createWellKnownSid(Win32_WellknownSid.WinAuthenticatedUserSid);
	                // Membership in the Authenticated Users group decides the flag; the token is
	                // closed right after this check.
	                setUserAuthenticated(WinFunctions.checkTokenMembership(userAcc, wellSid));

	                Handle.closeHandle(userAcc);
	            }                
            } else {
                String msg = "";

                boolean res = false;

                // The uid of -1 is a placeholder until setPasswd fills the user from the password
                // database.
                user = new User(getUserName(), -1);
                // Without read access to /etc/passwd, the lookup cannot be relied on, so the
                // action returns false with a permission message instead of reporting the
                // credentials as incorrect.
                res = LinuxFunctions.checkAccess(new AnsiString("/etc/passwd"), FileMask.R_OK);
                if (!res) {
                    msg = "Current process does not have enough permissions to access the password database";
                    _log.error(msg);
                    return new BooleanResult(false, msg);
                }
                user.setPasswd(LinuxFunctions.getpwnam(user.getUsername()));

                // All three conditions must hold. Because && short-circuits, check_password runs
                // only when both uid and gid are above -1. password.getPassword is called without
                // a null check, so a null password ends in the catch below.
                userAuthenticated = user.getUid().getValue() > -1L 
                	&& user.getGid().getValue() > -1L && 
                	LinuxFunctions.check_password(new AnsiString(password.getPassword()), new AnsiString(user.getEnc_password()));
               
                _log.info("Credentials are " + userAuthenticated);
            }

        } catch (Exception ex) {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            // The three-argument BooleanResult carries the exception; CheckFileFolderPermissions
            // reads it back with getException to choose its message.
            return new BooleanResult(false, msg, ex);
        }

        return createResult();
    }

    /**
     * Builds the result from the flag alone, so both OS branches share one message pair.
     */
    private Result createResult() {
        String msg = "";
        msg = isUserAuthenticated() ? "User credentials are correct" : "User`s credentials are incorrect";
        _log.info(msg);
        return new BooleanResult(isUserAuthenticated(), msg);
    }

    public User getUser() {
        return user;
    }

    public void setUserName(String username) {
        this.userName = username;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(Password password) {
        this.password = password;
    }

    public Password getPassword() {
        return password;
    }

    public void setUserAuthenticated(boolean userAuthenticated) {
        this.userAuthenticated = userAuthenticated;
    }

    public boolean isUserAuthenticated() {
        return userAuthenticated;
    }
}
