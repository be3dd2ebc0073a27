package com.beldevex.platform.shared.executables.actions.checks;

/**
 * Comparison operators of the preflight checks and the compare evaluators. The left operand is the
 * actual (first) value: GREATER means actual greater than expected.
 */
public enum ComparisonOp {
    EQUAL("equal to", "=") {
        @Override
        public boolean compare(double actual, double expected) {
            // This is exact double equality, so 0.1 + 0.2 is not EQUAL to 0.3.
            return actual == expected;
        }
    },
    NOT_EQUAL("not equal to", "!=") {
        @Override
        public boolean compare(double actual, double expected) {
            return actual != expected;
        }
    },
    GREATER("greater than", ">") {
        @Override
        public boolean compare(double actual, double expected) {
            return actual > expected;
        }
    },
    GREATER_OR_EQUAL("greater than or equal to", ">=") {
        @Override
        public boolean compare(double actual, double expected) {
            return actual >= expected;
        }
    },
    LESS("less than", "<") {
        @Override
        public boolean compare(double actual, double expected) {
            return actual < expected;
        }
    },
    LESS_OR_EQUAL("less than or equal to", "<=") {
        @Override
        public boolean compare(double actual, double expected) {
            return actual <= expected;
        }
    };

    private final String sign;
    private final String symbolSign;

    /**
     * sign fits a sentence ("is greater than 5") and symbolSign fits a formula ("x > 5").
     */
    ComparisonOp(String sign, String symbolSign) {
        this.sign = sign;
        this.symbolSign = symbolSign;
    }

    /**
     * Argument order matters: GREATER.compare(3, 2) is true and GREATER.compare(2, 3) is false.
     * With NaN on either side every operator gives false, except NOT_EQUAL, which gives true.
     */
    public abstract boolean compare(double actual, double expected);

    /** The operator in words, e.g. "greater than". */
    public String getSign() {
        return sign;
    }

    /** The operator as a symbol, e.g. ">". */
    public String getSymbolSign() {
        return symbolSign;
    }
}
