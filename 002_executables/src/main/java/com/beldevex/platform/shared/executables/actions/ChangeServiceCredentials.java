/*
 * Changes a Windows service's logon account, password and startup type, and reports the outcome as
 * a BooleanResult with a flag and a message. execute first rejects hosts not matched by the oses
 * list. It then tests the account with an interactive logon in checkCredentials, opens the service
 * through WindowsServicesUtils, applies the account and startup type, and closes the service
 * handle in a finally block. Credentials that fail the test stop the action, but an exception
 * thrown during the test is only logged and the change goes ahead unvalidated. The display name
 * read from the service is kept in a field and used in the result messages.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceException;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.WindowsServicesUtils;
import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;

@ActionDescriptor(name = "Change Credentials for Windows Service", description = "Changes the start account and password of windows service. This action is supported on Windows systems only.",
        category = {"OS.Windows", "Security"})
public class ChangeServiceCredentials extends Action {
    @ParameterDescriptor(description = "The service name or display name of service to start, the name specified " +
            "is case-insensitive but must be the exact service name or exact display name.", nullable = false, out = false)
    private String serviceName;

    // The exact string LocalSystem skips the logon test and leaves the service's interactive flag
    // as it is. Any other value is split into domain and user for the logon test, then passed to
    // the service unchanged.
    @ParameterDescriptor(description = "The start account for the service. Should be provided in the form of " +
            "DomainName\\UserName. For local users use: .\\LocalUser and for local system account use: LocalSystem",
            nullable = false, out = false)
    private String startAccount;

    // May be null; each use maps a null Password to a null raw password instead of dereferencing
    // it.
    @ParameterDescriptor(description = "The password for the start account.",
            out = false)
    private Password password;
    
    // Converted with translateToStartupType and applied only after the account has been set.
    @ParameterDescriptor(description = "The service startup type.",
            out = false, defaultValueAsString = "Automatic")
    private ServiceStartupType startupType = ServiceStartupType.Automatic;

    @ParameterDescriptor(description = "State of the service that was found", hidden = true)
    private String serviceState = null;

    // Filled from the service once it is found, so the ServiceException message uses whatever
    // value had been set by then.
    @ParameterDescriptor(description = "Display name of the service", hidden = true)
    private String displayName = null;

    // Checked by UtilsPack.filterOS at the start of execute and joined with ", " into the
    // incompatibility message, which with this single entry reads "...for Windows OSes only."
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = new String[]{"Windows"};

    private static final long serialVersionUID = -4741524869744878590L;

    @Override
    public Result execute() {
        if (!UtilsPack.filterOS(oses)) {
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[] {"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        try {
            // checkCredentials returns false only for a null logon token; any exception it throws,
            // including one from a null startAccount, falls to the catch below.
            if (!checkCredentials()) {
                String msg = UtilsPack.join(new String[] {"Failed to change service start account. Start account ", startAccount, " and password are incorrect."});
                _log.info(msg);
                return new BooleanResult(false, msg);
            }
        } catch (Exception e) {
            // A failure while validating the user is logged but does not stop the change
            _log.error("Failed to check credentials for user account:" + getStartAccount() + ". Continuing without validation.");
        }

        Service service = null;
        try {
            // A null return means no service matched the name or display name; that case is
            // reported as a failure below.
            service = WindowsServicesUtils.getService(serviceName);

            // Check if there was no service with such name or cleanup and return
            if (service == null) {
                String msg = UtilsPack.join(new String[] {"Failed to change service start account. Service ", getServiceName(), " was not found."});
                _log.info(msg);
                return new BooleanResult(false, msg);
            } else {
                // The state is read before any change and used twice: for the restart notice and
                // for the suffix of the success message.
                Service.CurrentState currentState = service.getCurrentState();
                displayName = service.getDisplayName();

                if (_log.isDebugEnabled()) {
                    _log.debug("Service " + getDisplayName() + " found, current state is " + serviceState);
                }

                // A running service is neither stopped nor restarted here; the new logon is only
                // logged as pending.
                if (!currentState.equals(Service.CurrentState.STOPPED)) {
					_log.info(String.format("Service [%s] is in state [%s] and must be restarted in order for the logon [%s] to take effect ",
							getServiceName(), currentState, getStartAccount()));
				}

                // Windows allows interactive services only under LocalSystem, so the interactive
                // flag is cleared for every other account before that account is assigned.
                if (!"LocalSystem".equals(startAccount)) {
                    service.setInteractive(false);
                }

                // The account is set before the startup type. If the second call throws a
                // ServiceException, the account change has already been applied, yet the result
                // still reports failure.
                service.setStartAccountAndPassword(startAccount, password == null ? null : password.getPassword());
				service.setStartupType(startupType.translateToStartupType());

				// Example: a service in RUNNING state gets the suffix telling the caller to
				// restart it, while a STOPPED service gets an empty suffix.
				String additionalInfo = (currentState != Service.CurrentState.STOPPED) ? ". You must restart the service for the new logon to take effect" : "";

                return new BooleanResult(true, UtilsPack.join(new String[] {getDisplayName(), " service start account was changed successfully to ", getStartAccount(), additionalInfo}));
            }
        } catch (ServiceException se) {
            // Only ServiceException is turned into a false result here; other exceptions
            // propagate, and the finally block still runs.
            _log.error("could not set start account and user. ", se);
            return new BooleanResult(false, UtilsPack.join(new String[] {"Failed to change service start account. Service ", getDisplayName(), " could not set start account and password."}));
        }  finally {
            // Runs on every exit after the lookup, including the success return; when the lookup
            // returned null there is no handle to close.
            if (service != null) {
                service.close();
            }
        }
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getStartAccount() {
        return startAccount;
    }

    public void setStartAccount(String startAccount) {
        this.startAccount = startAccount;
    }

    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }

    public String getServiceState() {
        return serviceState;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getOses() {
        return oses;
    }
	
    // Returns true for LocalSystem or for an account that an interactive logon accepts. Exceptions
    // from the WinFunctions calls propagate to the caller in execute.
    private boolean checkCredentials() {
    	// treat hardcoded LocalSystem as correct credentials
    	if (getStartAccount().equals("LocalSystem")) {
    		return true;
    	}
    	    	
    	// The domain stays empty when the account has no separator. It becomes null when the split
    	// yields only one part.
    	String domain = "";
        String userName = "";

        if (WinFunctions.checkDomainSeparator(getStartAccount())) {
            String[] params = WinFunctions.getDomainFromUsername(getStartAccount());
            // A two-part split is read as {domain, user}; a one-part split leaves the domain null
            // and uses that part as the user name.
            domain = params.length == 2 ? params[0] : null;
            userName = params.length == 2 ? params[1] : params[0];
            _log.info(UtilsPack.join(new String[]{"Using >", domain, "< as domain name and >",userName,"< as username"}));
        } else {
            userName = getStartAccount();
            _log.info(UtilsPack.join(new String[]{"Using empty domain name and ", getStartAccount(), " as username"}));
        }

        AccessToken accToken = WinFunctions.getAccessToken(userName, password == null ? null : password.getPassword(), domain, Logon32.LOGON32_LOGON_INTERACTIVE , Logon32.LOGON32_PROVIDER_DEFAULT);
        // A null token is the only signal of rejected credentials that this method checks.
        if (accToken == null) {
            String msg = "User`s credentials are incorrect";
            _log.error("User`s credentials are incorrect");
            return false;
        }                   
       	return true;
    }
}
