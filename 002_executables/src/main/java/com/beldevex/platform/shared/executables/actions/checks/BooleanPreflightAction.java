/*
 * Abstract base for preflight checks whose outcome is a boolean. It holds the output flag
 * booleanResult, which starts false, and the input expectedboolRes, which defaults to true, both
 * exposed through getters and setters. It does not define execute, so each subclass decides how
 * the two flags are set and compared.
 */
package com.beldevex.platform.shared.executables.actions.checks;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;

public abstract class BooleanPreflightAction extends Action implements PreflightAction {


    /**
     * Output-only parameter (in is false) that starts false until a subclass assigns it.
     */
    @ParameterDescriptor(description = "", out = true, in = false, hidden = false)
    protected boolean booleanResult = false;

    @ParameterDescriptor(description = "Expected result of check.", out = false, in = true, defaultValueAsString = "true")
    protected boolean expectedboolRes = true;
    
    private static final long serialVersionUID = -5571211509521926123L;

    
    public boolean isBooleanResult() {
		return booleanResult;
	}

	public void setBooleanResult(boolean booleanResult) {
		this.booleanResult = booleanResult;
	}

    public boolean isExpectedboolRes() {
		return expectedboolRes;
	}

	public void setExpectedboolRes(boolean expectedboolRes) {
		this.expectedboolRes = expectedboolRes;
	}
}
