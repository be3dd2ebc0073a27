package com.beldevex.platform.shared.parameter.parameters.runtime;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding the result of a step.
 */
public class ResultParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public ResultParameter(String key) {
        // castValue can't make a Result from text and throws for this type.
        super(key, Result.class);
    }
}
