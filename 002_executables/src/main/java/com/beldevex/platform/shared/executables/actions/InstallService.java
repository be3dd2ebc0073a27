/*
 * Installs a Windows service only after checking the OS, the required inputs, that no service of
 * that name exists yet, and that the start account can log on. It then creates the service through
 * ServiceManager and, for an account other than LocalSystem, grants that account the service logon
 * right and sets the account and password. Finally it looks the service up again to confirm the
 * install. execute drives the whole flow and calls the private helpers, and each check that fails
 * returns a false BooleanResult with a message.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.security.Sid;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;
import com.jniwrapper.win32.system.AdvApi32;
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

import java.io.File;

import org.apache.commons.lang.StringUtils;

@ActionDescriptor(name = "Install Windows Service",
        description = "Installs a Windows Service with all needed configuration, this action will not start the service after installation,This action is supported on Windows systems only.",
        category = {"OS.Windows","Installation"})
public class InstallService extends Action {
	
    @ParameterDescriptor(description = "The service name of service to install.", nullable = false, out = false)
    private String serviceName;

    @ParameterDescriptor(description = "The service display name of service to install.", nullable = false, out = false)
    private String serviceDisplayName;
    
    // The path is wrapped in a File and passed to create; a path containing '/' is also written
    // back unchanged after creation.
    @ParameterDescriptor(description = "The full path of the executable to install as a service. </br> Note: The action does not validate that the executablePath exists", nullable = false, out = false)
    private String executablePath;
    
    // A blank value is replaced in this field by "LocalSystem" during execute. Otherwise the
    // account is split at the backslash: "CORP\\svc" gives domain "CORP" and name "svc", and
    // ".\\LocalUser" gives domain "." and name "LocalUser".
    @ParameterDescriptor(description = "The start account for the service. Should be provided in the form of DomainName\\UserName. For local users use: .\\LocalUser and for local system account leave blank.", out = false)
    private String startAccount;
    
    @ParameterDescriptor(description = "The password for the start account.", out = false)
    private Password password;    

    // Converted through translateToStartupType only at the moment the service is created.
    @ParameterDescriptor(description = "The service startup type.", out = false, defaultValueAsString = "Automatic")
    private ServiceStartupType startupType = ServiceStartupType.Automatic;
    
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses = { "Windows" };

	private static final long serialVersionUID = 7364487679986825902L;

    @Override
    public Result execute() {
        // Test OS
        if (!UtilsPack.filterOS(oses)) {
            // With the default oses this builds "Incompatible OS. This action is for Windows OSes
            // only."
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        
        // Validate inputs
        if(!isValidInputs()) {
            String msg = UtilsPack.join(new String[]{"Failed to install service. The inputs provided are invalid."});
            _log.info(msg);
            return new BooleanResult(false, msg);
        }
        
        // This must run before the existence and credential checks, because checkCredentials and
        // the account branch below both compare against "LocalSystem".
        if(StringUtils.isBlank(this.startAccount)) {
        	this.startAccount = "LocalSystem";
        }
        
        // check if service exists
        Service service = WindowsServicesUtils.getService(this.serviceName);
        // The handle for the existing service is closed before returning, so the lookup does not
        // leave it open.
        if(service != null) {
        	service.close();
            String msg = UtilsPack.join(new String[]{"Failed to install service. Service ",getServiceName()," already exists."});
            _log.info(msg);
            return new BooleanResult(false, msg);
        }
        
        // validate the start account credentials
        if(!this.checkCredentials()) {
        	String msg = UtilsPack.join(new String[]{"Failed to install service. Start account [",this.startAccount,"] or password are incorrect."});
        	_log.error(msg);
        	return new BooleanResult(false, msg);
        }
        
        //create the service
		ServiceManager serviceManager = new ServiceManager();
		ServiceManager.AccessRights accessRights = new ServiceManager.AccessRights();
		accessRights.setAll(true);
		
		Service newService = null;
        // Only RuntimeException is caught here, and its message is added to the returned text.
        try {
            newService = serviceManager.create(this.serviceName,
                                               this.serviceDisplayName,
                                               new File(executablePath),
                                               startupType.translateToStartupType());         
        } catch (RuntimeException e) {
            String msg = "Failed to install service " + e.getMessage();
            _log.error(msg, e);
            return new BooleanResult(false, msg);
        }
		
		// special setup for start account
		if (!this.getStartAccount().equals("LocalSystem")) {
			String domain = extractDomainPortion(this.startAccount);
			String name = extractNamePortion(this.startAccount);
			Sid sid = AdvApi32.lookupAccountName(domain, name);
			String[] privs = { "SeServiceLogonRight" };

			if (Sid.isValidSid(sid)) {
				Handle policyHandle = AdvApi32.lsaOpenPolicy();
				AdvApi32.lsaAddAccountRights(policyHandle, sid, privs);
			} else {
			    _log.error(String.format("Failed to get a hold of a valid SID for '%s'.", this.startAccount));
			}
			// When no Password object was given, null is passed as the password.
			newService.setStartAccountAndPassword(this.startAccount, this.password == null ? null : this.password.getPassword());
		}
        
        // paths with forward slashes are set again exactly as given
        if(this.executablePath.contains("/"))
        	newService.setBinaryPath(executablePath);

        // check if service was installed        
    	service = WindowsServicesUtils.getService(this.serviceName);
    	if (service != null) {
    		if (newService != null) {
				newService.close();
			}
    		service.close();
    		serviceManager.close();
    		return new BooleanResult(true, UtilsPack.join(new String[]{this.serviceDisplayName, " service was installed successfully"}));
    	} else {
    		if(newService != null) {
    			newService.close();
    		}    		  		
    		serviceManager.close();
    		String msg = UtilsPack.join(new String[]{"Failed to install service."});
            _log.info(msg);
            return new BooleanResult(false, msg);
    	}        
    }

    // Returns true only when serviceName, serviceDisplayName and executablePath are all non-blank;
    // the account and password are not checked here.
    private boolean isValidInputs() {
        if(StringUtils.isBlank(this.serviceName)) {
            return false;
        }
        if(StringUtils.isBlank(this.serviceDisplayName)) {
        	return false;
        }
        if(StringUtils.isBlank(this.executablePath)) {
        	return false;
        }
        
        return true;
    }
    
    // Without a backslash the whole value is the name, so "svc" gives "svc". With one, the text
    // after the first backslash is returned.
    private String extractNamePortion(String userName) {
		String name = userName;
		if (userName.indexOf("\\") != -1) {
			name = userName.split("\\\\")[1];
		}
		return name;
	}

	// Without a backslash the domain defaults to ".", which stands for the local machine.
	private String extractDomainPortion(String userName) {
		String domain = ".";
		if (userName.indexOf("\\") != -1) {
			domain = userName.split("\\\\")[0];
		}
		return domain;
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

	public String getServiceDisplayName() {
		return serviceDisplayName;
	}

	public void setServiceDisplayName(String serviceDisplayName) {
		this.serviceDisplayName = serviceDisplayName;
	}

	public String getExecutablePath() {
		return executablePath;
	}

	public void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

	public ServiceStartupType getStartupType() {
		return startupType;
	}

	public void setStartupType(ServiceStartupType startupType) {
		this.startupType = startupType;
	}

	public String[] getOses() {
		return oses;
	}

    // The account is validated by a real interactive logon. A non-null access token counts as
    // valid, and any exception during the attempt yields false.
    private boolean checkCredentials() {
    	try {
    		// if local system do nothing
    		if(this.getStartAccount().equals("LocalSystem"))
    			return true;
    		
    		String domain = "";
            String userName = "";
            // If WinFunctions returns two parts, they are the domain and the user. If it returns
            // one, the domain is null and that part is the user. When no separator is found, the
            // domain stays the empty string.
            if (WinFunctions.checkDomainSeparator(this.getStartAccount())) {
                String[] params = WinFunctions.getDomainFromUsername(this.getStartAccount());
                domain = params.length == 2 ? params[0] : null;
                userName = params.length == 2 ? params[1] : params[0];
                _log.info(UtilsPack.join(new String[]{"Using >", domain ,"< as domain name and >", userName,"< as username and >"}));
            } else {
                userName = this.getStartAccount();
                _log.info(UtilsPack.join(new String[]{"Using empty domain name and ", this.getStartAccount(), " as username"}));
            }
            AccessToken accToken = WinFunctions.getAccessToken(userName, this.password.getPassword(), domain, Logon32.LOGON32_LOGON_INTERACTIVE, Logon32.LOGON32_PROVIDER_DEFAULT);
            if (accToken != null) {
                return true;
            }
            
            String msg = "User`s credentials are incorrect";
            _log.error("User`s credentials are incorrect");
            return false;
            
        } catch (Exception e) {
        	_log.error("Unexpected Exception accrued during Credentials validation", e);
            return false;
        }
	}
}
