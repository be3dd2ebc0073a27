package com.beldevex.platform.shared.executables.actions;

/**
 * Defines mathematical operations that the CalculatorAction action may perform<br/>
 * <br/>
 * This Enum holds the various arithmetic operations that the CalculatorAction
 * action may perform.<br/>
 * For each operation a math symbol is defined
 */
public enum ArithmeticOperation
{
	/**
	 * Operations work on doubles with Java semantics: dividing by zero gives Infinity or NaN
	 * rather than throwing.
	 */
	Add("+")
	{
		public double operate(double arg1, double arg2)
		{
			return arg1 + arg2;
		}
	},
	Substract("-")
	{
		public double operate(double arg1, double arg2)
		{
			return arg1 - arg2;
		}
	},
	/**
	 * The displayed symbol is "x", not "*", as shown in result messages.
	 */
	Multiply("x")
	{
		public double operate(double arg1, double arg2)
		{
			return arg1 * arg2;
		}
	},
	Divide("/")
	{
		public double operate(double arg1, double arg2)
		{
			return arg1 / arg2;
		}
	},
	Power("^")
	{
		public double operate(double arg1, double arg2)
		{
			return Math.pow(arg1, arg2);
		}
	},
	/**
	 * Java % keeps the sign of the dividend: -7 % 3 is -1.
	 */
	Modulus("%")
	{
		public double operate(double arg1, double arg2)
		{
			return arg1 % arg2;
		}
	};

	private final String operator;

	private ArithmeticOperation(String operator)
	{
		this.operator = operator;
	}

	public String getOperator()
	{
		return operator;
	}

	public abstract double operate(double arg1, double arg2);
}
