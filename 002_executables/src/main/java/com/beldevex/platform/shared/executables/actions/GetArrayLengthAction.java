/*
 * Reports the number of elements in an input array through the length output field and returns a
 * true result whenever execute completes.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.Serializable;

/**
 * This Action receives a generic array and it outputs its length.
 */
@ActionDescriptor(name = "Arrays - Get Array Length", description = "This step returns the length of an array.", category = "Parameters")
public class GetArrayLengthAction extends LocalAction {

	/**
	 * Declared non-nullable; a zero-element array gives length 0.
	 */
	@ParameterDescriptor(description="The array", out=false, in=true, nullable=false, hidden=false)
	private Serializable[] array;
	@ParameterDescriptor(description="The array length", out=true, in=false)
	private int length;

	@Override
	public Result execute() {

		// The length field is the action's output, so it holds this count after execute returns.
		length = array.length;
		return new BooleanResult(true, "Array length is " + length);
	}

}
