/*
 * Template for numeric preflight checks. execute validates the inputs, obtains the measured value,
 * compares it with the expected value using the configurable ComparisonOp, and stores and returns
 * the ok or not-ok result that the subclass builds. Subclasses supply the measured and expected
 * values, the validation rule and every message.
 */
package com.beldevex.platform.shared.executables.actions.checks;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

public abstract class CalculatedPreflightAction extends Action implements PreflightAction {

    @ParameterDescriptor(description = "Comparison operator to apply on actual value vs. expected. Options can be selected from the list.", in = true, out = false, defaultValueAsString = "GREATER")
    protected ComparisonOp operator = ComparisonOp.GREATER;

    private static final long serialVersionUID = -9138771853836247070L;

    @Override
    public Result execute() {
        try {
            if (!checkInputs()) {
                // The returned value is discarded; the call is kept for its side effect, because
                // each shown subclass records its measured output field inside getActualValue.
                getActualValue();
                return getValidationFailResult();
            }
            // The measured value is always the left operand and the expected value the right one.
            if (this.getOperator().compare(getActualValue(), getExpectedDiskSpace())) {
                setResult(getOkResult());
            } else {
                setResult(getNotOkResult());
            }

            if (_log.isDebugEnabled() && getResult() != null) {
                _log.debug(getResult().toString());
            }
            return getResult();
        } catch (UnsupportedOperationException t) {
            _log.error("Cannot complete operation: " + t.getMessage(), t);
            return new BooleanResult(false, t.getMessage());
        } catch (Throwable t) {
            _log.error("Cannot complete operation: " + t.getMessage(), t);
            return new BooleanResult(false, "Cannot complete operation. Check whether the OS type is supported");
        }
    }

    public ComparisonOp getOperator() {
        return operator;
    }

    public void setOperator(ComparisonOp operator) {
        this.operator = operator;
    }

    public abstract double getActualValue() throws Exception;

    protected abstract Result getOkResult();

    protected abstract Result getNotOkResult();

    /**
     * The name refers to disk space, but every subclass uses it to return its own expected value,
     * such as a CPU count or a memory amount.
     */
    public abstract double getExpectedDiskSpace();

    protected abstract boolean checkInputs();

    protected abstract Result getValidationFailResult();
}
