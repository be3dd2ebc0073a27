package com.beldevex.platform.shared.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text an input is given in: plain text with parameter references written as
 * <code>${path}</code>. A text without any <code>${</code> is one reference to the parameter of that
 * path.
 */
public class ParameterizedExpression implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Group 1 is the path between the braces; it can't contain '}' and may be empty, so "${}"
     * gives an empty path.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final List<Extract> extracts = new ArrayList<Extract>();

    public ParameterizedExpression(String expression) {
        // A null expression leaves no extracts at all.
        if (expression == null) {
            return;
        }
        // A text with no "${" is one parameter extract, so "a.b" is the path "a.b"; "" gives one
        // empty path, and "x${y" (unclosed) is plain text.
        if (!expression.contains("${")) {
            extracts.add(new Extract(true, expression));
            return;
        }
        Matcher m = REFERENCE.matcher(expression);
        int last = 0;
        while (m.find()) {
            // For example, "id=${a}/${b}" gives plain "id=", parameter "a", plain "/" and
            // parameter "b"; adjacent references add no empty plain part.
            if (m.start() > last) {
                extracts.add(new Extract(false, expression.substring(last, m.start())));
            }
            extracts.add(new Extract(true, m.group(1)));
            last = m.end();
        }
        if (last < expression.length()) {
            extracts.add(new Extract(false, expression.substring(last)));
        }
    }

    /** The parts of the expression in order: plain texts and parameter references. */
    public List<Extract> getExtracts() {
        return extracts;
    }

    /** One part of an expression: a plain text, or the path of a referenced parameter. */
    public static class Extract implements Serializable {
        private static final long serialVersionUID = 1L;

        private final boolean parameter;
        private final String value;

        public Extract(boolean parameter, String value) {
            this.parameter = parameter;
            this.value = value;
        }

        public boolean isParameter() {
            return parameter;
        }

        public String getValue() {
            return value;
        }
    }
}
