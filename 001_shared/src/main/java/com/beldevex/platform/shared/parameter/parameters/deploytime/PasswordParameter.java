package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a password, kept encrypted.
 */
public class PasswordParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public PasswordParameter(String key) {
        // Typed String like a plain text parameter; only the class tells them apart.
        super(key, String.class);
    }
}
