/*
 * Reports whether a named Windows service exists, as a BooleanResult whose truth depends on the
 * failIfNotExist flag. execute first rejects other operating systems and an empty name, then asks
 * WindowsServicesUtils and passes the answer to createBooleanResult. Any exception along the way
 * becomes a failed result carrying its message. The two fields are the only inputs and can come
 * from the constructor or the setters.
 */
package com.beldevex.platform.shared.executables.actions.services;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WindowsServicesUtils;

@ActionDescriptor(category = "OS.Windows",
        name = "Check if Service Exists",
        description = "This action checks whether a certain service exists. Supported OS: Windows.")
public class CheckIfServiceExists extends Action {

    @ParameterDescriptor(description = "The name of the service you wish to query", nullable = false, out = false)
    private String serviceName;

    /**
     * The field starts as true, matching the declared default of "True".
     */
    @ParameterDescriptor(description = "Set to \"True\" if you wish the action to fail if the service does not exist, "
            + "set to \"False\" otherwise.", nullable = true, out = false, defaultValueAsString = "True")
    private boolean failIfNotExist = true;

    /**
     * The single platform accepted by UtilsPack.filterOS, and also joined into the rejection
     * message.
     */
    private final String[] oses = {"Windows"};

    public CheckIfServiceExists() {

    }

    public CheckIfServiceExists(String serviceName, boolean failIfNotExist) {
        this.serviceName = serviceName;
        this.failIfNotExist = failIfNotExist;
    }

    public Result execute() {
        try {
            // The OS check comes before the start log and the input check, so on other platforms
            // nothing else runs.
            if (!UtilsPack.filterOS(oses)) {
                String osmsg = UtilsPack.join(oses, ", ");
                String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            if (_log.isInfoEnabled()) {
                _log.info("Execution of action " + actionFriendlyName() + " started");
            }
            // Null and "" are rejected; a name of only spaces passes through to the lookup.
            if (serviceName == null || serviceName.equals("")) {
                return new BooleanResult(false, "Execution of action " + actionFriendlyName() + " failed. "
                        + "Bad input : Service Name cannot be empty.");
            }

            boolean serviceExists = WindowsServicesUtils.checkIfServiceExists(serviceName);
            return createBooleanResult(serviceExists);
        } catch (Exception e) {
            _log.error("Execution of action " + actionFriendlyName() + " failed: " + e.getMessage(), e);
            return new BooleanResult(false, "Execution of action " + actionFriendlyName()
                    + " failed: " + e.getMessage());
        }
    }

    /**
     * Three outcomes: a found service gives true; a missing one gives false when failIfNotExist is
     * true and true otherwise, and the message says "was not found" in both missing cases.
     */
    BooleanResult createBooleanResult(boolean serviceFound) {
        if (serviceFound) {
            return new BooleanResult(true, "Execution of action " + actionFriendlyName()
                    + " succeeded. Service [" + serviceName + "] was found.");
        } else {
            if (failIfNotExist) {
                return new BooleanResult(false, "Execution of action " + actionFriendlyName()
                        + " failed. Service [" + serviceName + "] was not found.");
            } else {
                return new BooleanResult(true, "Execution of action " + actionFriendlyName()
                        + " succeeded. Service [" + serviceName + "] was not found.");
            }
        }
    }

    /**
     * Feeds every message; a subclass that overrides it renames the action in all of them.
     */
    protected String actionFriendlyName() {
        return "Check if Service Exists";
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isFailIfNotExist() {
        return failIfNotExist;
    }

    public void setFailIfNotExist(boolean failIfNotExist) {
        this.failIfNotExist = failIfNotExist;
    }

}
