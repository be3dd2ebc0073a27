package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding an array of Booleans.
 */
public class BooleanArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public BooleanArrayParameter(String key) {
        // The value type is the boxed Boolean[] array, not boolean[].
        super(key, Boolean[].class);
    }
}
