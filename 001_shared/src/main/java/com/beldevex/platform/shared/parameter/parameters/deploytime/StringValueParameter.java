/*
 * Declares a parameter whose value type is String, stored under the key passed to its constructor.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a String.
 */
public class StringValueParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public StringValueParameter(String key) {
        super(key, String.class);
    }
}
