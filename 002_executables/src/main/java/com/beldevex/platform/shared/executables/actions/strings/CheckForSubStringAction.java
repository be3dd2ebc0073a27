/*
 * Checks whether a source string starts with, ends with or contains a substring, optionally
 * ignoring case, and returns a boolean result with a readable message. execute lowercases both
 * inputs when ignoreCase is set, records the first match position in startingIndex, and then hands
 * the match test to the chosen SubstringSearchPattern constant.
 */
package com.beldevex.platform.shared.executables.actions.strings;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Strings - Check For Substring In Source",
        description = "This action checks if a substring appears in the source",
        category = "Text")
public class CheckForSubStringAction extends LocalAction {

    @ParameterDescriptor(
            name = "Source",
            description = "Input string to the source",
            out = false,
            in = true,
            nullable = false,
            order = 1)
    private String source;

    @ParameterDescriptor(
            name = "Substring",
            description = "Input string to the substring",
            out = false,
            in = true,
            nullable = false,
            order = 2)
    private String subString;

    @ParameterDescriptor(
            name = "Search Pattern",
            description = "The wanted search pattern for running the action (starts with, contains and ends with)",
            out = false,
            in = true,
            nullable = true,
            order = 3,
            defaultValueAsString = "Contains")
    private SubstringSearchPattern subStringSearchingPattern = SubstringSearchPattern.Contains;

    @ParameterDescriptor(
            name = "Ignore case",
            description = "When true the action will only check the character's sequence and will ignore cases",
            out = false,
            in = true,
            nullable = true,
            order = 4,
            defaultValueAsString = "False")
    private Boolean ignoreCase = false;

    @ParameterDescriptor(
            name = "Starting Index",
            description = "The index within the source of the first occurrence of the specified substring",
            out = true,
            in = false)
    private int startingIndex;

    @Override
    public Result execute() {
        // Both strings are lowercased together so the index and the match test compare like with
        // like; the message further down still shows the original text. A null source or substring
        // throws NullPointerException here.
        String calcSource = ignoreCase ? source.toLowerCase() : source;
        String calcSubstring = ignoreCase ? subString.toLowerCase() : subString;
        // startingIndex is always the first occurrence found by indexOf, whatever the pattern, and
        // is -1 when absent; for example "abcabc" with "bc" gives 1 even under Ends_With.
        startingIndex = calcSource.indexOf(calcSubstring);
        boolean contained = subStringSearchingPattern.checkSubstring(calcSource, calcSubstring);
        // Example: source "Hello", substring "lo", Ends_With gives "Hello ends with lo"; a miss
        // gives "Hello not ends with lo".
        return new BooleanResult(contained, source + (contained ? " " : " not ") + subStringSearchingPattern.getDisplayString() + " " + subString);
    }

}
