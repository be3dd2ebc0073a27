/*
 * Changes the configuration of an existing Windows service from optional inputs, where a null or
 * empty value leaves that property unchanged. execute checks the platform and opens a service
 * manager, which validateInputs uses to confirm that the service exists. It then opens the service
 * with query and change-config rights and applies display name, description, startup type, binary
 * path, logon account and recovery settings in that order. Description and recovery settings go
 * through direct ChangeServiceConfig2W calls on the service handle. The recovery step first reads
 * the current failure actions with QueryServiceConfig2W, so slots that were not requested keep
 * their values. Both handles are held in transient fields and closed in execute's finally block.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Str;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.security.AccessToken;
import com.jniwrapper.win32.security.Sid;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceException;
import com.jniwrapper.win32.service.ServiceManager;
import com.jniwrapper.win32.system.AdvApi32;
import com.jniwrapper.win32.system.LocalMemoryBlock;
import com.jniwrapper.win32.system.MemoryAllocationAttributes;
import com.jniwrapper.win32.system.SystemInfo;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inputs are nullable fields. execute treats null as "leave unchanged", and for strings an empty
 * value as well. Boolean, enum and Integer inputs have no empty form, so only null skips them.
 */
@ActionDescriptor(name = "Modify Windows Service properties", description = "Enabled to modify an existing windows service's properties: display name, description and so on. Supported OS: Windows.", category = "OS.Windows")
public class ModifyServiceProperties extends Action {

	private static Logger _log = LoggerFactory.getLogger(ModifyServiceProperties.class);

	/**
	 * Must name an installed service. validateInputs rejects blank names and compares this value,
	 * ignoring case, against the manager's service names.
	 */
	@ParameterDescriptor(description = "The service to modify.", nullable = false, out = false)
	private String serviceName;

	@ParameterDescriptor(description = "The service display name, leave blank for unchanged value.", nullable = true, out = false)
	private String serviceDisplayName;

	@ParameterDescriptor(description = "The service description, leave blank for unchanged value.", nullable = true, out = false)
	private String serviceDescription;

	@ParameterDescriptor(description = "The service startup mode, leave blank for unchanged value.", nullable = true, out = false)
	private ServiceStartupType serviceStartupType;

	@ParameterDescriptor(description = "The service binary path, leave blank for unchanged value.", nullable = true, out = false)
	private String binaryPath;

	/**
	 * Only true has an effect: false and null both leave the logon account as it is.
	 */
	@ParameterDescriptor(description = "Indicates whether to use the LocalSystem account as the logon account, leave blank for unchanged value.", nullable = true, out = false)
	private Boolean localSystemAccount;

	/**
	 * Read only when localSystemAccount is true. The user-account path always sets interactive to
	 * false, whatever this field holds.
	 */
	@ParameterDescriptor(description = "Indicates whether to set the interactive flag, this field is relevant only if the LocalSystem account is used, leave blank for unchanged value.", nullable = true, out = false)
	private Boolean interactive;

	/**
	 * Applied only when password is also non-empty; if either one is missing, the pair is ignored.
	 */
	@ParameterDescriptor(description = "The service logon user name, for domain users use the DOMAIN\\USERNAME syntax otherwise use the .\\USERNAME syntax, leave blank for unchanged value.", nullable = true, out = false)
	private String userName;

	@ParameterDescriptor(description = "The service logon user password, leave blank for unchanged value.", nullable = true, out = false)
	private Password password;

	/**
	 * Setting any of the three failure actions, or resetPeriodDays, triggers the recovery update.
	 * The delay, message and command fields alone do not trigger it.
	 */
	@ParameterDescriptor(description = "The service First Failure Action, leave blank for unchanged value.", nullable = true, out = false)
	private ServiceFailureAction firstFailureAction;

	@ParameterDescriptor(description = "The service Second Failure Action, leave blank for unchanged value.", nullable = true, out = false)
	private ServiceFailureAction secondFailureAction;

	@ParameterDescriptor(description = "The service Subsequent Failure Action, leave blank for unchanged value.", nullable = true, out = false)
	private ServiceFailureAction subsequentFailureAction;

	/**
	 * Converted to milliseconds, so 2 minutes becomes 120000. Used only for slots set to
	 * Restart_Service in this run.
	 */
	@ParameterDescriptor(description = "The time in minutes to wait before performing the Restart Service Action, leave blank for unchanged value.", nullable = true, out = false)
	private Integer restartServiceDelayMinutes;

	/**
	 * Converted to milliseconds, so 10 minutes becomes 600000. Used only for slots set to
	 * Restart_Computer in this run.
	 */
	@ParameterDescriptor(description = "The time in minutes to wait before performing the Restart Computer Action, leave blank for unchanged value.", nullable = true, out = false)
	private Integer restartComputerDelayMinutes;

	@ParameterDescriptor(description = "The message to send to the network before performing the Restart Computer Action, leave blank for unchanged value.", nullable = true, out = false)
	private String restartComputerMessage;

	@ParameterDescriptor(description = "The command to run when performing the Run Command Action, leave blank for unchanged value.", nullable = true, out = false)
	private String commandToRun;

	/**
	 * Converted to seconds, so 1 day becomes 86400. When null, the reset period sent is null,
	 * because the value read from the service is not carried over.
	 */
	@ParameterDescriptor(description = "The time in days to wait before reseting the failure counter, leave blank for unchanged value.", nullable = true, out = false)
	private Integer resetPeriodDays;

	/**
	 * Replaced by a new manager at the start of each execute and closed in its finally block.
	 * Transient, so it is not serialized with the action.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	private transient ServiceManager serviceManager;

	/**
	 * Set only once the service opens with query and change-config rights; execute's finally block
	 * closes it when non-null.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	private transient Service targetService;

	/**
	 * Info-level argument that tells ChangeServiceConfig2W the pointer refers to a service
	 * description structure.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	public static final int SERVICE_CONFIG_DESCRIPTION = 1;

	/**
	 * Info-level argument selecting the failure-actions structure; used both to read and to write
	 * recovery settings.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	public static final int SERVICE_CONFIG_FAILURE_ACTIONS = 2;

	private static final long serialVersionUID = 6934843927765334006L;

	@SuppressWarnings("finally")
	@Override
	public Result execute() {
		// On other platforms this returns a failed result before any handle is created, so no
		// cleanup is needed.
		if (!UtilsPack.filterOS("Windows")) {
			String msg = UtilsPack.join("Incompatible OS. This action is for MS Windows platform only.");
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		// Initialize service manager.
		serviceManager = new ServiceManager();
		// The manager gets enumerate rights alone. validateInputs lists service names through it,
		// so it must be assigned before validation runs inside the try.
		ServiceManager.AccessRights accessRights = new ServiceManager.AccessRights();
		accessRights.setAll(false);
		accessRights.setEnumerateService(true);
		serviceManager.setAccess(accessRights);

		try {
			// Validate inputs.
			validateInputs();

			// Get the requested service.
			// All services' access rights.
			Service.AccessRights servicesAccessRights = new Service.AccessRights();
			// Clear all service rights.
			servicesAccessRights.setAll(false);
			// Set specific service rights.
			servicesAccessRights.setQueryConfig(true);
			// Query rights serve the read of the current recovery actions. Change rights serve
			// every setter and every ChangeServiceConfig2W call below.
			servicesAccessRights.setChangeConfig(true);
			// Open service
			this.targetService = serviceManager.open(this.serviceName, servicesAccessRights);

			// Modify the service's properties
			if (this.getServiceDisplayName() != null && !this.getServiceDisplayName().isEmpty()) {
				// An empty display name is treated like null and skipped.
				this.targetService.setDisplayName(this.getServiceDisplayName());
			}

			// Set the description.
			if (this.getServiceDescription() != null && !this.getServiceDescription().isEmpty()) {
				this.applyServiceDescription(this.targetService);
			}

			// Set the startup type.
			if (this.getServiceStartupType() != null) {
				this.targetService.setStartupType(this.getServiceStartupType().translateToStartupType());
			}

			// Set the binary path.
			if (this.getBinaryPath() != null && !this.getBinaryPath().isEmpty()) {
				this.targetService.setBinaryPath(this.getBinaryPath());
			}

			// Set the logon account.
			if (this.getLocalSystemAccount() != null && this.getLocalSystemAccount()) {
				// LocalSystem is set by account name. The interactive flag is touched only when a
				// value was given.
				this.targetService.setStartAccount("LocalSystem");
				if (this.getInteractive() != null) {
					this.targetService.setInteractive(this.getInteractive());
				}
			}
			// Both the user name and the password must be non-empty. The name is passed as typed,
			// so it must already be in DOMAIN\USERNAME or .\USERNAME form.
			if (this.getUserName() != null && !this.getUserName().isEmpty() && password != null && password.getPassword() != null
					&& !password.getPassword().isEmpty()) {
				// Interactive is cleared before the account is switched. When both logon inputs
				// are given, this step runs after the LocalSystem step.
				this.targetService.setInteractive(false);
				// Will work only as a local machine user or domain user.
				this.targetService.setStartAccountAndPassword(this.getUserName(), password.getPassword());
			}

			// Only the action slots and the reset period gate this step; delays, the reboot
			// message and the command are sent only when it runs.
			if (this.getFirstFailureAction() != null || this.getSecondFailureAction() != null
					|| this.getSubsequentFailureAction() != null || this.getResetPeriodDays() != null) {
				this.applyRecoveryActions(this.targetService);
			}

			return new BooleanResult(true, "Modified service successfully.");
		} catch (IllegalArgumentException e) {
			// Validation failures become a failed result that carries the message instead of an
			// exception.
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, e.getMessage(), e);
		} catch (ServiceException e) {
			// Service errors, including those thrown by the helper methods, are reported the same
			// way. Any other runtime exception propagates, though the finally block still runs.
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, e.getMessage(), e);
		} finally {
			// The service handle is closed before the manager that opened it.
			if (this.targetService != null) {
				this.targetService.close();
			}
			if (this.serviceManager != null) {
				this.serviceManager.close();
			}
		}
	}

	/**
	 * Writes a three-slot failure-actions structure. Each slot holds either the requested action
	 * or the slot read from the service, and falls back to No_Action with delay 0.
	 */
	private void applyRecoveryActions(Service targetService) {

		// In order to set the recovery actions we start by reading the current recovery
		// actions so we are able to apply only the relevant changes.
		ServiceFailureActions existingActions = readServiceRecoveryActions(targetService);

		// In order to set a recovery action to Restart Computer, the current user must
		// have the SeShutdownPrivilege.
		// To enable that privilege we first grant it to the current user.
		String currentUser = SystemInfo.getUserName();
		// A bare user name gets the domain ".", so "svcuser" is looked up as "." plus "svcuser".
		// "DOMAIN\USERNAME" is looked up as "DOMAIN" plus "USERNAME".
		Sid sid = AdvApi32.lookupAccountName(extractDomainPortion(currentUser), extractNamePortion(currentUser));
		// The right is added to the account's policy and then enabled in the current process
		// token. Both happen on every recovery update, whatever actions were requested.
		AdvApi32.lsaAddAccountRights(AdvApi32.lsaOpenPolicy(), sid, new String[] { "SeShutdownPrivilege" });
		AccessToken token = new AccessToken();
		token.enablePrivelege("SeShutdownPrivilege");

		Bool res = new Bool(); // return result of the function execution
		Handle serviceHandle = new Handle(targetService.getValue()); // handle to the requested service
		Function changeFunction = AdvApi32.getInstance().getFunction("ChangeServiceConfig2W"); // function to be invoked
		// Always three slots, matching the count of 3 passed to ServiceFailureActions below.
		PrimitiveArray actions = new PrimitiveArray(ScAction.class, 3); // The array of actions
		PrimitiveArray oldActions = null; // The original array of actions
		ScAction firstAction = null;  // first action from the original actions 
		try {
			// If no action array can be taken from the read structure, oldActions stays null and
			// every slot falls back to a No_Action default.
			oldActions = existingActions.getActions();
		} catch (Exception e) {
			_log.info(
					"Modify service could not find any defined recovery actions for service: " + this.getServiceName());
		}
		//first action
		try {
			// A failed fetch of this slot is only logged and leaves firstAction null.
			if (oldActions != null)
				firstAction = (ScAction) existingActions.getActions().getElement(0);
		} catch (Exception e) {
			_log.info("Modify service could not find the first recovery action for service: " + this.getServiceName()
					+ ", assuming NoAction as the first recovery action.");
		}
		// For a requested action, the old slot supplies the default delay. Example:
		// Restart_Service is requested, the old slot has delay 60000 and
		// restartServiceDelayMinutes is null; the result is Restart_Service with delay 60000.
		if (this.getFirstFailureAction() != null) {
			actions.setElement(0,
					getScAction(this.getFirstFailureAction(),
							(oldActions != null ? firstAction : getScAction(ServiceFailureAction.No_Action, null))));
		} else {
			// When nothing is requested, the old slot is kept as read, with its type and delay.
			actions.setElement(0,(firstAction != null ? firstAction : getScAction(ServiceFailureAction.No_Action, null)));
		}
		ScAction secondAction = null;
		//second action
		try {
			if (oldActions != null)
				secondAction = (ScAction) existingActions.getActions().getElement(1);
		} catch (Exception e) {
			_log.info("Modify service could not find the second recovery action for service: " + this.getServiceName()
					+ ", assuming NoAction as the second recovery action.");
		}
		// The second slot follows the same fallback rules as the first.
		if (this.getSecondFailureAction() != null) {
			actions.setElement(1,
					getScAction(this.getSecondFailureAction(),
							(oldActions != null ? secondAction : getScAction(ServiceFailureAction.No_Action, null))));
		} else {
			actions.setElement(1,(secondAction != null ? secondAction : getScAction(ServiceFailureAction.No_Action, null)));
		}
		//third action
		ScAction thirdAction = null;
		try {
			if (oldActions != null)
				thirdAction = (ScAction) existingActions.getActions().getElement(2);
		} catch (Exception e) {
			_log.info("Modify service could not find the third recovery action for service: " + this.getServiceName()
					+ ", assuming NoAction as the third recovery action.");
		}
		// The third slot takes subsequentFailureAction under the same fallback rules.
		if (this.getSubsequentFailureAction() != null) {
			actions.setElement(2,
					getScAction(this.getSubsequentFailureAction(),
							(oldActions != null ? thirdAction : getScAction(ServiceFailureAction.No_Action, null))));
		} else {
			actions.setElement(2, (thirdAction != null ? thirdAction : getScAction(ServiceFailureAction.No_Action, null)));
		}

		UInt32 resetPeriod = null;
		Str networkMessage = null;
		Str command = null;

		if (this.getResetPeriodDays() != null) {
			// Days are converted to seconds: 2 days gives 172800.
			resetPeriod = new UInt32(TimeUnit.SECONDS.convert(this.getResetPeriodDays(), TimeUnit.DAYS));
		}

		// A blank message is sent as null, and so is a blank command below.
		if (this.getRestartComputerMessage() != null && !this.getRestartComputerMessage().isEmpty()) {
			networkMessage = new Str(this.getRestartComputerMessage());
		}

		if (this.getCommandToRun() != null && !this.getCommandToRun().isEmpty()) {
			command = new Str(this.getCommandToRun());
		}

		ServiceFailureActions serviceFailureActions = new ServiceFailureActions(resetPeriod, networkMessage, command,
				new UInt32(3), actions);
		// Info level 2 marks the pointer as failure actions. The value invoke returns is wrapped
		// as the error cause when the call reports failure.
		long errorCode = changeFunction
				.invoke(res,
						new Parameter[] { serviceHandle, new UInt32(ModifyServiceProperties.SERVICE_CONFIG_FAILURE_ACTIONS),
								new Pointer(serviceFailureActions) });

		// The ServiceException thrown here is caught in execute and turned into a failed result.
		if (!res.getValue()) {
			throw new ServiceException("Failed to set service recovery actions for service: " + this.getServiceName(),
					new LastErrorException(errorCode));
		}
	}

	/**
	 * Builds one slot from the requested action. The delay comes from defaultAction, which may be
	 * null, unless a minutes input for that action type overrides it.
	 */
	private ScAction getScAction(ServiceFailureAction failureAction, ScAction defaultAction) {

		if (failureAction.equals(ServiceFailureAction.Restart_Computer)) {
			// Without a default, this branch starts the delay at null, whereas the other branches
			// start at 0.
			UInt32 delay = (defaultAction != null ? defaultAction.getDelay() : null);
			if (this.getRestartComputerDelayMinutes() != null) {
				// Minutes become milliseconds: 5 minutes gives 300000.
				delay = new UInt32(TimeUnit.MILLISECONDS.convert(this.getRestartComputerDelayMinutes(), TimeUnit.MINUTES));
			}
			// This is the 'Reboot after' counter
			return new ScAction(new UInt32(failureAction.getActionId()), delay);
		} else if (failureAction.equals(ServiceFailureAction.Restart_Service)) {
			// This is the 'Restart Service in' counter
			// A blank delay keeps the existing one, or 0 when there is none.
			UInt32 delay = (defaultAction != null ? defaultAction.getDelay() : new UInt32(0));
			if (this.getRestartServiceDelayMinutes() != null) {
				// Overrides the delay only for Restart_Service; 1 minute gives 60000.
				delay = new UInt32(TimeUnit.MILLISECONDS.convert(this.getRestartServiceDelayMinutes(), TimeUnit.MINUTES));
			}
			return new ScAction(new UInt32(failureAction.getActionId()), delay);
		}
		// Any other action, such as No_Action, keeps the default's delay (or 0 when there is none)
		// and ignores both minute inputs.
		return new ScAction(new UInt32(failureAction.getActionId()),
				(defaultAction != null ? defaultAction.getDelay() : new UInt32(0)));
	}

	/**
	 * Reads the service's current failure actions into a ServiceFailureActions structure. A
	 * failure of either query call throws ServiceException, which propagates to execute.
	 */
	private ServiceFailureActions readServiceRecoveryActions(Service targetService) {
		LocalMemoryBlock buffer = null;
		try {
			Function queryFunction = AdvApi32.getInstance().getFunction("QueryServiceConfig2W");

			Bool res = new Bool();
			UInt32 bytesNeeded = new UInt32();
			// The one-byte buffer is too small on purpose, so the first call reports the real size
			// in bytesNeeded.
			UInt32 bufSize = new UInt32(1);

			// We need to invoke the function twice in order to allocate the needed local
			// memory
			buffer = new LocalMemoryBlock((int) bufSize.getValue(), MemoryAllocationAttributes.LPTR);
			Handle serviceHandle = new Handle(targetService.getValue());
			long errorCode = queryFunction.invoke(res,
					new Parameter[] { serviceHandle, new UInt32(ModifyServiceProperties.SERVICE_CONFIG_FAILURE_ACTIONS), buffer,
							bufSize, new Pointer(bytesNeeded) });
			// The sizing call may fail only with code 122; any other failure throws here.
			if (!res.getValue() && errorCode != 122) {
				throw new ServiceException("Failed to read service recovery actions for service: " + getServiceName(),
						new LastErrorException(errorCode));
			}
			// The probe buffer is freed before the correctly sized one replaces it, so the finally
			// block frees only the second buffer.
			buffer.free();
			buffer = new LocalMemoryBlock((int) bytesNeeded.getValue(), MemoryAllocationAttributes.LPTR);
			// bytesNeeded serves here both as the buffer size and as the output size.
			errorCode = queryFunction.invoke(res,
					new Parameter[] { serviceHandle, new UInt32(ModifyServiceProperties.SERVICE_CONFIG_FAILURE_ACTIONS), buffer,
							bytesNeeded, new Pointer(bytesNeeded) });
			if (!res.getValue()) {
				throw new ServiceException("Failed to read service recovery actions for service: " + getServiceName(),
						new LastErrorException(errorCode));
			}

			ServiceFailureActions serviceFailureActions = new ServiceFailureActions();
			Pointer serviceFailureActionsPointer = new Pointer(serviceFailureActions);
			// The buffer's bytes are read as the failure-actions structure that is returned.
			buffer.castTo(serviceFailureActionsPointer);

			// The current settings are written to standard output as well as returned.
			System.out.println("Name: " + this.getServiceName());
			System.out.println("command: " + serviceFailureActions.getCommand());
			System.out.println("reboot message: " + serviceFailureActions.getRebootMessage());

			System.out.println("Count: " + serviceFailureActions.getActionsCount().getValue());
			System.out.println("Reset: " + serviceFailureActions.getResetPeriod().getValue());
			PrimitiveArray array = serviceFailureActions.getActions();
			// Prints the type and delay of each element of the action array.
			for (int i = 0; i < array.getElementCount(); i++) {
				ScAction action = (ScAction) array.getElement(i);
				System.out.println("Action " + i + " : Type=" + action.getScActionType().getValue() + " Delay= "
						+ action.getDelay().getValue());
			}

			return serviceFailureActions;

		} finally {
			// Runs both on success and on exceptions. buffer is non-null once any allocation has
			// happened.
			if (buffer != null) {
				buffer.free();
			}
		}
	}

	private void applyServiceDescription(Service targetService) {
		// Sets the description through ChangeServiceConfig2W with info level 1.
		Function function = AdvApi32.getInstance().getFunction("ChangeServiceConfig2W");
		Bool res = new Bool();
		ServiceDescription serviceDescription = new ServiceDescription(new Str(this.getServiceDescription()));
		function.invoke(res, new Parameter[] { new Handle(targetService.getValue()), new UInt32(SERVICE_CONFIG_DESCRIPTION),
				new Pointer(serviceDescription) });
		if (!res.getValue()) {
			// Unlike the recovery update, the exception thrown here carries no error code.
			throw new ServiceException("Failed to set service description for service: " + this.getServiceName());
		}
	}

	/**
	 * Requires serviceManager to be set first, as execute does. A blank name (null, empty or
	 * whitespace), or a name not among the manager's service names, throws
	 * IllegalArgumentException.
	 */
	public void validateInputs() throws IllegalArgumentException {
		if (StringUtils.isBlank(this.serviceName)) {
			throw new IllegalArgumentException("Service name cannot be empty.");
		}

		boolean found = false;
		String[] names = serviceManager.getServiceNames();

		for (String name : names) {
			// Matching ignores case, so "myservice" matches "MyService".
			if (this.serviceName.equalsIgnoreCase(name)) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new IllegalArgumentException("Failed to find a service with the specified name: " + this.serviceName);
		}

	}

	/**
	 * Returns the second backslash-separated part: "DOMAIN\USERNAME" gives "USERNAME", and a name
	 * without a backslash comes back unchanged. For "DOMAIN\", the split yields one element, and
	 * index 1 throws.
	 */
	public static String extractNamePortion(String userName) {
		String name = userName;
		if (userName.indexOf("\\") != -1) {
			name = userName.split("\\\\")[1];
		}
		return name;
	}

	/**
	 * Returns the part before the first backslash, or "." when there is none. "." is the
	 * local-machine form named in the userName description.
	 */
	public static String extractDomainPortion(String userName) {
		String domain = ".";
		if (userName.indexOf("\\") != -1) {
			domain = userName.split("\\\\")[0];
		}
		return domain;
	}

	/**
	 * Used in every error and log message of this action.
	 */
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

	public Boolean getLocalSystemAccount() {
		return localSystemAccount;
	}

	public void setLocalSystemAccount(Boolean localSystemAccount) {
		this.localSystemAccount = localSystemAccount;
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

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public ServiceFailureAction getFirstFailureAction() {
		return firstFailureAction;
	}

	public void setFirstFailureAction(ServiceFailureAction firstFailureAction) {
		this.firstFailureAction = firstFailureAction;
	}

	public ServiceFailureAction getSecondFailureAction() {
		return secondFailureAction;
	}

	public void setSecondFailureAction(ServiceFailureAction secondFailureAction) {
		this.secondFailureAction = secondFailureAction;
	}

	public ServiceFailureAction getSubsequentFailureAction() {
		return subsequentFailureAction;
	}

	public void setSubsequentFailureAction(ServiceFailureAction subsequentFailureAction) {
		this.subsequentFailureAction = subsequentFailureAction;
	}

	public Integer getRestartServiceDelayMinutes() {
		return restartServiceDelayMinutes;
	}

	public void setRestartServiceDelayMinutes(Integer restartServiceDelayMinutes) {
		this.restartServiceDelayMinutes = restartServiceDelayMinutes;
	}

	public Integer getRestartComputerDelayMinutes() {
		return restartComputerDelayMinutes;
	}

	public void setRestartComputerDelayMinutes(Integer restartComputerDelayMinutes) {
		this.restartComputerDelayMinutes = restartComputerDelayMinutes;
	}

	public String getRestartComputerMessage() {
		return restartComputerMessage;
	}

	public void setRestartComputerMessage(String restartComputerMessage) {
		this.restartComputerMessage = restartComputerMessage;
	}

	public String getCommandToRun() {
		return commandToRun;
	}

	public void setCommandToRun(String commandToRun) {
		this.commandToRun = commandToRun;
	}

	public Integer getResetPeriodDays() {
		return resetPeriodDays;
	}

	public void setResetPeriodDays(Integer resetPeriodDays) {
		this.resetPeriodDays = resetPeriodDays;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * execute replaces this value with a new manager on each run.
	 */
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

}
