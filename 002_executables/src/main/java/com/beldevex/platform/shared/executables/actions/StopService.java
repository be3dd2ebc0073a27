/*
 * Stops each Windows service in the list and then has createResult judge the list against STOPPED.
 * The state read from getCurrentState decides what happens. A RUNNING service is stopped at once.
 * A START_PENDING service is first waited on until it is RUNNING, then stopped. Every other state
 * is left alone. Each stop is followed by a WaitForServiceStateTask for STOPPED, handed to the
 * executor with the configured timeout.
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
        name = "Stop Windows Service",
        description = "This step stops a windows service by its service name or display name. "
                + "The step supports Windows systems only.",
        category = "OS.Windows"
)
public class StopService extends AbstractChangeServiceStatus {

    private static final long serialVersionUID = 6263957710257384384L;
    private static final Logger _log = LoggerFactory.getLogger(StopService.class);

    @Override
    public Result doAction(List<ServiceWrapper> serviceWrappersList, SingleThreadBlockingExecutor executor)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Read once and passed to every submitBlocking call, so each wait gets the same limit
        // rather than sharing one budget across the list.
        final Long timeout = getTimeToWaitForService();
        Result stepResult;
        for (ServiceWrapper serviceWrapper : serviceWrappersList) {
            Service.CurrentState currentState = serviceWrapper.getCurrentState();
            _log.debug("Service [" + serviceWrapper.getBinaryPath() + "] - Current state is [" + currentState.toString() + "]");
            // Any exception thrown by stop or submitBlocking leaves the loop, so services later in
            // the list are not touched and no result is built.
            if (currentState.equals(Service.CurrentState.RUNNING)) {
                serviceWrapper.stop();
                WaitForServiceStateTask waitForServiceStateTask = new WaitForServiceStateTask(Service.CurrentState.STOPPED, serviceWrapper);
                executor.submitBlocking(waitForServiceStateTask, timeout);
            } else if (currentState.equals(Service.CurrentState.START_PENDING)) {
                WaitForServiceStateTask waitForServiceStateTask =
                        new WaitForServiceStateTask(Service.CurrentState.RUNNING, serviceWrapper);
                // Order matters here: stop is issued only after the wait for RUNNING returns, and
                // a second wait then covers the move to STOPPED. This service can therefore take
                // up to two full timeouts.
                executor.submitBlocking(waitForServiceStateTask, timeout);
                serviceWrapper.stop();
                waitForServiceStateTask = new WaitForServiceStateTask(Service.CurrentState.STOPPED, serviceWrapper);
                executor.submitBlocking(waitForServiceStateTask, timeout);
            }
        }

        // The full list is passed, including services the loop skipped, such as one already
        // STOPPED or STOP_PENDING.
        stepResult = createResult(Service.CurrentState.STOPPED, serviceWrappersList);
        return stepResult;
    }

    @Override
    String actionFriendlyName() {
        return "Stop Windows Service";
    }

}
