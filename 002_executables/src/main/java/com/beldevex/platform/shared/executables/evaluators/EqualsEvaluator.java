/*
 * Compares two Serializable inputs with equals and stores a BooleanResult whose message states
 * both values and whether they are equal. Two nulls count as equal; null against a non-null value
 * does not.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.Serializable;

@ActionDescriptor(
		name = "Compare Two Values",
		description = "Use this step to compare two values, for example: check if two parameters are equal.",
		category = "Comparison")
public class EqualsEvaluator extends Evaluator
{
	private static final long serialVersionUID = -2746010717575900476L;

	@ParameterDescriptor(description = "The first value to compare. Should be set from Parameter",
							out = false, in = true, nullable = false)
	private Serializable firstValue;
	
	@ParameterDescriptor(description = "The second value to compare. Should be set from Parameter",
							out = false, in = true, nullable = false)
	private Serializable secondValue;		
	
	public void evaluate()
	{
		String resDesc = "expected=" + firstValue + ", actual=" + secondValue;
		_log.debug("Equals evaluator is running: " + resDesc);
		boolean b;
		// The null case is handled here so equals is never called on null; null against null
		// yields true.
		if (firstValue == null) {
			b = (secondValue == null);
		} else {
			// The first value's equals decides. For the JDK number types this means Integer 1 and
			// Long 1 are not equal.
			b = firstValue.equals(secondValue);
		}

		// Produces e.g. "expected=a, actual=b Result: not equal." or "... Result: equal.".
		String s = b ? " Result:" : " Result: not";
		setResult(new BooleanResult(b, resDesc + s + " equal."));
	}
	
	/**
	 * The getters return Object, while the setters take Serializable.
	 */
	public Object getFirstValue()
	{
		return firstValue;
	}

	public void setFirstValue(Serializable firstValue)
	{
		this.firstValue = firstValue;
	}

	public Object getSecondValue()
	{
		return secondValue;
	}
	
	public void setSecondValue(Serializable secondValue)
	{
		this.secondValue = secondValue;
	}

}
