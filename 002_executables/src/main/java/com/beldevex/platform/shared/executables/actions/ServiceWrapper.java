/*
 * Wraps a jniwrapper Service, passing each operation on to it and remembering the state the
 * service had when the wrapper was made.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;

class ServiceWrapper {

    private final Service service;
    private final Service.CurrentState originalState;

    /**
     * Rejects null with an explicit message before the constructor reads the service's state.
     */
    public static ServiceWrapper create(Service service) {
        if (service == null) {
            throw new NullPointerException("Service can not be null");
        }
        return new ServiceWrapper(service);
    }

    private ServiceWrapper(Service service) {
        this.service = service;
        // Captured once here and never refreshed, so getOriginalState keeps the state at creation
        // while getCurrentState asks the service each time.
        originalState = service.getCurrentState();
    }

    public void waitState(Service.CurrentState state) throws InterruptedException {
        service.waitState(state);
    }

    public boolean close() {
        return service.close();
    }

    public Service.CurrentState getCurrentState() {
        return service.getCurrentState();
    }

    public String getBinaryPath() {
        return service.getBinaryPath();
    }

    public Service.CurrentState getOriginalState() {
        return originalState;
    }

    public void start() {
        service.start();
    }

    public void stop() {
        service.stop();
    }

}
