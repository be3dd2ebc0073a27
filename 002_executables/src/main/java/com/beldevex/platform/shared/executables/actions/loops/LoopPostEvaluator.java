/*
 * Advances a loop counter after each pass through a loop body and reports the new value. execute
 * increments the counter before it calls the processPostEvaluator hook, so the hook, the debug log
 * and the returned message all see the incremented value.
 */
package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

/**
 * A loop post-evaluator.
 */
public class LoopPostEvaluator extends Action {

	@ParameterDescriptor(description = "The  index of the current iteration.", out=true, in=true)
	private int iterCounter;
	
	private static final long serialVersionUID = 131004987856193885L;

	/**
	 * Always returns a true result, whatever the counter's value.
	 */
	public Result execute() {
		alterLoopCounter();
		processPostEvaluator();
		
		if (_log.isDebugEnabled()){
			_log.debug("Loop PostEvaluator: current iteration # " + getIterCounter());
		}
		return new BooleanResult(Boolean.TRUE, "loop counter #" + getIterCounter());
	}

	protected void processPostEvaluator() {
		// do nothing
	}

	protected void alterLoopCounter() {
		++iterCounter;
	}

	
	public int getIterCounter() {
		return iterCounter;
	}

	public void setIterCounter(int iterCounter) {
		this.iterCounter = iterCounter;
	}
}
