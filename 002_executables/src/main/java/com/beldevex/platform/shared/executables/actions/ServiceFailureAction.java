/*
 * Service failure actions with native ids; the declaration order differs from the id order, so use
 * getActionId, not ordinal().
 */
package com.beldevex.platform.shared.executables.actions;

public enum ServiceFailureAction {
    No_Action(0), Restart_Computer(2), Restart_Service(1), Run_Command(3);

    private long actionId;

    ServiceFailureAction(long actionId) {
        this.actionId = actionId;
    }

    public long getActionId() {
        return actionId;
    }

}
