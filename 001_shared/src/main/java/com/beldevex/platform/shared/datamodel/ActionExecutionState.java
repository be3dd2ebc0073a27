package com.beldevex.platform.shared.datamodel;

import com.beldevex.platform.shared.datamodel.results.BooleanResult;

/**
 * Runs an already prepared step through the normal execution state.
 */
public final class ActionExecutionState {

    private ActionExecutionState() {
    }

    public static final class Execute {

        private Execute() {
        }

        /**
         * Runs the step's {@link Action#execute()} and stores its result on the step. Returns false
         * (with a failure result stored) when the step threw. Never throws.
         */
        public static boolean exec(Action action) {
            try {
                if (action.remoteProcessExecutionNeeded()) {
                    Action._log.warn("Running [" + action.getClass().getSimpleName() + "] in the agent process; the user ["
                            + action.getCredentialsUsername() + "] is not switched to");
                }
                action.setState(com.beldevex.platform.shared.datamodel.execution.StepState.RUNNING);
                Result result = action.execute();
                action.setResult(result);
                action.setState(com.beldevex.platform.shared.datamodel.execution.StepState.FINISHED);
                return true;
            } catch (Throwable t) {
                Action._log.error("Execution of [" + action.getClass().getSimpleName() + "] failed: " + t.getMessage(), t);
                action.setResult(new BooleanResult(false, "Execution of [" + action.getClass().getSimpleName() + "] failed: " + t, t));
                action.setState(com.beldevex.platform.shared.datamodel.execution.StepState.FAILED);
                return false;
            }
        }
    }
}
