/*
 * Parses a numeric string once and publishes it in four numeric forms as output parameters,
 * failing the step when the text is not a number.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.math.BigDecimal;

/**
 * The action take as input a String and try to convert it to a Number.
 */
@ActionDescriptor(
	name = "Convert String to Number",
	description = "This action convert the given String to a Number. In case the String cannot be casted, the action will fail.",
	category = "Parameters")

public class ConvertStringToNumberAction extends Action {

	private static final long serialVersionUID = -4759709703425709506L;

	@ParameterDescriptor(
		description = "The number to convert. If the String does not represent a number, the action will fail",
		out = false,
		in = true,
		nullable = false)
	private String numberAsString;
	
	@ParameterDescriptor(
		description = "The result as Integer.",
		nullable = true,
		in = false,
		out = true)
	private Integer resultAsInteger;

	@ParameterDescriptor(
		description = "The result as Double.",
		nullable = true,
		in = false,
		out = true)
	private Double resultAsDouble;

	@ParameterDescriptor(
		description = "The result as Float.",
		nullable = true,
		in = false,
		out = true)
	private Float resultAsFloat;
	
	@ParameterDescriptor(
		description = "The result as Long.",
		nullable = true,
		in = false,
		out = true)
	private Long resultAsLong;
	
	@Override
	public Result execute() {
		if (_log.isDebugEnabled()) {
			_log.debug("in 'Convert String to Number' the given String is:" + getNumberAsString());
		}

		Result result = null;
		try {
			// Double.parseDouble also accepts forms like "NaN", "Infinity" or a trailing "d".
			// BigDecimal below rejects these, so they fail the step.
			Double d = Double.parseDouble(getNumberAsString());

			// Narrowing truncates toward zero and clamps out-of-range values. "3.9" gives 3, and
			// "1e20" gives Integer.MAX_VALUE.
			setResultAsInteger(d.intValue());
			setResultAsDouble(d);
			setResultAsFloat(d.floatValue());
			// The long comes from an exact BigDecimal parse of the trimmed text. It truncates
			// "3.9" to 3, and for values beyond the long range it keeps only the low-order 64
			// bits.
			setResultAsLong(new BigDecimal(getNumberAsString().trim()).longValue());

			result = new BooleanResult(true, (String.format("The number [%s] was succesfully converted", getNumberAsString())));

			if (_log.isInfoEnabled()) {
				_log.info(String.format("Result of action: [%s]", result));
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			// If the BigDecimal parse fails, the integer, double and float outputs set just above
			// keep their values while the step reports failure.
			result = new BooleanResult(false, e.getMessage(), e);
			_log.error(String.format("Action failed. Result of action: [%s]", result));
		}

		return result;
	}

	public String getNumberAsString() {
		return numberAsString;
	}

	public void setNumberAsString(String numberAsString) {
		this.numberAsString = numberAsString;
	}

	public Integer getResultAsInteger() {
		return resultAsInteger;
	}

	public void setResultAsInteger(Integer resultAsInteger) {
		this.resultAsInteger = resultAsInteger;
	}

	public Double getResultAsDouble() {
		return resultAsDouble;
	}

	public void setResultAsDouble(Double resultAsDouble) {
		this.resultAsDouble = resultAsDouble;
	}

	public Float getResultAsFloat() {
		return resultAsFloat;
	}

	public void setResultAsFloat(Float resultAsFloat) {
		this.resultAsFloat = resultAsFloat;
	}

	public Long getResultAsLong() {
		return resultAsLong;
	}

	public void setResultAsLong(Long resultAsLong) {
		this.resultAsLong = resultAsLong;
	}

}
