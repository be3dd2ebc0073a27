/*
 * Starts each Windows service in the list and then has createResult judge the list against
 * RUNNING. The state read from getOriginalState decides what happens. A STOPPED service is started
 * at once. A STOP_PENDING service is first waited on until it is STOPPED, then started. Every
 * other state is left alone. Each start is followed by a WaitForServiceStateTask for RUNNING,
 * handed to the executor with the configured timeout.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.SingleThreadBlockingExecutor;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ActionDescriptor(
        name = "Start Windows Service",
        description = "This step starts a windows service by its service name or display name. "
                + "The step supports Windows systems only.",
        category = "OS.Windows"
)
public class StartService extends AbstractChangeServiceStatus {

    private static final long serialVersionUID = -2109160195269263317L;
    private static final Logger _log = LoggerFactory.getLogger(StartService.class);

    @Override
    public Result doAction(List<ServiceWrapper> serviceWrappersList, SingleThreadBlockingExecutor executor)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Read once and passed to every submitBlocking call, so each wait gets the same limit
        // rather than sharing one budget across the list.
        final Long timeout = getTimeToWaitForService();
        Result stepResult;
        for (ServiceWrapper serviceWrapper : serviceWrappersList) {
            Service.CurrentState currentState = serviceWrapper.getOriginalState();
            _log.debug("Service [" + serviceWrapper.getBinaryPath() + "] - Current state is [" + currentState.toString() + "]");
            // Any exception thrown by start or submitBlocking leaves the loop, so services later
            // in the list are not touched and no result is built.
            if (currentState.equals(Service.CurrentState.STOPPED)) {
                serviceWrapper.start();
                WaitForServiceStateTask waitForServiceStateTask =
                        new WaitForServiceStateTask(Service.CurrentState.RUNNING, serviceWrapper);
                executor.submitBlocking(waitForServiceStateTask, timeout);
            } else if (currentState.equals(Service.CurrentState.STOP_PENDING)) {
                // Order matters here: start is issued only after the wait for STOPPED returns, and
                // a second wait then covers the move to RUNNING. This service can therefore take
                // up to two full timeouts.
                WaitForServiceStateTask waitForServiceStateTask = new WaitForServiceStateTask(Service.CurrentState.STOPPED, serviceWrapper);
                executor.submitBlocking(waitForServiceStateTask, timeout);
                serviceWrapper.start();
                waitForServiceStateTask = new WaitForServiceStateTask(Service.CurrentState.RUNNING, serviceWrapper);
                executor.submitBlocking(waitForServiceStateTask, timeout);
            }
        }

        // The full list is passed, including services the loop skipped, such as one already
        // RUNNING or START_PENDING.
        stepResult = createResult(Service.CurrentState.RUNNING, serviceWrappersList);
        return stepResult;
    }

    @Override
    String actionFriendlyName() {
        return "Start Windows Service";
    }

}
