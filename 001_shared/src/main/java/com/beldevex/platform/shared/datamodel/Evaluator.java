package com.beldevex.platform.shared.datamodel;

/**
 * A step used as a condition: {@link #evaluate()} sets a true/false result that picks the branch of
 * the flow. It may set no result at all, so {@link #execute()} may return null.
 */
public abstract class Evaluator extends Action {
    private static final long serialVersionUID = 1L;

    public abstract void evaluate();

    /**
     * Runs evaluate() and returns whatever result it set, which may be null.
     */
    @Override
    public Result execute() {
        evaluate();
        return getResult();
    }
}
