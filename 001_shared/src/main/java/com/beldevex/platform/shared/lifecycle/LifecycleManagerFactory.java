package com.beldevex.platform.shared.lifecycle;

/**
 * Gives the lifecycle manager of this agent process.
 */
public class LifecycleManagerFactory {

    /**
     * One instance per process, so every thread sees the same ending state.
     */
    private static final LifecycleManager manager = new LifecycleManager();

    public static LifecycleManager getManager() {
        return manager;
    }
}
