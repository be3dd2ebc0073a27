/*
 * Declares a parameter whose value type is the primitive double[] array, stored under the key it
 * is given.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a double array.
 */
public class PrimitiveDoubleArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public PrimitiveDoubleArrayParameter(String key) {
        super(key, double[].class);
    }
}
