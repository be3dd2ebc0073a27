/*
 * Copies one column, chosen by a one-based index, out of a row-major two-dimensional array into
 * the extractedColumn output. execute first validates the array and the index, taking the bound
 * from the first row, then reads that position from every row in order.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.Serializable;

@ActionDescriptor(name="Extract Column From ResultSet", description = "This step extracts an Array from a ResultSet by given column indexes.", category="Parameters")
public class ExtractArrayFrom2DimArray extends Action {

	private static final long serialVersionUID = -8825264324120585545L;
	
	@ParameterDescriptor(description = "The ResultSet to perform operation on.", out = false, nullable=false)
	private Object[][] array;
	
	@ParameterDescriptor(description = "Column of the value to extract. Pay attention: arrays have a one-based index, so for first index is 1", out = false, nullable=false)
	private Integer column;
	
	@ParameterDescriptor(description = "The column that was specified.", in = false)
	private Object[] extractedColumn;

	

	@Override
	public Result execute() {
		// An empty array counts as missing, so array[0] exists in the checks below.
		if (array == null || array.length == 0 || column == null) {
			return new BooleanResult(false, "Array or Column is null");
		} 
		_log.info("working on array of size [" + array.length + "] with column  [" + column +"]");
		if (column < 1) {
			return new BooleanResult(false, "Positive column should be specified: [" + column +"].");
		} else if (column > array[0].length) {
			return new BooleanResult(false,	String.format("The array has %d colums and column %d was specified", array[0].length, column)); 
		}
		final int numOfRows = array.length;
		// The array is created as Serializable[], so storing an element that is not Serializable
		// throws ArrayStoreException.
		Object[] result = new Serializable[numOfRows];
		for (int i = 0; i < numOfRows; i++) {
			// Column 1 maps to index 0; for example, rows {{a,b},{c,d}} with column 2 give {b,d}.
			result[i] = array[i][column - 1];
		}

		setExtractedColumn(result);
		_log.info(String.format("Return column %d with %d rows", column, numOfRows));
		return new BooleanResult(true, String.format("Column %d returned succesfully", column));
	}


	public void setArray(Serializable[][] array) {
		this.array = array;
	}

	public void setColumn(Integer column) {
		this.column = column;
	}

	public Object[] getExtractedColumn() {
		return extractedColumn;
	}

	public void setExtractedColumn(Object[] extractedColumn) {
		this.extractedColumn = extractedColumn;
	}
	
}
