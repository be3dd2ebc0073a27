package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding an array of Integers.
 */
public class IntegerArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public IntegerArrayParameter(String key) {
        // The boxed Integer[] array; PrimitiveIntArrayParameter holds int[].
        super(key, Integer[].class);
    }
}
