package com.beldevex.platform.shared.util.results;

/**
 * Encapsulate some cleanup that must be done after completing an action.
 * <br><br>
 * Those responsible for a bit of logic that exists in <code>try</code>/<code>catch</code> but needs to
 * front a <code>try</code>/<code>finally</code> are responsible for calling this implementation's
 * <code>cleanAction</code> method from their <code>finally</code> block.
 */
public interface ActionCleaner {

    /**
     * Called exactly once per action from a finally block, so it runs whether the logic returned
     * normally or threw.
     */
    void cleanAction();
}
