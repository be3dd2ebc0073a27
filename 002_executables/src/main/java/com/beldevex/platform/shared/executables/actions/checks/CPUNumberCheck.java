/*
 * Compares the processor count that the JVM reports against an expected count, using the operator
 * held by CalculatedPreflightAction. getActualValue stores the count in actualNumberOfCPUs, and
 * both result messages read that field. The base execute calls getActualValue before either
 * message builder, so the field is filled in when they run.
 */
package com.beldevex.platform.shared.executables.actions.checks;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(
        name = "Check number of CPUs",
        description = "This step checks the amount of CPUs on the host the step runs in.",
        category = "System"
)
public class CPUNumberCheck extends CalculatedPreflightAction {

    @ParameterDescriptor(description = "Number of CPUs to check for.", out = false, in = true, nullable = false)
    private int expectedNumberOfCPUs = 1;

    @ParameterDescriptor(description = "The actual number of CPUs measured in the host.", out = true, in = false)
    private int actualNumberOfCPUs = 1;
	
    private static final long serialVersionUID = -5334157122939797741L;

    @Override
    public double getActualValue() {
        // availableProcessors gives the processors available to the JVM, which can be fewer than
        // the host's physical count.
        actualNumberOfCPUs = Runtime.getRuntime().availableProcessors();
        return actualNumberOfCPUs;
    }

    /**
     * Despite the inherited name, this supplies the expected CPU count as the right-hand side of
     * the comparison.
     */
    @Override
    public double getExpectedDiskSpace() {
        return expectedNumberOfCPUs;
    }

    @Override
    protected Result getOkResult() {
        return new BooleanResult(true, "Actual number of processors is " + actualNumberOfCPUs + " which is " + this.getOperator().getSign() + " expected " + expectedNumberOfCPUs);
    }

    @Override
    protected Result getNotOkResult() {
        return new BooleanResult(false, "Actual number of processors is " + actualNumberOfCPUs + " which is not " + this.getOperator().getSign() + " expected " + expectedNumberOfCPUs);
    }

    @Override
    protected boolean checkInputs() {
         // Zero is accepted; only a negative expected count fails validation.
         return !(expectedNumberOfCPUs < 0);
    }

    @Override
    protected Result getValidationFailResult() {
        return new BooleanResult(false, "Expected CPU number cannot be negative.");
    }
}
