/*
 * Declares a parameter whose value type is the primitive boolean[] array, stored under the key it
 * is given.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a boolean array.
 */
public class PrimitiveBoolArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public PrimitiveBoolArrayParameter(String key) {
        super(key, boolean[].class);
    }
}
