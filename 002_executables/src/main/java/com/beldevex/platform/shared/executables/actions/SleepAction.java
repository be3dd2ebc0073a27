/*
 * Delay step: it pauses the running thread for timeForDelay in timeUnit, then reports
 * expectedResult with resultDescription. localPreExecution fills null parameters before execute
 * runs, and execute stores its result with setResult and returns it through getResult.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

import java.util.concurrent.TimeUnit;

/**
 * This action allows sleeping for a specified amount of time.<br/>
 */
@ActionDescriptor(name = "Delay", description = "This step creates a delay for the specified amount of time.", category = "Control")
public class SleepAction extends Action {

    @ParameterDescriptor(description = "The time unit to use, MILLISECONDS, SECONDS and so on", nullable = true, in = true, defaultValueAsString = "SECONDS", out = false)
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * TimeUnit.sleep does nothing for zero or negative values, so those end at once; the default 5
     * with SECONDS gives a five-second pause.
     */
    @ParameterDescriptor(description = "The amount of time to delay.", in = true, defaultValueAsString = "5", out = false)
    private long timeForDelay = 5l;

    /**
     * Chooses pass or fail once the delay ends, not the outcome of the sleep itself.
     */
    @ParameterDescriptor(description = "The result of this step after the time has elapsed, True for pass, False for fail.", in = true, defaultValueAsString = "True", out = false)
    private Boolean expectedResult;

    @ParameterDescriptor(description = "Description of the result that is reported for this action.", in = true, defaultValueAsString = "Delay step finished.", out = false)
    private String resultDescription;

    private static final long serialVersionUID = 9208764893396276123L;

    @Override
    public void localPreExecution() throws ParametersException {
        super.localPreExecution();
        // These defaults cover steps where no value was supplied; they run before execute, so
        // execute never sees null in any of these fields.
        if (timeUnit == null)
            timeUnit = TimeUnit.SECONDS;
        if (expectedResult == null)
            expectedResult = true;
        if (resultDescription == null)
            resultDescription = "Delay action ended successfully.";
    }

    public long getTimeForDelay() {
        return timeForDelay;
    }

    public void setTimeForDelay(long timeForDelay) {
        this.timeForDelay = timeForDelay;
    }

    @Override
    public Result execute() {
        try {
            timeUnit.sleep(timeForDelay);
            // When a masked value exists and is not null, it replaces the field, so the reported
            // description uses it; a null masked value leaves the field as it is.
            if (hasMaskedValue("resultDescription")) {
                String maskedValue = (String) getMaskedValue("resultDescription");
                if (maskedValue != null)
                    resultDescription = maskedValue;
            }
            setResult(new BooleanResult(expectedResult, resultDescription));
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and reports failure whatever expectedResult is.
            _log.error("Delay action was interrupted. Setting state to failed.", e);
            setResult(new BooleanResult(false, "Delay action failed.", e));
        }
        // Returns what setResult stored on either branch.
        return getResult();
    }

}
