package com.beldevex.platform.shared.datamodel.results;

import com.beldevex.platform.shared.datamodel.Result;

/**
 * The common {@link Result}: a success flag, a description and an optional exception.
 */
public class BooleanResult implements Result {
    private static final long serialVersionUID = 1L;

    private boolean result;
    private String description;
    private Throwable exception;

    /**
     * A result that only says the step ran; its outcome is reported elsewhere (a configuration response).
     */
    public BooleanResult() {
        this(true);
    }

    /**
     * Description and exception stay null, so toString prints only "Result [true]" or "Result
     * [false]".
     */
    public BooleanResult(boolean result) {
        this.result = result;
    }

    public BooleanResult(boolean result, String description) {
        this.result = result;
        this.description = description;
    }

    public BooleanResult(boolean result, String description, Throwable exception) {
        this.result = result;
        this.description = description;
        this.exception = exception;
    }

    @Override
    public boolean isResult() {
        return result;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Null parts are left out: (false, "no space", e) gives "Result [false]: no space (" + e +
        // ")".
        return "Result [" + result + "]" + (description == null ? "" : ": " + description)
                + (exception == null ? "" : " (" + exception + ")");
    }
}
