/*
 * Lists the three matching modes. Each constant supplies its own checkSubstring through
 * String.startsWith, endsWith or contains, plus a display phrase used in result messages. An empty
 * substring matches in all three modes.
 */
package com.beldevex.platform.shared.executables.actions.strings;

public enum SubstringSearchPattern {
    Starts_With("starts with") {
        @Override
        public boolean checkSubstring(String source, String subString) {
            return source.startsWith(subString);
        }
    },
    Ends_With("ends with") {
        @Override
        public boolean checkSubstring(String source, String subString) {
            return source.endsWith(subString);
        }
    },
    Contains("contains") {
        @Override
        public boolean checkSubstring(String source, String subString) {
            return source.contains(subString);
        }
    };

    /**
     * Lowercase phrase returned by getDisplayString and placed between source and substring in
     * result text.
     */
    private final String searchPattern;

    private SubstringSearchPattern(String searchPattern) {
        this.searchPattern = searchPattern;
    }

    public String getDisplayString() {
        return searchPattern;
    }

    public abstract boolean checkSubstring(String source, String subString);
}
