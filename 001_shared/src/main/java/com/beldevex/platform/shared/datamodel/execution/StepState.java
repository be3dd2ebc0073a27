package com.beldevex.platform.shared.datamodel.execution;

/**
 * Where an {@link Executable} stands in its run.
 */
public enum StepState {
    /**
     * A Step starts in NOT_STARTED, and each setState call notifies its listeners.
     */
    NOT_STARTED, RUNNING, FINISHED, FAILED
}
