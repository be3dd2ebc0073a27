package com.beldevex.platform.shared.userinput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A question to the user at the center: a message, a title and the options offered.
 */
public class InputRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String message;
    private String title;
    private InputRequestType type;
    /**
     * Starts as an empty list, so getOptionalInputValues doesn't return null unless a caller
     * changes that.
     */
    private List<OptionalValue> optionalInputValues = new ArrayList<OptionalValue>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public InputRequestType getType() {
        return type;
    }

    public void setType(InputRequestType type) {
        this.type = type;
    }

    public List<OptionalValue> getOptionalInputValues() {
        // Returns the live list; options added to it become part of the request.
        return optionalInputValues;
    }

    public void setOptionalInputValues(List<OptionalValue> optionalInputValues) {
        // Copies the list, so later changes to the caller's list don't show here; a null list
        // throws NullPointerException.
        this.optionalInputValues = new ArrayList<OptionalValue>(optionalInputValues);
    }

    /**
     * One option offered to the user: the label shown and the value answered when it is chosen.
     */
    public static class OptionalValue implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String label;
        /**
         * This value is what comes back as the answer when the option is chosen; serializing the
         * request also serializes it.
         */
        private final Object value;

        public OptionalValue(String label, Object value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public Object getValue() {
            return value;
        }
    }
}
