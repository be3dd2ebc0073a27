/*
 * Replaces one element of a string array in place, at a 1-based position the user supplies. The
 * array parameter is both input and output, so the changed array is what the step hands back.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Arrays;

@ActionDescriptor(name = "Arrays - Update Value in Array (String)", description = "This step updates a value in an array by given array index. Pay attention: index is 1-based index, so for first value in array you should specify index 1. If the array does not have the index specified, the action will fail. Note: Array must already exist and cannot be null", category = "Parameters")
public class UpdateStringArrayValueAction extends Action {
	
	@ParameterDescriptor(description = "The array to perform operation on.", out = true, in = true, nullable = false, order = 1)
	private String[] array;
	
	@ParameterDescriptor(description = "Index of the value to update.", out = false, nullable = false, order = 2)
	private Integer index;

	@ParameterDescriptor(description = "New value to set.", in = true, out = false, nullable = false, order = 3)
	private String newValue;
	
	private static final long serialVersionUID = -4823398447942033107L;
	
	@Override
	public Result execute() {
		// The null check comes first so that array.length below is never read on a null array.
		if (array == null)
			return new BooleanResult(false, "'Array' parameter cannot be Null");
		
		if (newValue == null)
			return new BooleanResult(false, "'New Value' parameter cannot be Null");
		
		if (_log.isDebugEnabled())
			_log.debug("working on array " + Arrays.toString(array) + " at index [" + index + "]");

		// The accepted range is 1 to array.length inclusive. Example: for a 3-element array, index
		// 3 writes array[2], while 0 or 4 returns a failed result and leaves the array untouched.
		if (index < 1)
			return new BooleanResult(false, "Zero or negative index was specified: [" + index + "].");
		if (index > array.length)
			return new BooleanResult(false, "Specified index [" + index + "] is greater then array size [" + array.length + "].");
		
		// Shifts the 1-based index to Java's 0-based indexing.
		array[index - 1] = newValue;

		String msg = "Array was successfully updated at index " + index + " with value [" + newValue + "].";
		_log.info(msg);
		
		return new BooleanResult(true, msg);
	}
}
