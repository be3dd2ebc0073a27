/*
 * Deletes a named Windows service, stopping it first if needed. execute checks the OS and the
 * name, looks up the service, and stops it and waits for STOPPED if it is in any other state. It
 * then deletes it and always closes that handle. It looks the service up a second time: if it can
 * still be found, deletion is only pending, and failIfNotImmediatelyDeleted decides whether that
 * counts as failure. Errors come back as a BooleanResult of false rather than as exceptions.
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

@ActionDescriptor(name = "Delete a Windows Service", description = "Deletes a specified windows service. If the " +
        "service is not stopped it is marked for deletion and will be deleted once it is stopped, " +
        "This action is supported on Windows systems only.<br/>" +
                "If the service is not stopped or another process has an active reference to it it will be marked for deletion and" +
                " deleted only once stopped and no other process has an active reference to it", category="OS.Windows")
public class DeleteWindowsService extends Action {
    @ParameterDescriptor(description = "The service name of the service to be deleted.", nullable = false, out = false)
    private String serviceName;

    /**
     * Only affects the outcome when the service can still be looked up after delete: true turns
     * that case into failure, false into success with a "marked for deletion" message.
     */
    @ParameterDescriptor(description = "Indicates if the action should fail in case the deletion is not immediate.",
            nullable = true, out = false, defaultValueAsString = "True")
    private boolean failIfNotImmediatelyDeleted = true;

    /**
     * Static, so it is shared by all instances and is not part of the serialized state.
     */
    private static String[] oses = new String[] {"Windows"};

    private static final long serialVersionUID = 749032780965617455L;

    @Override
    public Result execute() {

        //Pre-requisite check if this command can run on this os
        if (!UtilsPack.filterOS(oses)) {
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        // Null or empty names are rejected before any service lookup is attempted.
        if (serviceName == null || serviceName.isEmpty()) {
            _log.error("Service name cannot be empty");
            return new BooleanResult(false, "Service name cannot be empty");
        }

        Service service = WindowsServicesUtils.getService(serviceName);
        // A null lookup result is treated as the service not existing.
        if (service == null) {
            String msg = UtilsPack.join(new String[]{"Service ", serviceName, " does not exist."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        try {
            Service.CurrentState currentState = service.getCurrentState();
            // Any state other than STOPPED, including pending ones, leads to a stop request
            // followed by a wait, so delete is reached only once STOPPED has been awaited.
            if (currentState != Service.CurrentState.STOPPED) {
                service.stop();
                service.waitState(Service.CurrentState.STOPPED);
            }

            service.delete();
        } catch (Exception e) {
            String msg = UtilsPack.join(new String[]{"An error was encountered while trying to delete the service: " , e.getMessage()});
            _log.error(msg, e);
            return new BooleanResult(false, msg);
        } finally {
            // Runs on both the success and caught-exception paths, so the first handle is released
            // before the second lookup.
            service.close();
        }

        // A fresh lookup after deletion tells an immediate removal (null) apart from one only
        // marked for deletion (still found).
        service = WindowsServicesUtils.getService(serviceName);
        if (service != null) {
            service.close();
            String msg;
            if (failIfNotImmediatelyDeleted) {
                msg =  UtilsPack.join(new String[]{"Failed to immediately delete service ", getServiceName(),
						", It has been marked for deletion"});
            } else {
                msg =  UtilsPack.join(new String[]{"Service ", getServiceName(),
                        " is marked for deletion and will be deleted once possible."});
            }
            _log.info(msg);
            // For example, with failIfNotImmediatelyDeleted false a service still found here gives
            // BooleanResult(true, "... is marked for deletion ..."); with true it gives false.
            return new BooleanResult(!failIfNotImmediatelyDeleted, msg);
        }
        String msg = UtilsPack.join(new String[]{"Service " , getServiceName(), " has been successfully deleted"});
        _log.info(msg);
        return new BooleanResult(true, msg);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String[] getOses() {
        return oses;
    }
}
