package com.beldevex.platform.shared.parameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named value of a flow. A parameter may hold child parameters (a folder, a collection), keyed
 * by their keys in the order they were added.
 */
public class Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Class<?> parameterType;
    protected Object value;
    /**
     * A LinkedHashMap keeps the children in the order they were added.
     */
    private Map<String, Parameter> childParameters = new LinkedHashMap<String, Parameter>();

    protected Parameter(String key, Class<?> parameterType) {
        this.key = key;
        this.parameterType = parameterType;
    }

    public String getKey() {
        return key;
    }

    /** The type of the value this parameter holds. */
    public Class<?> getParameterType() {
        return parameterType;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Parameter> getChildParameters() {
        return childParameters;
    }

    /**
     * A child whose key is already present replaces the old one, which keeps its place;
     * getChildParameters returns this same live map.
     */
    public void addChildParameter(Parameter child) {
        childParameters.put(child.getKey(), child);
    }
}
