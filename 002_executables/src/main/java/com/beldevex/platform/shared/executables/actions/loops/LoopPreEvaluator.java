/*
 * Base for loop actions that decide, before each pass, whether the loop goes on. execute asks
 * checkCondition, which by default compares the 1-based counter with getMaxNumberOfIterations.
 * When the condition holds, execute hands off to the processPreEvaluator hook. Otherwise it
 * returns a false result that reports how many iterations completed. Subclasses supply the loop
 * type name and may replace the bound, the condition or the per-iteration work.
 */
package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for for/while/foreach loops.
 */
public abstract class LoopPreEvaluator extends Action {
	private static Logger _log = LoggerFactory.getLogger(LoopPreEvaluator.class);
	
	@ParameterDescriptor(description = "The current index of the iterations. This is a 1-based index", out=true, in=false, nullable=false)
	private int iterCounter = 1;

	private static final long serialVersionUID = -5642326002651163730L;

	public Result execute() {
		if (checkCondition()) {
			if (_log.isInfoEnabled()){
				_log.info(getLoopType() + " loop iteration [" + getIterCounter() + "] out of [" + getMaxNumberOfIterations() + "]");
			}
			return processPreEvaluator();
		} else {
			if (_log.isInfoEnabled()){
				// The counter minus one is reported because the counter points at the iteration
				// that will not run. For example, counter 4 against a bound of 3 reports 3
				// iterations.
				_log.info(getLoopType() + " loop finished after [" + (getIterCounter() - 1) + "] iterations.");
			}
			return new BooleanResult(Boolean.FALSE, getLoopType() + " loop finished after "+(getIterCounter()-1)+" iterations.");
		}
	}

	/**
	 * Checks whether the loop condition is met.
	 */
	protected boolean checkCondition() {
		return getIterCounter() <= getMaxNumberOfIterations();
	}
	
	/**
	 * Called when the condition for the loop is met.
	 */
	protected Result processPreEvaluator() {
		return new BooleanResult(Boolean.TRUE, getLoopType() + " loop continues, iteration #" + getIterCounter());
	}
	
	public int getIterCounter() {
		return iterCounter;
	}

	public void setIterCounter(int iterCounter) {
		this.iterCounter = iterCounter;
	}
	
	public int getMaxNumberOfIterations(){
		// With this default bound of 0, the default condition fails on the first check unless a
		// subclass overrides it.
		return 0;
	}
	
	/**
	 * The loop type name. 
	 */
	protected abstract String getLoopType();
}
