package com.beldevex.platform.shared.parameter;

import java.io.Serializable;

/**
 * Binds an input field of a step to the parameter (or the expression over parameters) that gives
 * its value.
 */
public class InParameterPlaceHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String parameterKey;
    private final String targetField;

    public InParameterPlaceHolder(String parameterKey, String targetField) {
        this.parameterKey = parameterKey;
        this.targetField = targetField;
    }

    public String getTargetField() {
        return targetField;
    }

    /**
     * Builds a new expression from the stored key on every call; nothing is cached.
     */
    public ParameterizedExpression getExpression() {
        return new ParameterizedExpression(parameterKey);
    }
}
