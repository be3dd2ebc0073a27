/*
 * Compares two numbers as doubles with a ComparisonOp after checking that each lies in a fixed
 * range, and stores a BooleanResult. evaluate formats both values for messages, then checks the
 * first and then the second against the range, storing a false result for the first one out of
 * range. Otherwise it applies operator.compare(first, second). Both values are dereferenced at the
 * start of evaluate, so they must be non-null when it runs. The setters accept Double, while the
 * fields hold any Number.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.checks.ComparisonOp;

import java.text.DecimalFormat;

@ActionDescriptor(
		name = "Compare Two Numbers",
		description = "This step compares between two specified numbers, user's input numbers should be in the range of -4.503599627370496E15 to 4.503599627370496E15.",
		category = "Comparison")
public class NumberCompareEvaluator extends Evaluator {


		private static final long serialVersionUID = 749207123628972138L;

		@ParameterDescriptor(description = "First number value to compare, number should be in the range of -4.503599627370496E15 to 4.503599627370496E15.", out = false, in = true, nullable = false)
		private Number firstValue;	

		@ParameterDescriptor(description = "Second number value to compare, number should be in the range of -4.503599627370496E15 to 4.503599627370496E15.", out = false, in = true, nullable = false)
		private Number secondValue;	

		@ParameterDescriptor(description = "Expected comparison operator.", out = false, in = true, defaultValueAsString = "EQUAL")
		private ComparisonOp operator = ComparisonOp.EQUAL;

		/**
		 * Used only in out-of-range messages; keeps at most three fraction digits, so 2.71828
		 * prints as "2.718".
		 */
		public static final String DECIMAL_PATTERN = "#.###";
		public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(DECIMAL_PATTERN);

		/**
		 * Inclusive bounds: a value exactly equal to either bound passes the range check.
		 */
		private Double  MaxinputValue = 	4503599627370496.0; 
		private Double  MininputValue =  -4503599627370496.0;

		public void evaluate() {
			String first = DECIMAL_FORMAT.format(firstValue.doubleValue());
			String second = DECIMAL_FORMAT.format(secondValue.doubleValue());
			// The first value is checked before the second, so when both are out of range only the
			// first is reported.
			if(firstValue.doubleValue() > MaxinputValue || firstValue.doubleValue() < MininputValue){
				setResult(new BooleanResult( false, String.format("The first number [%s] is out of range." + " Please make sure the input number is between -4.503599627370496E15 to 4.503599627370496E15", first )));
				return;
			}
			else if(secondValue.doubleValue() > MaxinputValue || secondValue.doubleValue() < MininputValue){
				setResult(new BooleanResult( false, String.format("The second number [%s] is out of range." + " Please make sure the input number is between -4.503599627370496E15 to 4.503599627370496E15", second )));
				return;
			}
			else{	
				String resDesc = "first number = " + firstValue + ", second number = "+  secondValue + " .";
				_log.debug("NumberCompareEvaluator evaluator" + operator.getSign() + " is running: " + resDesc);

				boolean b;
				if (firstValue == null) {
					b = (secondValue == null);
				} else {
					// Compared as doubles, so Integer 2 and Double 2.0 satisfy EQUAL, whereas
					// Integer.equals would not.
					b = (secondValue == null) ? false : operator.compare(firstValue.doubleValue(), secondValue.doubleValue());
				}

				// On failure "not " is inserted before the operator sign; on success a single
				// space takes its place.
				setResult(new BooleanResult(b, resDesc + " Result: " + firstValue + " is " + (b ? " " : "not ") + operator.getSign() + " " + secondValue));
			}
		}

		/**
		 * Each getter widens the stored Number to Double and returns null for a null field.
		 */
		public Double getFirstValue() {
			return (firstValue == null) ? null : firstValue.doubleValue();
		}

		public void setFirstValue(Double firstValue) {
			this.firstValue = firstValue;
		}

		public Double getSecondValue() {
			return (secondValue == null) ? null : secondValue.doubleValue();
		}

		public void setSecondValue(Double secondValue) {
			this.secondValue = secondValue;
		}

		public ComparisonOp getOperator() {
			return operator;
		}

		public void setOperator(ComparisonOp operator) {
			this.operator = operator;
		}
	}
