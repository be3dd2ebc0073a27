/*
 * Declares a parameter whose value type is the primitive int[] array, stored under the key it is
 * given.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding an int array.
 */
public class PrimitiveIntArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public PrimitiveIntArrayParameter(String key) {
        super(key, int[].class);
    }
}
