package com.beldevex.platform.shared.parameter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Binds an output field of a step to the parameter that receives its value.
 */
public class OutParameterPlaceHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One pattern is used for both parsing dates and the error text, so the message always names
     * the format that was tried.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String parameterKey;
    private final String sourceField;

    public OutParameterPlaceHolder(String parameterKey, String sourceField) {
        this.parameterKey = parameterKey;
        this.sourceField = sourceField;
    }

    /**
     * Converts a text to a parameter value of the given type (String, the number types, Boolean,
     * Date as milliseconds or "yyyy-MM-dd HH:mm:ss"). A null or empty text gives null for a
     * non-String type.
     *
     * @throws IllegalAccessException when the text can't be given that type
     */
    public static Object castValue(Class<?> type, String value) throws IllegalAccessException {
        // A null type, String or Object returns the text untouched, even when it is null or blank;
        // trimming starts only after this.
        if (type == null || type == String.class || type == Object.class) {
            return value;
        }
        // Blank means whitespace only, so "  " gives null for Integer rather than an exception.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String v = value.trim();
        try {
            if (type == Integer.class || type == int.class) {
                // The trimmed text must be a whole number, so "1.5" fails and is rethrown as
                // IllegalAccessException below.
                return Integer.valueOf(v);
            }
            if (type == Long.class || type == long.class) {
                return Long.valueOf(v);
            }
            if (type == Double.class || type == double.class) {
                return Double.valueOf(v);
            }
            if (type == Float.class || type == float.class) {
                return Float.valueOf(v);
            }
            if (type == Boolean.class || type == boolean.class) {
                // Only "true" or "false", in any case, are accepted; Boolean.valueOf alone would
                // turn "yes" into false.
                if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                    throw new IllegalAccessException("Cannot cast [" + value + "] to Boolean");
                }
                return Boolean.valueOf(v);
            }
            if (type == Date.class) {
                // A text of digits, optionally negative, is read as epoch milliseconds, so "0"
                // gives 1970-01-01T00:00:00Z.
                if (v.matches("-?\\d+")) {
                    return new Date(Long.parseLong(v));
                }
                // A new SimpleDateFormat is made on each call, as one instance must not be shared
                // across threads.
                return new SimpleDateFormat(DATE_FORMAT).parse(v);
            }
        } catch (NumberFormatException e) {
            throw new IllegalAccessException("Cannot cast [" + value + "] to " + type.getSimpleName());
        } catch (ParseException e) {
            throw new IllegalAccessException("Cannot cast [" + value + "] to a date of the format " + DATE_FORMAT);
        }
        // Any other type, such as an array or Result, ends here; no conversion is tried.
        throw new IllegalAccessException("Cannot cast a text to " + type.getName());
    }
}
