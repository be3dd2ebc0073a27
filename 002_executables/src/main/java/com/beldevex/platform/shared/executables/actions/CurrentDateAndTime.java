/*
 * Captures the current moment once and exposes it as a formatted date string, a formatted time
 * string, the Date itself and its epoch milliseconds. Each pattern failure returns a failed
 * BooleanResult before later outputs are set.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides information on the current Data and Time of the machine it is executed on.
 */
@ActionDescriptor(
        name = "Get Current Date and Time",
        description = "This step provides information on the current Data and Time of the machine it is executed on.",
        category = "System"
)
public class CurrentDateAndTime extends Action
{
    /**
     * A SimpleDateFormat pattern. The default "yyyy-MM-dd" gives values such as 2000-01-31.
     */
    @ParameterDescriptor(description = "The date format to be used to set formattedDate.", defaultValueAsString = "yyyy-MM-dd", nullable = true, out = false, in = true)
    private String dateFormat = "yyyy-MM-dd";

    @ParameterDescriptor(description = "The current date formatted as String.", out = true, in = false)
    private String formattedDate;

    @ParameterDescriptor(description = "The time format to be used to set formattedTime.", defaultValueAsString = "HH:mm:ss", nullable = true, out = false, in = true)
    private String timeFormat = "HH:mm:ss";

    @ParameterDescriptor(description = "The current time formatted as String.", out = true, in = false)
    private String formattedTime;

    @ParameterDescriptor(description = "The current Date as a Date Object.", out = true, in = false)
    private Date currentDate;

    @ParameterDescriptor(description = "The number of milliseconds since January 1, 1970, 00:00:00 GMT represented by this date.", nullable = false, out = true, in = false)
    private Long timeInMillis;

    /*
     * (non-Javadoc)
     * @see com.beldevex.platform.shared.datamodel.Action#execute()
     */
    @Override
    public Result execute()
    {
        // Taken once, so the date string, time string and millisecond count all describe the same
        // instant.
        currentDate = new Date();

        try
        {
            // The SimpleDateFormat constructor checks the pattern, so a bad dateFormat fails here
            // and formattedTime and timeInMillis are not set.
            formattedDate = new SimpleDateFormat(dateFormat).format(currentDate);
        }
        catch (IllegalArgumentException e)
        {
            String msg = "The date format provided (" + dateFormat + ") is illegal.";
            _log.error(msg, e);
            return new BooleanResult(false, msg);
        }
        catch (NullPointerException e)
        {
            String msg = "The date format provided is null.";
            _log.error("The date format provided is null.", e);
            return new BooleanResult(false, "The date format provided is null.");
        }

        try
        {
            // Reached only after the date formatted; it formats the same Date with timeFormat.
            formattedTime = new SimpleDateFormat(timeFormat).format(currentDate);
        }
        catch (IllegalArgumentException e)
        {
            String msg = "The time format provided (" + timeFormat + ") is illegal.";
            _log.error(msg, e);
            return new BooleanResult(false, msg);
        }
        catch (NullPointerException e)
        {
            String msg = "The time format provided is null.";
            _log.error("The time format provided is null.", e);
            return new BooleanResult(false, "The time format provided is null.");
        }

        // Milliseconds since the epoch of the same Date used for both strings.
        timeInMillis = currentDate.getTime();

        // Parts are joined with <br/> separators, so the message shows as one line per output.
        return new BooleanResult(true, "Formatted Date: " + formattedDate + "<br/>Formatted Time: " + formattedTime + "<br/>Current Date: " + currentDate + "<br/>Time In Millis: " + timeInMillis);
    }

	// It's needed so the action could be serialized.
    private static final long serialVersionUID = 6258287655581057652L;
}
