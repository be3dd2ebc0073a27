/*
 * Reads one row of a two-dimensional array, using a one-based row and up to nine one-based column
 * numbers, and copies the chosen cells as strings into nine fixed output fields. execute first
 * rejects bad input with a failing BooleanResult and writes no outputs in that case: missing
 * inputs, an empty or over-long column list, an out-of-range or null row, or any out-of-range
 * column. Only after that does it note empty cells and fill every output field. When failing on
 * empty values is requested, it fails only after the outputs are set. On success the message lists
 * all nine values, separated by HTML line breaks.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.util.Arrays;

/**
 * An operation which extracts values from a ResultSet
 * (Two dimensional array) by given several columns and row indexes.
 *
 */
@ActionDescriptor(name = "Extract Multi Values From ResultSet",
		description = "This step extracts values from a ResultSet (two dimensional array) by given several columns and row indexes. " +
				"ResultSets use one-based index, so for first cell you should specify column 1 and row 1" +
				"If the ResultSet does not have the column or row specified, the action will fail.",
			  category = {"Parameters"})
public class ExtractMultiValuesFromResultSetAction extends Action
{
	private static final long serialVersionUID = 1L;


	// Input table indexed row first, so a cell is array[r][c]; rows may differ in length because
	// columns are only checked against the selected row.
	@ParameterDescriptor(name = "ResultSet",
						 description = "The ResultSet to perform operation on.",
						 out = false,
						 nullable = false)
	private Object[][] array;
	


	// One-based column numbers, read in order: entry i fills output i+1, so {3, 1} puts column 3
	// in Value [1] and column 1 in Value [2]. Repeated numbers simply copy the same cell twice.
	@ParameterDescriptor(description = "Columns of the values to extract. ResultSets use one-based index, so for first index of the ResultSet is 1",
                         out = false,
                         nullable = false)
	private Integer[] columns;



	@ParameterDescriptor(description = "Row of the value to extract. ResultSets use one-based index, so for first index of the ResultSet is 1",
		                 out = false,
                         nullable = false)
	private Integer row;
	
	// Only consulted after all outputs are filled, so a failure caused by this flag still leaves
	// the extracted values in place.
	@ParameterDescriptor(name = "Fail On Null" ,
						 description = "If true, the action will fail if one of the extracted values is null or empty.",
						 out = false,
                         defaultValueAsString = "false")
	private Boolean failIfAnyValueIsNull = false;
	
	
	//Output parameters:
	
	@ParameterDescriptor(name = "Value [1]",
            			 description = "The result of the extraction (#1).",
            			 in = false)
	private String extractionResult1;
	
	// The nine output fields map one-to-one to positions in columns; positions beyond the list
	// length are set to an empty string, not left unchanged.
	@ParameterDescriptor(name = "Value [2]",
            			 description = "The result of the extraction (#2).",
            			 in = false)
	private String extractionResult2;

	@ParameterDescriptor(name = "Value [3]",
			 description = "The result of the extraction (#3).",
			 in = false)
	private String extractionResult3;

	@ParameterDescriptor(name = "Value [4]",
			 description = "The result of the extraction (#4).",
			 in = false)
	private String extractionResult4;

	@ParameterDescriptor(name = "Value [5]",
			 description = "The result of the extraction (#5).",
			 in = false)
	private String extractionResult5;

	@ParameterDescriptor(name = "Value [6]",
			 description = "The result of the extraction (#6).",
			 in = false)
	private String extractionResult6;

	@ParameterDescriptor(name = "Value [7]",
			 description = "The result of the extraction (#7).",
			 in = false)
	private String extractionResult7;

	@ParameterDescriptor(name = "Value [8]",
			 description = "The result of the extraction (#8).",
			 in = false)
	private String extractionResult8;

	@ParameterDescriptor(name = "Value [9]",
			 description = "The result of the extraction (#9).",
			 in = false)
	private String extractionResult9;


    @Override
	public Result execute()
	{

		// All three inputs are checked together, so the message does not say which one is missing.
		if (array == null || columns == null || row == null) {
            return new BooleanResult(false, "ResultSet or Column or Row inputs has no values.");
        }

		if (columns.length == 0) {
            return new BooleanResult(false, "No columns were specified to extract.");
        }

		// Nine is the number of output fields; a longer list would have nowhere to go.
		if (columns.length > 9) {
            return new BooleanResult(false, "The list of columns includes more entries than the maximum output values.");
        }
		
		if (row < 1) {
            return new BooleanResult(false, "Specified row [" + row + "] should be at least 1.");
        }
		
		// Together with the row < 1 check, this keeps row - 1 within 0..array.length-1; for
		// example, a 3-row array accepts rows 1 to 3 and rejects 4.
		if (row > array.length) {
            return new BooleanResult(false, "Specified row [" + row + "] is greater than rows amount [" + array.length + "].");
        }

		// minus one since the array is zero based (and not one)
		// in this case we can safely assume there is at least 1 row
		Object[] selectedRow = array[row - 1];

		// Entries of the outer array may themselves be null, and the row's length is needed for
		// the column checks below.
		if (selectedRow == null) {
            return new BooleanResult(false, "Row [" + row + "] is null.");
        }
		
		//check for validation
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] < 1) {
                return new BooleanResult(false, "The column numbers start from index 1. The columns array input contains " + columns[i] + " in index #" + i);
            }
		
			// With a 4-cell selected row, column 4 passes (index 3) and column 5 fails.
			if (columns[i] > selectedRow.length) {
                return new BooleanResult(false, "Specified column [" + columns[i] + "] is greater than columns amount [" + selectedRow.length + "]. ");
            }
		}

		_log.info("working on array of size [" + array.length + "] with row [" + row + "] and columns " + Arrays.toString(columns));

		// Holds the one-based column number of the last empty cell, or -1 if none; a cell counts
		// as empty when it is null or its toString() is empty. For columns {2, 5} with both cells
		// empty it ends as 5.
		int nullValueColumn = -1;
		for (Integer column : columns) {

			if (emptyStr(selectedRow[column-1]).isEmpty()) {
				nullValueColumn = column;
			}
		}

		// Unused slots get "", which emptyStr returns unchanged; with three columns, Value [4] to
		// Value [9] become empty strings.
		extractionResult1 = emptyStr(columns.length < 1 ? "" : selectedRow[columns[0]-1]);
		extractionResult2 = emptyStr(columns.length < 2 ? "" : selectedRow[columns[1]-1]);
		extractionResult3 = emptyStr(columns.length < 3 ? "" : selectedRow[columns[2]-1]);
		extractionResult4 = emptyStr(columns.length < 4 ? "" : selectedRow[columns[3]-1]);
		extractionResult5 = emptyStr(columns.length < 5 ? "" : selectedRow[columns[4]-1]);
		extractionResult6 = emptyStr(columns.length < 6 ? "" : selectedRow[columns[5]-1]);
		extractionResult7 = emptyStr(columns.length < 7 ? "" : selectedRow[columns[6]-1]);
		extractionResult8 = emptyStr(columns.length < 8 ? "" : selectedRow[columns[7]-1]);
		extractionResult9 = emptyStr(columns.length < 9 ? "" : selectedRow[columns[8]-1]);

		if (nullValueColumn > -1 && failIfAnyValueIsNull) {
            return new BooleanResult(false, "At least one column found empty. Last index of empty value is #" + nullValueColumn);
        }

		// The message always lists all nine slots, including unused empty ones.
		StringBuilder sb = new StringBuilder();
		sb.append("Successfully extracted column values:<br>");
		sb.append("Value 1: ").append(extractionResult1).append("<br>");
		sb.append("Value 2: ").append(extractionResult2).append("<br>");
		sb.append("Value 3: ").append(extractionResult3).append("<br>");
		sb.append("Value 4: ").append(extractionResult4).append("<br>");
		sb.append("Value 5: ").append(extractionResult5).append("<br>");
		sb.append("Value 6: ").append(extractionResult6).append("<br>");
		sb.append("Value 7: ").append(extractionResult7).append("<br>");
		sb.append("Value 8: ").append(extractionResult8).append("<br>");
		sb.append("Value 9: ").append(extractionResult9).append("<br>");

		_log.debug(sb.toString());
		return new BooleanResult(true, sb.toString());
	}

	// Maps null to an empty string and anything else to its toString(), so the output fields are
	// never left null.
	private String emptyStr(Object s) {
		return s == null ? "" : s.toString();
	}
}
