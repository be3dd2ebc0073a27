/*
 * Checks that a named Windows service is in an expected state and reports the comparison as a
 * BooleanResult. execute validates the OS and the name, then opens the service through
 * WindowsServicesUtils. It turns the service's current state into a ServiceStatus with
 * ServiceStatus.getStatus and compares it with expectedStatus. The message is logged at info on a
 * match and at error otherwise. The opened service is closed on every path after it is obtained,
 * and any exception becomes a failed result.
 */
package com.beldevex.platform.shared.executables.actions.services;

import com.jniwrapper.win32.service.Service;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WindowsServicesUtils;

@ActionDescriptor(category = "OS.Windows",
        name = "Check Service Status",
        description = "This step checks whether a certain service is in a certain status. Supported OS: Windows.")
public class CheckServiceStatus extends Action {

    @ParameterDescriptor(description = "The name of the service you wish to query", nullable = false, out = false)
    private String serviceName;

    @ParameterDescriptor(description = "The Expected status of the service", nullable = false, out = false)
    private ServiceStatus expectedStatus;

    private final String[] oses = {"Windows"};

    public CheckServiceStatus() {

    }

    public CheckServiceStatus(String serviceName, ServiceStatus expectedStatus) {
        this.serviceName = serviceName;
        this.expectedStatus = expectedStatus;
    }

    public Result execute() {
        // Declared outside the try so the finally block can close it if an exception occurs after
        // it is opened.
        Service requestedService = null;
        try {
            if (!UtilsPack.filterOS(oses)) {
                String osmsg = UtilsPack.join(oses, ", ");
                String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            if (serviceName == null || serviceName.equals("")) {
                _log.error("Execution of action " + actionFriendlyName() + " failed. Bad input : "
                        + "Service Name cannot be empty.");
                return new BooleanResult(false, "Execution of action " + actionFriendlyName() + " failed. "
                        + "Bad input : Service Name cannot be empty.");
            }

            requestedService = WindowsServicesUtils.getService(serviceName);
            // A null from getService is treated as a missing service and fails before any state is
            // read.
            if (requestedService == null) {
                _log.error("Execution of action " + actionFriendlyName() + " failed. Service [" + serviceName
                        + "] does not exist.");
                return new BooleanResult(false, "Execution of action " + actionFriendlyName()
                        + " failed. Service [" + serviceName + "] does not exist.");
            }

            // getStatus returns null for a state outside the enum; equals then gives false, and
            // the message shows null as the actual status.
            ServiceStatus serviceStatus = ServiceStatus.getStatus(requestedService.getCurrentState());
            // A null expectedStatus throws here, and the catch turns that into a failed result
            // with the exception message.
            boolean isStatusAsExpected = getExpectedStatus().equals(serviceStatus);

            // A service named MySvc with display name My Service shows as "My Service (MySvc)";
            // without a display name only MySvc is shown.
            String displayName = (requestedService.getDisplayName() == null ? serviceName :
                    requestedService.getDisplayName() + " (" + serviceName + ")");

            final String result = isStatusAsExpected ? "succeeded" : "failed";
            final String resultMessage = String.format("Execution of action %s %s. For Service [%s] the requested "
                    + "status is [%s]. Actual status is [%s].", actionFriendlyName(), result, displayName,
                    getExpectedStatus(), serviceStatus);

            if (isStatusAsExpected) {
                if (_log.isInfoEnabled()) {
                    _log.info(resultMessage);
                }
            } else {
                _log.error(resultMessage);
            }

            // Closing and clearing the reference here keeps the finally block from closing the
            // service a second time.
            requestedService.close();
            requestedService = null;

            // The result's truth is the match itself, so a wrong status fails the action.
            return new BooleanResult(isStatusAsExpected, resultMessage);
        } catch (Exception e) {
            _log.error("Execution of action " + actionFriendlyName() + " failed: " + e.getMessage(), e);
            return new BooleanResult(false, "Execution of action " + actionFriendlyName()
                    + " failed: " + e.getMessage());
        } finally {
            if (requestedService != null) {
                requestedService.close();
            }
        }
    }

    protected String actionFriendlyName() {
        return "Check Service Status";
    }


    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public ServiceStatus getExpectedStatus() {
        return expectedStatus;
    }

    public void setExpectedStatus(ServiceStatus expectedStatus) {
        this.expectedStatus = expectedStatus;
    }
}
