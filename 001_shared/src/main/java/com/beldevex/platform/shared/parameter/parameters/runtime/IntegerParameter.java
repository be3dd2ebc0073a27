/*
 * Declares a parameter whose value type is the Integer wrapper, stored under the key it is given.
 */
package com.beldevex.platform.shared.parameter.parameters.runtime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding an Integer.
 */
public class IntegerParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public IntegerParameter(String key) {
        super(key, Integer.class);
    }
}
