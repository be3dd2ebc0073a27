/*
 * Checks whether a user's credentials are accepted on Windows and whether the resulting token
 * belongs to the built-in Administrators group. execute rejects other OSes through oses and splits
 * an optional domain from the name. It then logs on with the network logon type, runs a token
 * membership check and stores the answer in isMember for createResult. Wrong credentials and
 * non-members both give false; exceptions give false with the exception attached; a null name or
 * password throws a RuntimeException.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.security.Sid;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.enums.Win32_WellknownSid;
import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;

@ActionDescriptor(name = "Check if Specific User has Administrative Rights",
	description = "The step checks if the specified user name is listed in the Administrators group. " +
			"In order to check a Domain user, specify the domain name with the user name, for example: DOMAIN\\Username. " +
			"This step supports Windows based systems only from Windows XP and above.",
	category = "Security")
public class CheckIfAdministratorUser extends Action {

    /**
     * Unlike the other actions, execute splits the name into a local variable, so this field and
     * the result message keep the name exactly as given.
     */
    @ParameterDescriptor(description = "The user name to verify administrative rights on.", nullable = false, out = false)
    private String userName;

    @ParameterDescriptor(description = "The user password to verify administrative rights on.", nullable = false, out = false)
    private Password password;

    /**
     * Reset to false before each check; true only when the logon succeeds and the token is a
     * member of the Administrators group.
     */
    @ParameterDescriptor(description = "Is or not Administrator and if the password is ok", hidden = true)
    private boolean isMember = false;

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = new String[] {"Windows"};

    private static final long serialVersionUID = -8369437404175156742L;

    @Override
    public Result execute() {
        if (!UtilsPack.filterOS(oses)) {
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[] {"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        // Both inputs must be non-null; otherwise the action throws instead of returning a result.
        if (getUserName() != null && getPassword() != null) {
            setMember(false);
            try {
                String[] params = WinFunctions.getDomainFromUsername(getUserName());
                // A first part of "." is treated like a missing domain, so both cases pass a null
                // domain to the logon.
                String domain = params.length == 2 ? params[0] : ".";
                if (domain.equals("."))
                    domain = null;

                String userNameTmp = params.length == 2 ? params[1] : params[0];
                _log.info(UtilsPack.join(new String[] {"Using ", domain, " as domain name and ", userNameTmp, " as userName"}));

                AccessToken userAcc = WinFunctions.getAccessToken(userNameTmp, password == null ? null : password.getPassword(), domain, Logon32.LOGON32_LOGON_NETWORK, Logon32.LOGON32_PROVIDER_DEFAULT);
                // A null token leaves isMember false, so rejected credentials give the same "does
                // not have" result as a non-admin user.
                if (userAcc != null) {
                    // check for the Administrators group
                    Sid wellSid = WinFunctions.createWellKnownSid(Win32_WellknownSid.WinBuiltinAdministratorsSid);
                    setMember(WinFunctions.checkTokenMembership(userAcc, wellSid));

                    // The token is closed only after the membership check has read it.
                    Handle.closeHandle(userAcc);
                }
            } catch (Exception ex) {
                String msg = "Exception occurred: " + ex.getMessage();
                _log.error(msg, ex);
                return new BooleanResult(false, msg, ex);
            }

            return createResult();
        } else {
            // Thrown outside the try block, so it is not turned into a BooleanResult and reaches
            // the caller.
            throw new RuntimeException("Bad input for action. userName or password is null.");
        }
    }

    private Result createResult() {
        String msg = "User ";

        // Example: a non-member entered as DOMAIN\Username gives "User DOMAIN\Username does not
        // have 'Administrators' group privileges".
        msg = UtilsPack.join(new String[] {msg, getUserName(), isMember() ? " has 'Administrators' group privileges" : " does not have 'Administrators' group privileges"});
        _log.info(msg);

        return new BooleanResult(isMember(), msg);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }

    private void setMember(boolean isMember) {
        this.isMember = isMember;
    }

    private boolean isMember() {
        return isMember;
    }
}
