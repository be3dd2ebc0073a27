/*
 * Declares a parameter whose value type is the Double wrapper, stored under the key it is given.
 */
package com.beldevex.platform.shared.parameter.parameters.runtime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a Double.
 */
public class DoubleParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public DoubleParameter(String key) {
        super(key, Double.class);
    }
}
