package com.beldevex.platform.shared.api;

import com.beldevex.platform.shared.datamodel.results.BooleanResult;

/**
 * The result of a step run through {@link BeldevexAction#executeAction()}: success flag,
 * description and the exception that caused a failure, if any.
 */
public class ActionResult extends BooleanResult {
    /**
     * Only narrows the type of a step result; the flag, description and cause all live in
     * BooleanResult.
     */
    private static final long serialVersionUID = 1L;

    public ActionResult(boolean result, String description) {
        super(result, description);
    }

    public ActionResult(boolean result, String description, Throwable exception) {
        super(result, description, exception);
    }
}
