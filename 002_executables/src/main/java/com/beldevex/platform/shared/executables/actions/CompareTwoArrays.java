/*
 * Checks whether two arrays hold the same elements, position by position, after turning each
 * element into text, and reports whether that agrees with what was expected. execute checks the
 * lengths first, then walks the elements and stops at the first difference, using compare for a
 * case-sensitive or case-insensitive test. The result flag is expectToBeEqual when no difference
 * is found and its negation otherwise, so with expectToBeEqual false a difference counts as
 * success.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.Serializable;

@ActionDescriptor(name = "Arrays - Compare Two Arrays", description = "This step compares two arrays of any Object, as if they were Strings. "
		+ "All non string elements of the arrays are converted to strings prior to comparison.", category = "Comparison")
public class CompareTwoArrays extends Action {

	@ParameterDescriptor(description = "First array to compare.", nullable = false, out = false)
	private Serializable[] firstArray;
	@ParameterDescriptor(description = "Second array to compare.", nullable = false, out = false)
	private Serializable[] secondArray;
	@ParameterDescriptor(description = "Indicates whether to expect the two arrays to be equal or not, True for equal, False for not equal.", defaultValueAsString = "True", out = false)
	private boolean expectToBeEqual = true;
	@ParameterDescriptor(description = "Should case be ignored or not, True for ignore, False for not.", defaultValueAsString = "False", out = false)
	private boolean ignoreCase = false;

	private static final long serialVersionUID = -717457539034586368L;

	public Result execute() {
		// Null arrays throw instead of producing a failed result.
		if (firstArray == null || secondArray == null) {
			throw new RuntimeException("One of the arguments is null");
		}
		if (firstArray.length != secondArray.length) {
			// With lengths 2 and 3 the flag is false when equality is expected and true when it is
			// not; the first length is labelled "Expected".
			return new BooleanResult(!expectToBeEqual, "Arrays lengths are different. "
					+ "Expected = " + firstArray.length + " and secondArray = "
					+ secondArray.length);
		}
		for (int i = 0; i < firstArray.length; i++) {
			Object expectedValue = firstArray[i];
			Object actualValue = secondArray[i];
			// String.valueOf makes a null element the text "null" and an Integer 5 the text "5",
			// so Integer 5 and String "5" count as equal here.
			String expectedStr = String.valueOf(expectedValue);
			String actualStr = String.valueOf(actualValue);
			if (expectedStr == null ^ actualStr == null
					|| !compare(expectedStr, actualStr)) {
				return new BooleanResult(!expectToBeEqual, "Arrays are different"
						+ " at place " + i + ", firstArray: " + expectedStr
						+ ", secondArray: " + actualStr);
			}
		}
		return new BooleanResult(expectToBeEqual, "Arrays are equal as firstArray");
	}

	/**
	 * With ignoreCase set, "ABC" and "abc" match; otherwise they differ.
	 */
	private boolean compare(String s1, String s2) {
		boolean b;
		if (ignoreCase) {
			b = s1.equalsIgnoreCase(s2);
		} else {
			b = s1.equals(s2);
		}
		return b;
	}

	public Object[] getFirstArray() {
		return firstArray;
	}

	public void setFirstArray(Serializable[] firstArray) {
		this.firstArray = firstArray;
	}

	public Object[] getSecondArray() {
		return secondArray;
	}

	public void setSecondArray(Serializable[] secondArray) {
		this.secondArray = secondArray;
	}

	public boolean isExpectToBeEqual() {
		return expectToBeEqual;
	}

	public void setExpectToBeEqual(boolean expectToBeEqual) {
		this.expectToBeEqual = expectToBeEqual;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

}
