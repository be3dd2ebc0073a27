/*
 * Produces the current time, shifted by an optional offset, as both epoch milliseconds and a
 * formatted string, and reports both in a successful result. execute reads the inputs dateFormat,
 * amoutToAdd and timeUnit and writes the outputs dateAsLong and dateAsString; the platform reads
 * them back through the getters and setters.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@ActionDescriptor( name = "Get Current Date", 
				   description = "This step can be used to set current date to parameter. the result date will be the time when this step is executed.", 
				   category = "System" )
public class GetCurrentDate extends Action{
	
	@ParameterDescriptor( description = "Date as number of milliseconds from 00:00:00 GMT, January 1, 1970.",		
			   in = false)
	private long dateAsLong;
	@ParameterDescriptor( description = "Date as string. String format is specified by Date Format input.",
						  in = false)
	private String dateAsString;
	@ParameterDescriptor( description = "String format to use. Default is yyyy/MM/dd HH:mm:ss .",		
						  out = false,
						  defaultValueAsString = "yyyy/MM/dd HH:mm:ss",
						  order = 1)
	private String dateFormat = null;
	@ParameterDescriptor( name = "Amount To Add",
						  description = "Amount of time to add to the date (to subtract use a negative number).",
						  out = false,
						  defaultValueAsString = "0",
						  order = 2)
	private long amoutToAdd = 0;
	@ParameterDescriptor( description = "The time unit which the Amount To Add field refers to.",
			  			  defaultValueAsString = "MILLISECONDS",		
			  			  out = false,
			  			  order = 3)
	private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
	
	
	private static final long serialVersionUID = 2955835563341167819L;

	@Override
	public Result execute() {
		java.util.Date date= new java.util.Date();
		dateAsLong = date.getTime();
		// TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping, but
		// adding the result to the current time is plain long arithmetic.
		dateAsLong += timeUnit.toMillis(amoutToAdd);
		SimpleDateFormat formatter;
		
		// A null format falls back to the same pattern given as the parameter default; an invalid
		// pattern makes the SimpleDateFormat constructor throw IllegalArgumentException, which
		// escapes execute.
		if (dateFormat == null){
			formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
		else{
			formatter = new SimpleDateFormat(dateFormat);
		}
		// Formatting uses the JVM default time zone and locale, so dateAsString can differ between
		// machines while dateAsLong does not.
		dateAsString = formatter.format(new Date(dateAsLong));
		return new BooleanResult(true, "Date using format " + formatter.toPattern() + " is " + dateAsString + ", as number:" + dateAsLong);
	}

	public long getDateAsLong() {
		return dateAsLong;
	}
	
	public void setDateAsLong(long dateAsLong) {
		this.dateAsLong = dateAsLong;
	}
	
	public String getDateAsString() {
		return dateAsString;
	}
	
	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public long getAmoutToAdd() {
		return amoutToAdd;
	}

	public void setAmoutToAdd(long amoutToAdd) {
		this.amoutToAdd = amoutToAdd;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
}
