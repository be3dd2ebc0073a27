/*
 * Checks on Windows that a service exists or is absent and, optionally, that it is in a given
 * state. execute looks the service up by name through WindowsServicesUtils and walks one decision
 * chain: a missing service succeeds only when it should not exist, an existing one fails when it
 * should not exist, and otherwise the state is compared with expectedStatus when checkStatus is
 * set. The service handle is closed in a finally block whichever branch runs. The nested
 * ServiceStatus enum maps the library's service states to its own constants and back to text.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WindowsServicesUtils;

import java.util.HashMap;
import java.util.Map;

@Deprecated
@ActionDescriptor(name = "Check service status (deprecated)", description = "This step checks whether a certain service exist and can also check whether"
		+ "it is in a certain status")
public class CheckServiceStatus extends Action {

	private static final long serialVersionUID = -3103686622831522203L;
	@ParameterDescriptor(description = "The service name or display name of service to start, the name specified is case-insensitive but must be the exact service name or exact display name.", nullable = false, out = false)
	private String serviceName;

	@ParameterDescriptor(description = "True if the service should exist, false if not", nullable = false, out = false, defaultValueAsString = "True")
	private boolean serviceShouldExist = true;

	@ParameterDescriptor(description = "True if the service status should be checked", nullable = false, out = false, defaultValueAsString = "True")
	private boolean checkStatus = true;

	/**
	 * Set to null to skip the comparison: execute then succeeds for an existing service in any
	 * state.
	 */
	@ParameterDescriptor(description = "The Expected status of the service", nullable = true, out = false)
	private ServiceStatus expectedStatus = ServiceStatus.RUNNING;

	/**
	 * Inverts the state comparison, so being in expectedStatus becomes the failure case.
	 */
	@ParameterDescriptor(description = "True if the action should fail if it is in the expected status", nullable = false, out = false)
	private boolean failIfInStatus = false;

	/**
	 * Written only on the checkStatus branch; other paths leave it as it was.
	 */
	@ParameterDescriptor(description = "The Actual Service Status", in = false, out = true)
	private String actuallStatus;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isServiceShouldExist() {
		return serviceShouldExist;
	}

	public void setServiceShouldExist(boolean serviceShouldExist) {
		this.serviceShouldExist = serviceShouldExist;
	}

	public boolean isCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}

	public ServiceStatus getExpectedStatus() {
		return expectedStatus;
	}

	public void setExpectedStatus(ServiceStatus expectedStatus) {
		this.expectedStatus = expectedStatus;
	}

	public boolean isFailIfInStatus() {
		return failIfInStatus;
	}

	public void setFailIfInStatus(boolean failIfInStatus) {
		this.failIfInStatus = failIfInStatus;
	}

	public String getActuallStatus() {
		return actuallStatus;
	}

	public void setActualStatus(String actualStatus) {
		this.actuallStatus = actualStatus;
	}

	/**
	 * Instance field listing the only OS this action accepts.
	 */
	private String[] oses = { "Windows" };

	public Result execute() {

		// Any host not matched as Windows returns false before the service is looked up.
		if (!UtilsPack.filterOS(oses)) {
			String osmsg = UtilsPack.join(oses, ", ");
			String msg = UtilsPack.join(new String[] { "Incompatible OS. This action is for ", osmsg, " OSes only." });
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		// Every branch of the chain below assigns this, so it is set whenever the try block ends
		// without an exception.
		Result createdResult = null;

		try {
			if (_log.isDebugEnabled())
				_log.debug("Searching for the service " + getServiceName());

			Service service = null;

			// Inner try, so the handle is closed before the outer catch turns an exception into a
			// result.
			try {
				service = WindowsServicesUtils.getService(serviceName);
				if (service == null) {
					boolean actionSucceeded = !isServiceShouldExist(); // succeed only if
																		// it's NOT
																		// supposed
																		// to exist
					String description = "Service " + getServiceName() + " does not exist. returning "
							+ (actionSucceeded ? "true" : "false");
					createdResult = new BooleanResult(actionSucceeded, description);
				} else if (!isServiceShouldExist()) {
					createdResult = new BooleanResult(false, "The service " + getServiceName() + " exist");
				} else if (checkStatus) {
					// Converts the library state through the enum's lookup map and records its
					// text as the actual status output.
					ServiceStatus serviceStatus = ServiceStatus.getStatus(service.getCurrentState());
					setActualStatus(serviceStatus.toString());
					if (getExpectedStatus() != null) {
						boolean isStatusAsExpected = getExpectedStatus().equals(serviceStatus);
						// Success when the match agrees with the inverted flag: expected RUNNING,
						// actual RUNNING, failIfInStatus false gives true == true, success; with
						// failIfInStatus true it gives true == false, failure; actual STOPPED with
						// failIfInStatus true gives false == false, success.
						boolean isActionSucceeded = isStatusAsExpected == !isFailIfInStatus();
						createdResult = new BooleanResult(isActionSucceeded, String.format(
								"Service %s exist. requested status is %s actual status is %s", getServiceName(),
								getExpectedStatus(), serviceStatus));
					} else {
						createdResult = new BooleanResult(true,
								String.format("Service %s exist with status %s", getServiceName(), serviceStatus));
					}
				} else
					createdResult = new BooleanResult(true, "Service " + getServiceName() + " exist");

			} finally {
				// A null handle means the lookup found nothing, so there is nothing to close.
				if (service != null)
					service.close();
			}
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}
		// Logs the final outcome only when debug is on, after the handle is closed.
		if (_log.isDebugEnabled())
			_log.debug(String.format("returned result is: status[%s] description [%s]", createdResult.isResult(),
					createdResult.getDescription()));
		return createdResult;
	}

	/**
	 * Each constant wraps one Service.CurrentState, so the status can be looked up from the
	 * library value and printed in its terms.
	 */
	public enum ServiceStatus {
		STOPPED(Service.CurrentState.STOPPED), START_PENDING(Service.CurrentState.START_PENDING), STOP_PENDING(
				Service.CurrentState.STOP_PENDING), RUNNING(Service.CurrentState.RUNNING), CONTINUE_PENDING(
				Service.CurrentState.CONTINUE_PENDING), PAUSE_PENDING(Service.CurrentState.PAUSE_PENDING), PAUSED(
				Service.CurrentState.PAUSED);

		ServiceStatus(Service.CurrentState currentState) {
			this.currentState = currentState;
		}

		/**
		 * Filled in the static block rather than the constructor, because an enum's static fields
		 * are initialised only after all its constants are built.
		 */
		private static Map<Service.CurrentState, ServiceStatus> currentState2ServiceStatus = new HashMap<Service.CurrentState, CheckServiceStatus.ServiceStatus>();
		private Service.CurrentState currentState;

		static {
			for (ServiceStatus serviceStatus : ServiceStatus.values()) {
				currentState2ServiceStatus.put(serviceStatus.currentState, serviceStatus);
			}
		}

		/**
		 * Returns null for any state that has no constant in this enum.
		 */
		public static ServiceStatus getStatus(Service.CurrentState currentState) {
			return currentState2ServiceStatus.get(currentState);
		}

		/**
		 * Prints the wrapped library state's text, not the constant name, and that text appears in
		 * actuallStatus and the result messages.
		 */
		public String toString() {
			return currentState.toString();
		}
	}
}
