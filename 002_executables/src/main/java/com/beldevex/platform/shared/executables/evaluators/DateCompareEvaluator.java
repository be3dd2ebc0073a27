/*
 * Parses two date strings with one user-supplied SimpleDateFormat pattern and compares their
 * millisecond timestamps with a ComparisonOp, storing a BooleanResult. evaluate builds the
 * description, then the formatter, then parses the first value and then the second. At each
 * failure it stores a false result with a reason and returns early, so each later step runs only
 * after the earlier ones succeed. Both strings are read with the same pattern, so they must share
 * one format.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Evaluator;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.checks.ComparisonOp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@ActionDescriptor(
		name = "Compare Two Dates",
		description = "This class compares between two specified dates given in the same format, " +
				"with the ability to define the format. i.e: format -  yyyy/MM/dd HH:mm:ss , date - 2007/06/28 20:30:55",
		category = "Comparison")
public class DateCompareEvaluator extends Evaluator {
	
	private static final long serialVersionUID = -1768316723065544617L;
	
	@ParameterDescriptor(description = "First date value to compare.", out = false, in = true, nullable = false)
	private String firstValue;	
	
	@ParameterDescriptor(description = "Second date value to compare.", out = false, in = true, nullable = false)
	private String secondValue;	
	
	/**
	 * Applied as first OP second; defaults to EQUAL.
	 */
	@ParameterDescriptor(description = "Expected comparison operator.", out = false, in = true, defaultValueAsString = "EQUAL")
    private ComparisonOp operator = ComparisonOp.EQUAL;
	
	/**
	 * Pattern used for both values; with the default, "2007/06/28 20:30:55" is a valid input.
	 */
	@ParameterDescriptor(description = "The date format. (i.e yyyy/MM/dd HH:mm:ss)", out = false, in = true, defaultValueAsString = "yyyy/MM/dd HH:mm:ss")
	private String format = "yyyy/MM/dd HH:mm:ss";
	
	
	public void evaluate() {
		// The first value is labelled "expected" and the second "actual" in the message.
		String resDesc = "expected=" + firstValue + ", actual=" + secondValue +", comparison operator: " + operator.getSymbolSign();
        _log.debug("DateCompareEvaluator evaluator is running: " + resDesc);
        
        SimpleDateFormat dateFormat = null;
        // The SimpleDateFormat constructor throws IllegalArgumentException on an invalid pattern.
        // The broad catch turns that into a false result carrying the exception message instead of
        // letting it propagate.
        try
        {
        	dateFormat = new SimpleDateFormat (format);
        }
        catch (Exception e)
        {
			_log.error("User provided wrong format of date/time",e);
			setResult(new BooleanResult( false, "[" + format + "] is an illagal format,"+ "<br/>" + e.getMessage()));
			return;
        }
        
        Date firstDate;
		try 
		{
			// SimpleDateFormat is lenient by default and parses from the start of the string, so
			// out-of-range fields roll over (month 13 becomes January of the next year) and
			// trailing text may be ignored.
			firstDate = dateFormat.parse(firstValue);
		} 
		catch (ParseException e) 
		{
			_log.error("Exception caught",e);
			setResult(new BooleanResult( false, "First value " + firstValue + " could not be parsed to date"));
			return;
		}
        Date secondDate;
		try 
		{
			secondDate = dateFormat.parse(secondValue);
		} 
		catch (ParseException e) 
		{
			_log.error("Exception caught",e);
			setResult(new BooleanResult( false, "Second value " + secondValue + " could not be parsed to date"));
			return;
		}
        
        boolean b;
        if (firstValue == null) {
            b = (secondValue == null);
        } else {
            
        	// getTime gives milliseconds since the epoch, passed as doubles to operator.compare.
        	// EQUAL therefore means the same millisecond: "2007/06/28 20:30:55" and "2007/06/28
        	// 20:30:56" differ by 1000 and do not match.
        	double one = firstDate.getTime();
        	double two = secondDate.getTime();
        	b = operator.compare(one, two);
        }

        // The message ends with " Result: true" or " Result: false".
        setResult(new BooleanResult(b, resDesc + " Result: " + b));
	}

	public String getFirstValue() {
		return firstValue;
	}

	public void setFirstValue(String firstValue) {
		this.firstValue = firstValue;
	}

	public String getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(String secondValue) {
		this.secondValue = secondValue;
	}

	public ComparisonOp getOperator() {
		return operator;
	}

	public void setOperator(ComparisonOp operator) {
		this.operator = operator;
	}

}
