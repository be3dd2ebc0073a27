/*
 * Declares a parameter whose value type is java.util.Date, stored under the key passed to its
 * constructor.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import java.util.Date;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a date.
 */
public class DateParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public DateParameter(String key) {
        super(key, Date.class);
    }
}
