package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding an array of Strings.
 */
public class StringArrayParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public StringArrayParameter(String key) {
        // The value type is String[]; castValue converts single values only.
        super(key, String[].class);
    }
}
