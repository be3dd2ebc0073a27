/*
 * Declares a parameter whose value type is the Boolean wrapper, stored under the key it is given.
 */
package com.beldevex.platform.shared.parameter.parameters.runtime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a Boolean.
 */
public class BooleanParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public BooleanParameter(String key) {
        super(key, Boolean.class);
    }
}
