/*
 * Applies one ArithmeticOperation to two numbers and publishes the result in four numeric forms.
 * execute first checks both inputs against a fixed symmetric range, then computes the double
 * result and rejects NaN or infinite values; only a finite result fills the long, integer and
 * float outputs. The three private helpers build the BooleanResult text with the same shared
 * DecimalFormat, so every message shows the operands and result with at most three decimal places.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.text.DecimalFormat;

/**
 * Performs a calculation of two numbers, using predefined mathematical operations<br/>
 * <br/>
 * This action takes two numbers and calculates the specified operation, user's input numbers should be in the range of -4.503599627370496E15 to 4.503599627370496E15
 */
@ActionDescriptor(name = "Calculate Two Numbers", description = "This actions takes two numbers and calculates the specified operation, " + "user's input numbers should be in the range of -4.503599627370496E15 to 4.503599627370496E15.", category = "Math")
public class CalculatorAction extends Action	
{
	public static final String DECIMAL_PATTERN = "#.###";
	/**
	 * Shared by all instances. The pattern #.### prints up to three fraction digits and drops
	 * trailing zeros: 2.5 prints as 2.5, 10.0 as 10 and 1/3 as 0.333.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(DECIMAL_PATTERN);

	/** The two numbers and the operation between them */
	@ParameterDescriptor(description = "The first number, number should be in the range of -4.503599627370496E15 to 4.503599627370496E15.", nullable = false, out = false)
	private Number firstNumber;
	@ParameterDescriptor(description = "The second number, number should be in the range of -4.503599627370496E15 to 4.503599627370496E15.", nullable = false, out = false)
	private Number secondNumber;
	@ParameterDescriptor(description = "The arithmetic operation to perform.", nullable = false, out = false)
	private ArithmeticOperation operation;
	
	/**
	 * On a range failure none of the four outputs is written; on a NaN or infinite result only
	 * resultAsDouble is.
	 */
	@ParameterDescriptor(description = "The result as Integer.", nullable = true, in = false, out = true)
	private Integer resultAsInteger;
	@ParameterDescriptor(description = "The result as Double.", nullable = true, in = false, out = true)
	private Double resultAsDouble;
	@ParameterDescriptor(description = "The result as Float.", nullable = true, in = false, out = true)
	private Float resultAsFloat;
	@ParameterDescriptor(description = "The result as Long.", nullable = true, in = false, out = true)
	private Long resultAsLong;
	/**
	 * The bounds are inclusive: a value exactly equal to either limit passes the checks in
	 * execute.
	 */
	private Double MaxinputValue = 4.503599627370496E15;
	private Double MininputValue = -4.503599627370496E15;

	private static final long serialVersionUID = 8974658548787161318L;

	@Override
	public Result execute()
	{
		// Both operands are compared as doubles, so integral Number types such as Long are
		// converted before the test.
		if(firstNumber.doubleValue() > MaxinputValue || firstNumber.doubleValue() < MininputValue) {
			return createInvalidNumber();
		}
		if(secondNumber.doubleValue() > MaxinputValue || secondNumber.doubleValue() < MininputValue) {
			return createInvalidNumber();
		}
		//calculate result
		resultAsDouble = operation.operate(firstNumber.doubleValue(), secondNumber.doubleValue());
		// Division or modulus by zero yields Infinity or NaN: 5/0 is Infinity, while 5%0 and 0/0
		// are NaN. Both cases are reported as not computable.
		if(!Double.isNaN(resultAsDouble) && !Double.isInfinite(resultAsDouble)) {
			// Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2. Values beyond the
			// long range, such as a power result of 1e30, are clamped to Long.MAX_VALUE or
			// Long.MIN_VALUE.
			resultAsLong = Math.round(resultAsDouble);
			// intValue keeps only the low 32 bits of the long, so results outside the int range
			// wrap; for example, 3000000000 becomes -1294967296.
			resultAsInteger = resultAsLong.intValue();
			// floatValue keeps roughly seven significant digits, so large or long-fraction results
			// lose precision here.
			resultAsFloat = resultAsDouble.floatValue();
		} else {
			return createInvalidResult();
		}
		return createSuccessResult();
	}
	private BooleanResult createInvalidNumber() {
		// The pattern has no exponent, so an out-of-range operand such as 5E15 prints in full as
		// 5000000000000000.
		String first = DECIMAL_FORMAT.format(firstNumber.doubleValue());
		String second = DECIMAL_FORMAT.format(secondNumber.doubleValue());
		String description = String.format("[%s %s %s] is out of range. " + "Please make sure the input numbers between -4.503599627370496E15 to 4.503599627370496E15", first, operation.getOperator(), second);
		return new BooleanResult(false, description);
	}
	private BooleanResult createInvalidResult() {
		String first = DECIMAL_FORMAT.format(firstNumber.doubleValue());
		String second = DECIMAL_FORMAT.format(secondNumber.doubleValue());
		String description = String.format("[%s %s %s] is not a computable operation.", first, operation.getOperator(), second);
		return new BooleanResult(false, description);
	}

	private BooleanResult createSuccessResult() {
		String first = DECIMAL_FORMAT.format(firstNumber.doubleValue());
		String second = DECIMAL_FORMAT.format(secondNumber.doubleValue());
		// The message uses the three-decimal form, while resultAsDouble keeps full precision.
		String result = DECIMAL_FORMAT.format(resultAsDouble);
		String msg = "Calculation result: " + String.format("[%s %s %s = %s]", first, operation.getOperator(), second, result);
		return new BooleanResult(true, msg);
	}
	
	//region getters and setters

	public Number getFirstNumber()
	{
		return firstNumber;
	}

	public void setFirstNumber(Number firstNumber)
	{
		this.firstNumber = firstNumber;
	}
	public Number getSecondNumber()
	{
		return secondNumber;
	}

	public void setSecondNumber(Number secondNumber)
	{
		this.secondNumber = secondNumber;
	}

	public ArithmeticOperation getOperation()
	{
		return operation;
	}

	public void setOperation(ArithmeticOperation operation)
	{
		this.operation = operation;
	}

	public Integer getResultAsInteger()
	{
		return resultAsInteger;
	}

	public void setResultAsInteger(Integer result)
	{
		this.resultAsInteger = result;
	}

	public Double getResultAsDouble()
	{
		return resultAsDouble;
	}

	public void setResultAsDouble(Double result)
	{
		this.resultAsDouble = result;
	}

	public Float getResultAsFloat()
	{
		return resultAsFloat;
	}

	public void setResultAsFloat(Float result)
	{
		this.resultAsFloat = result;
	}

	public Long getResultAsLong()
	{
		return resultAsLong;
	}	

	public void setResultAsLong(Long result)
	{
		this.resultAsLong = result;
	}
	
	// endregion
}
