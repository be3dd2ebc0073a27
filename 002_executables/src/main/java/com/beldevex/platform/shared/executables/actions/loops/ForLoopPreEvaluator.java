/*
 * Runs a fixed number of iterations: the inherited condition lets the loop go on while the 1-based
 * counter is at most maxNumberOfIterations.
 */
package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ParameterDescriptor;

/**
 * A for loop pre-evaluator.
 */
public class ForLoopPreEvaluator extends LoopPreEvaluator {

	private static final long serialVersionUID = 5476823351132399005L;
	
	@ParameterDescriptor(description = "The maximum number of iterations.", out=false, in=true, nullable=false)
	private int maxNumberOfIterations;
	
	
	@Override
	public int getMaxNumberOfIterations() {
		// A value of zero or less fails the very first check, because the counter starts at 1, so
		// the loop body never runs.
		return maxNumberOfIterations;
	}

	public void setMaxNumberOfIterations(int maxNumberOfIterations) {
		this.maxNumberOfIterations = maxNumberOfIterations;
	}

	@Override
	protected String getLoopType() {
		return "For";
	}
}
