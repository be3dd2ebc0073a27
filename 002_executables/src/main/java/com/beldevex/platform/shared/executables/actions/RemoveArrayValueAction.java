/*
 * Removes one element from an object array at a 1-based index and writes the shorter array to
 * outputArray. execute converts the index to 0-based and checks its range, then updateOutput
 * builds a new array of the same runtime element type and copies the elements before and after the
 * removed position. The result message shows both arrays for inspection.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.lang.reflect.Array;
import java.util.Arrays;

@ActionDescriptor(
		name = "Arrays - Remove value from  array",
		description = "Removes value from array at the specified index (starting from 1).",
		category = { "Parameters" })
public class RemoveArrayValueAction extends Action{

    private static final long serialVersionUID = -6487000814515329303L;

    /**
     * Holds the original input array
     */
    @ParameterDescriptor(description = "The array to remove the value from. Must be the same type as the output array.",
            in = true,
            out = false,
            nullable = false,
            order=1)
    private Object[] inputArray;

    /**
     * Holds the index of the value that need to be removed
     */
    @ParameterDescriptor(description = "The index to remove the value from. ",
            in = true,
            out = false,
            nullable = false,
            order=10)
    private Integer index;

    /**
     * Holds the new array
     */
    @ParameterDescriptor(description = "The array with the removed value. Must be the same type as the input array.",
            in = false,
            out = true)
    private Object[] outputArray;

    /**
     * {@inheritDoc}
     */
    public Result execute() {
        // The index input is 1-based; a null index throws NullPointerException here when it is
        // unboxed.
        int i = index - 1;
        // Valid indexes run from 1 to length; for a 3-element array, 0 and 4 are both rejected
        // with the message "bounds are between 1 and 3".
        if (i < 0 || inputArray.length < index) {
            String st = "Index [" + index + "] is out of bounds. Array bounds are between 1" +
                    " and " + inputArray.length + ".";
            _log.error(st);
            return new BooleanResult(false, st);
        }

        // The component type is read from the actual array object, so a String[] input yields a
        // String[] output, not an Object[].
        Class<?> elementType = inputArray.getClass().getComponentType();
        updateOutput(elementType, i);
        return new BooleanResult(true, "input array = " + Arrays.toString(inputArray) +
                "<br/>output array = " + Arrays.toString(outputArray));
    }

    // For [a, b, c] and i = 1 the first copy takes [a], the second copies c from position 2 into
    // position 1, giving [a, c]; removing the last element makes the second copy length 0.
    private void updateOutput(Class<?> elementType, int i) {
        outputArray = (Object[]) Array.newInstance(elementType, inputArray.length - 1);
        System.arraycopy(inputArray, 0, outputArray, 0, i);
        System.arraycopy(inputArray, i + 1, outputArray, i, (inputArray.length - i - 1));
    }

	public void setIndex(Integer index) {
        this.index = index;
    }

	public void setInputArray(Object[] inputArray) {
        this.inputArray = inputArray;
    }

}
