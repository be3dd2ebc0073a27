/*
 * Reads one element of an Object array by one-based index and returns its toString, or an empty
 * string for a null element. A null array or index is thrown as a NullPointerException. Zero,
 * negative or too-large indexes give a failed result, each with its own message.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Arrays;

@ActionDescriptor(
        name = "Arrays - Extract Value From an Array",
        description = "This step extracts a value from an array by given array index." +
        		"" +
        		"Pay attention: index is 1-based index, so for first value in array you should specify index 1" +
        		"If the array does not have the index specified, the action will fail.If the value is null," +
        		" empty string will be returned.",
        category = "Parameters")
public class ExtractValueFromArray extends Action{

	private static final long serialVersionUID = 2531564950817584544L;

	@ParameterDescriptor(description = "The array to perform operation on.", out = false, nullable = false)
    private Object[] array;

    @ParameterDescriptor(description = "Index of the value to extract.",out = false, nullable = false)
    private Integer valueIndex;

    @ParameterDescriptor(description = "The result of the extraction.", in = false)
    private String extractionResult;

    @Override
    public Result execute() {
    	// Unlike the range checks below, missing inputs throw rather than return a failed result.
    	if (array == null || valueIndex == null){
    		throw new NullPointerException("Array or Index is null");
    	}
    	
    	// Logs the full array contents at info level on every run.
    	_log.info("working on array " + Arrays.toString(array) + " with valueIndex [" + valueIndex +"]");
    	// Zero is caught before the general lower bound so the message can explain the one-based
    	// numbering.
    	if (valueIndex == 0){
    		return new BooleanResult(false, "The array indexes start from index 1 (and not index 0)");    		    		
    	} if (valueIndex < 1){
    		return new BooleanResult(false, "Negative value index was specified: [" + valueIndex +"].");
    	}
    	
    	// Index equal to the length is still valid: with 3 elements, index 3 reads array[2], and
    	// index 4 fails here.
    	if (valueIndex > array.length){
    		return new BooleanResult(false, "Specified value index [" + valueIndex + "] is greater then array size [" + array.length +"].");
    	}
    	Object result = array[valueIndex -1];
    	
    	// A null element counts as success with an empty string, so callers cannot tell it apart
    	// from an element whose text is empty.
    	if (result==null){
    		extractionResult = "";
    	} else {    	
    		extractionResult = result.toString();
    	}
    	
    	_log.info("Value [" + extractionResult + "] was successfully extracted.");
    	
		return new BooleanResult(true, "Value [" + extractionResult + "] was successfully extracted.");
    }

	public void setArray(Object[] array) {
		this.array = array;
	}

	public void setValueIndex(Integer valueIndex) {
		this.valueIndex = valueIndex;
	}

	public String getExtractionResult() {
		return extractionResult;
	}
    
}
