/*
 * Walks an array and exposes one element per iteration through the output iterationElement. The
 * inherited counter check limits the loop to the array length, and processPreEvaluator maps the
 * 1-based counter to a 0-based array slot.
 */
package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A foreach loop pre-evaluator.
 */
public class ForeachLoopPreEvaluator extends LoopPreEvaluator {

	@ParameterDescriptor(description = "The array of elements to loop over.", out=false, in=true, nullable=false)
	private Serializable[] elements;
	
	@ParameterDescriptor(description = "The current element.", out=true, in=false)
	private Serializable iterationElement;
	
	private static final long serialVersionUID = 1224115628128113450L;

	@Override
	protected Result processPreEvaluator() {
		int index = getIterCounter() - 1;
		// The bounds check catches a counter set outside the array. For example, counter 3 on a
		// 2-element array gives index 2, so the method returns a false result that names the
		// array.
		if (index >= 0 && index < elements.length) {
			iterationElement = elements[getIterCounter() - 1];
			return new BooleanResult(Boolean.TRUE, getLoopType() + " loop continues, iteration #" + getIterCounter() + ".");
		} else {
			return new BooleanResult(Boolean.FALSE, getLoopType() + " error: " + index + " is out of bounds of array " + Arrays.toString(elements));
		}
	}
	
	@Override
	public int getMaxNumberOfIterations(){
		// A null array gives -1, so the inherited condition fails at counter 1 and the array is
		// never read.
		if (elements == null){
			return -1;
		}
		return elements.length;
	}

	public Serializable[] getElements() {
		return elements;
	}

	public void setElements(Serializable[] elements) {
		this.elements = elements;
	}

	public Serializable getIterationElement() {
		return iterationElement;
	}

	public void setIterationElement(Serializable iterationElement) {
		this.iterationElement = iterationElement;
	}

	@Override
	protected String getLoopType() {
		return "Foreach";
	}
}
