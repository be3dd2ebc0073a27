/*
 * Searches an object array for a value and reports its 1-based position in the valueIndex output,
 * or -1 when it is absent. execute scans from the start and stops at the first match; the result
 * is successful only when the value was found.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Arrays;

@ActionDescriptor(
                  name = "Arrays - Get Index of a Value in an Array",
                  description = "This step searches for a given value in a given array and returns the first index "
                                + "of the value if it is found."
                                + "If value is not found, -1 is returned."
                                + "Pay attention: index is 1-based index, so for first value in array you would get index 1.",
                  category = "Parameters")
public class GetIndexOfValueInArray extends Action {

    @ParameterDescriptor(description = "The array to perform operation on.", out = false, nullable = false)
    private Object[] array;
    @ParameterDescriptor(description = "Value to search for.", out = false, nullable = false)
    private Object value;
    @ParameterDescriptor(description = "The index of the value, or -1 if value is not present in the array.", in = false)
    private Integer valueIndex;

    @Override
    public Result execute() {
        // Null inputs are thrown as NullPointerException, while a value that is simply absent
        // comes back as a failed result.
        if (array == null || value == null) {
            throw new NullPointerException("Array or Value is null");
        }
        _log.info("working on array " + Arrays.toString(array) + " with value [" + value + "]");
        valueIndex = -1;
        String msg = "Value was not found in array.";
        for (int i = 0; i < array.length; i++) {
            Object o = array[i];
            // The identity check comes first, then equals is called on the searched value with
            // each non-null element, so null elements are skipped.
            if (o == value || (o != null && value.equals(o))) {
                // Converts the 0-based loop index to 1-based: for array {a, b, c} and value b, i
                // is 1 and valueIndex becomes 2.
                valueIndex = i + 1;
                msg = "Value was found at index [" + valueIndex + "].";
                break;
            }
        }
        if (valueIndex == -1) {
            _log.info(msg);
            return new BooleanResult(false, msg);
        }

        return new BooleanResult(true, msg);
    }

    public void setArray(Object[] array) {
        this.array = array;
    }

    public void setValueIndex(Integer valueIndex) {
        this.valueIndex = valueIndex;
    }

    public Integer getValueIndex() {
        return valueIndex;
    }
}
