package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding an array of Doubles.
 */
public class DoubleArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public DoubleArrayParameter(String key) {
        // The boxed Double[] array; PrimitiveDoubleArrayParameter holds double[].
        super(key, Double[].class);
    }
}
