/*
 * Reads one cell of a two-dimensional Object array using one-based row and column numbers and
 * returns it as text. Missing inputs and out-of-range or non-positive indexes produce a failed
 * result instead of an exception. A null row or null cell fails only when failOnNullValue is true;
 * otherwise it yields an empty string.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(
        name = "Extract Value From ResultSet",
        description = "This step extracts a value from ResultSet (two dimensional array) by given column and row indexes." +
        		"" +
        		"arrays have a one-based index, so for first cell you should specify column 1 and row 1." +
        		" If the array does not have the column or row specified, the action will fail.",
        category = "Parameters")
public class ExtractValueFrom2DimArray extends Action{

	private static final long serialVersionUID = 5459106873839013147L;

	@ParameterDescriptor(name = "ResultSet", description = "The array to perform operation on.", out = false, nullable = false)
    private Object[][] array;

    @ParameterDescriptor(description = "Column of the value to extract. ResultSets use one-based index, " +
    		"so for first index of the ResultSet is 1",out = false, nullable = false)
    private Integer column;
    
    @ParameterDescriptor(description = "Row of the value to extract. ResultSets use one-based index, " +
    		"so for first index of the ResultSet is 1",out = false, nullable = false)
    private Integer row;
    
    @ParameterDescriptor(description = "Specifies whether step should fail is the extracted value is null.", out = false,
    		defaultValueAsString = "false")
    private Boolean failOnNullValue = false;

    @ParameterDescriptor(description = "The result of the extraction.", in = false)
    private String extractionResult;

    /**
     * Checks in a fixed order: null inputs, positive indexes, row bound, null row, column bound,
     * null cell. Each check runs before the access it guards.
     */
    @Override
    public Result execute() {
    	// Missing inputs are reported as a failed result, not thrown.
    	if (array == null || column == null || row == null){
    		return new BooleanResult(false, "ResultSet or Column or Row inputs has no values.");    		
    	}
    	
    	_log.debug("working on array of size [" + array.length + "] with column and row [" + column + "," + row +"]");
    	if (column < 1 || row < 1){
    		return new BooleanResult(false, "Positive row or column should be specified: [" + column + "," + row +"].");    		
    	}
    	
    	// Rows are checked against the outer length before array[row - 1] is read, so an index
    	// past the end never reaches the array access.
    	if (row > array.length){
    		return new BooleanResult(false, "Specified row [" + row + "] is greater than rows amount [" + array.length +"].");			
    	}
    	// One-based to zero-based: row 1 reads array[0].
    	Object[] result = array[row -1];
    	
    	// When the row itself is null, the column is never checked, so any column on a null row
    	// gives "" unless failOnNullValue is true.
    	if (result==null){
    		if (failOnNullValue){
        		return new BooleanResult(false, "Specified row [" + row + "] is null.");			
    		}
    		extractionResult = "";
    	} else {

        	// Checked against this row's own length, since rows of an Object[][] may differ in
        	// size.
        	if (column > result.length){
        		return new BooleanResult(false, "Specified column [" + column + "] is greater than columns amount [" + result.length +"].");    		
        	}
        	
        	
        	if (result[column-1] == null){
        		if (failOnNullValue){
        			return new BooleanResult(false, "Value in specified place [" + column + "," + row +"] is null.");
        		}
        		extractionResult= "";
        	} else {
        		// For example, column 2 on row ["x", 7] reads result[1] and yields "7".
        		extractionResult = result[column-1].toString();
        	}
    	}
    	
    	_log.debug("Value [" + extractionResult + "] was successfully extracted.");
		return new BooleanResult(true, "Value [" + extractionResult + "] was successfully extracted.");
    }

	public void setArray(Object[][] array) {
		this.array = array;
	}

	public void setRow(Integer row) {
		this.row = row;
	}

	public void setColumn(Integer column) {
		this.column = column;
	}

	public void setFailOnNullValue(Boolean failOnNullValue) {
		this.failOnNullValue = failOnNullValue;
	}

	public String getExtractionResult() {
		return extractionResult;
	}
    
}
