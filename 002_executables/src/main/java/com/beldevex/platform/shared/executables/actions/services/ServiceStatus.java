/*
 * Maps the win32 service library's CurrentState values one to one onto seven ServiceStatus
 * constants and back, using a lookup map filled once when the enum class is initialised.
 */
package com.beldevex.platform.shared.executables.actions.services;

import com.jniwrapper.win32.service.Service.CurrentState;

import java.util.HashMap;
import java.util.Map;

public enum ServiceStatus
{
    STOPPED(CurrentState.STOPPED),
    START_PENDING(CurrentState.START_PENDING),
    STOP_PENDING(CurrentState.STOP_PENDING),
    RUNNING(CurrentState.RUNNING),
    CONTINUE_PENDING(CurrentState.CONTINUE_PENDING),
    PAUSE_PENDING(CurrentState.PAUSE_PENDING),
    PAUSED(CurrentState.PAUSED);

    private final CurrentState currentState;

    /**
     * Filled by the static block below, which runs after all constants exist, so values() already
     * holds all seven.
     */
    private static Map<CurrentState, ServiceStatus> currentState2ServiceStatus = new HashMap<CurrentState, ServiceStatus>();
    static
    {
        for (ServiceStatus serviceStatus : ServiceStatus.values())
        {
            currentState2ServiceStatus.put(serviceStatus.currentState, serviceStatus);
        }
    }

    ServiceStatus(CurrentState currentState)
    {
        this.currentState = currentState;
    }

    /**
     * Returns null for a state with no matching constant, including null.
     */
    public static ServiceStatus getStatus(CurrentState currentState)
    {
        return currentState2ServiceStatus.get(currentState);
    }

}
