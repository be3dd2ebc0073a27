package com.beldevex.platform.shared.util.results;

import com.beldevex.platform.shared.datamodel.Result;

/**
 * Encapsulate input processing and post-processing logic.
 */
public interface ActionLogic {

    /**
     * May throw anything, including Errors; callers such as QuietActionsExecutor turn every
     * throwable into a failure result.
     */
    Result executeLogic() throws Throwable;
}
