/*
 * Reads the configuration of one named Windows service and copies it into this action's output
 * fields. execute first refuses non-Windows hosts, then opens a ServiceManager that may only
 * enumerate services. validateInputs checks the name and, through checkIfServiceExists, opens the
 * matching service into targetService with query-config rights alone. The getters on targetService
 * then fill display name, description, startup type, binary path, interactive flag and start
 * account. Both handles are closed in the finally block whatever the outcome, and every caught
 * failure comes back as a false BooleanResult rather than as an exception.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceException;
import com.jniwrapper.win32.service.ServiceManager;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ActionDescriptor(name = "Get Windows Service properties", description = "Gets an existing windows service's properties: display name, description and so on.", category = "OS.Windows")
public class GetServiceProperties extends Action {

	private static Logger _log = LoggerFactory
			.getLogger(GetServiceProperties.class);

	/**
	 * The only input; it is matched case-insensitively against the installed service names, so
	 * "spooler" would find a service listed as "Spooler".
	 */
	@ParameterDescriptor(description = "The service name to modify.", nullable = false, out = false)
	private String serviceName;// parameter
	/**
	 * This field and the five below are outputs only (in = false). execute sets them in order, so
	 * a failure part way through leaves the earlier ones already updated.
	 */
	@ParameterDescriptor(description = "The service display name, leave blank for unchanged value.", nullable = true, out = true, in = false)
	private String serviceDisplayName;// option parameter
	@ParameterDescriptor(description = "The service description, leave blank for unchanged value.", nullable = true, out = true, in = false)
	private String serviceDescription;// option parameter
	@ParameterDescriptor(description = "The service startup mode, leave blank for unchanged value.", nullable = true, out = true, in = false)
	private ServiceStartupType serviceStartupType;// option parameter
	@ParameterDescriptor(description = "The service binary path, leave blank for unchanged value.", nullable = true, out = true, in = false)
	private String binaryPath;// option parameter
	@ParameterDescriptor(description = "Indicates whether to set the interactive flag, this field is relevant only if the LocalSystem account is used, leave blank for unchanged value.", nullable = true, out = true, in = false)
	private Boolean interactive;// option parameter
	@ParameterDescriptor(description = "The service logon user name, for domain users use the DOMAIN\\USERNAME syntax otherwise use the .\\USERNAME syntax, leave blank for unchanged value.", nullable = true, out = true, in = false)
	private String userName;

	/**
	 * Runtime handles that are created during execute and closed at its end; transient keeps them
	 * out of serialization.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	private transient ServiceManager serviceManager;// runtime reference:
													// automatically set
	@ParameterDescriptor(description = "", hidden = true)
	private transient com.jniwrapper.win32.service.Service targetService;

	@ParameterDescriptor(description = "", hidden = true)
	public static final int SERVICE_CONFIG_DESCRIPTION = 1; // The lpInfo
															// parameter is a
															// pointer to a
															// SERVICE_DESCRIPTION
															// structure.
	@ParameterDescriptor(description = "", hidden = true)
	public static final int SERVICE_CONFIG_FAILURE_ACTIONS = 2; // The lpInfo
																// parameter is
																// a pointer to a
																// SERVICE_FAILURE_ACTIONS
																// structure.

	private static final long serialVersionUID = 6934843927765334116L;

	@Override
	public Result execute() {

		// validate if the supported OS is Windows
		if (!UtilsPack.filterOS(new String[] { "Windows" })) {
			String msg = UtilsPack
					.join(new String[] { "Incompatible OS. This action is for MS Windows platform only." });
			_log.error(msg);
			return new BooleanResult(false, msg);
		}

		// instantiate all requried objects and structs
		serviceManager = new ServiceManager();
		// setAll(false) clears every right before enumeration is enabled, so the manager can list
		// service names for checkIfServiceExists and nothing more.
		ServiceManager.AccessRights accessRights = new ServiceManager.AccessRights();
		accessRights.setAll(false);
		accessRights.setEnumerateService(true);
		serviceManager.setAccess(accessRights);

		try {
			// Must run before the reads below, because it is what assigns targetService.
			validateInputs();
			setServiceDisplayName(targetService.getDisplayName());
			setServiceDescription(targetService.getDescription());
			// The library's startup type is mapped by its toString text onto a ServiceStartupType
			// constant of the same name; a text with no matching constant makes valueOf throw
			// IllegalArgumentException, which is caught below like an unknown service name.
			setServiceStartupType(ServiceStartupType.valueOf(targetService
					.getStartupType().toString()));
			setBinaryPath(targetService.getBinaryPath());
			setInteractive(targetService.isInteractive());
			setUserName(targetService.getStartAccount());

			return new BooleanResult(true,
					"Service properties retrieved successfully.");
		} catch (IllegalArgumentException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, e.getMessage(), e);
		} catch (ServiceException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, e.getMessage(), e);
		} finally {
			// targetService is still null when the name was empty or not found, hence the guard;
			// the service handle is closed before the manager that opened it.
			if (targetService != null) {
				targetService.close();
			}
			if (serviceManager != null) {
				serviceManager.close();
			}
		}
	}

	/**
	 * A null or empty name is rejected before any enumeration; otherwise the lookup below both
	 * checks existence and opens the service.
	 */
	public void validateInputs() throws IllegalArgumentException {
		if (serviceName == null || serviceName.isEmpty()) {
			throw new IllegalArgumentException("Service Name cannot be empty.");
		}
		checkIfServiceExists();
	}

	/**
	 * Scans the names in order and opens the first case-insensitive match, using the name as the
	 * manager listed it, then returns at once. For input "spooler" and listed names [Alerter,
	 * Spooler], the second entry is opened as "Spooler". With no match the loop ends and the
	 * exception is thrown, leaving targetService unset.
	 */
	private void checkIfServiceExists() throws IllegalArgumentException {
		String[] names = serviceManager.getServiceNames();

		for (String name : names) {
			if (getServiceName().equalsIgnoreCase(name)) {
				com.jniwrapper.win32.service.Service.AccessRights accessRights = new com.jniwrapper.win32.service.Service.AccessRights();
				accessRights.setAll(false);
				accessRights.setQueryConfig(true);
				targetService = serviceManager.open(name, accessRights);
				return;
			}
		}

		throw new IllegalArgumentException(
				"Failed to find a service with the specified name: "
						+ getServiceName());
	}

	// getters and setters
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceDisplayName() {
		return serviceDisplayName;
	}

	public void setServiceDisplayName(String serviceDisplayName) {
		this.serviceDisplayName = serviceDisplayName;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	public void setServiceDescription(String serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	public ServiceStartupType getServiceStartupType() {
		return serviceStartupType;
	}

	public void setServiceStartupType(ServiceStartupType serviceStartupType) {
		this.serviceStartupType = serviceStartupType;
	}

	public String getBinaryPath() {
		return binaryPath;
	}

	public void setBinaryPath(String binaryPath) {
		this.binaryPath = binaryPath;
	}

	public Boolean getInteractive() {
		return interactive;
	}

	public void setInteractive(Boolean interactive) {
		this.interactive = interactive;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	/**
	 * Extracts the USER NAME portion from a Windows type USER syntax, supports
	 * both <.>\USER and DOMAIN\USER syntaxes.
	 */
	public static String extractNamePortion(String userName) {
		String name = userName;
		// split takes a regular expression, so "\\\\" matches one backslash. CORP\jdoe splits into
		// [CORP, jdoe] and index 1 gives jdoe; a name without a backslash is returned as is; A\B\C
		// gives only B. userName must not be null.
		if (userName.indexOf("\\") != -1) {
			name = userName.split("\\\\")[1];
		}
		return name;
	}

	/**
	 * Extracts the DOMAIN portion from a Windows type USER syntax, supports
	 * both <.>\USER and DOMAIN\USER syntaxes.
	 */
	public static String extractDomainPortion(String userName) {
		// Defaults to "." for a local account, so jdoe gives "." while CORP\jdoe gives CORP; with
		// several backslashes only the text before the first one is returned. userName must not be
		// null.
		String domain = ".";
		if (userName.indexOf("\\") != -1) {
			domain = userName.split("\\\\")[0];
		}
		return domain;
	}

}
