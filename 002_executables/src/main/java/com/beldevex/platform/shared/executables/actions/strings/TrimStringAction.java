/*
 * Trims leading and trailing whitespace from the input into the trimmedStr output and always
 * reports success. When the input has a masked value, the message shows the trimmed masked form
 * instead of the real text. The reported length always comes from the real trimmed string.
 */
package com.beldevex.platform.shared.executables.actions.strings;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Strings - Trim string",
        description = "Remove prefix and suffix whitespace characters, such as spaces, new lines, tabs, etc.",
        category = "Text")
public class TrimStringAction extends LocalAction {

    @ParameterDescriptor(
            name = "String",
            description = "Input string to trim",
            out = false,
            in = true,
            nullable = false,
            hidden = false
    )
    private String str;

    @ParameterDescriptor(
            name = "Trimmed String",
            description = "The new string",
            out = true,
            in = false)
    private String trimmedStr;

    @Override
    public Result execute() {
        // Null and empty input both give an empty output with no trimming; a string of only
        // whitespace does not take this branch and yields "" with length 0 below.
        if (str == null || str.isEmpty()) {
            trimmedStr = "";
            return new BooleanResult(true, "The string is empty");
        }

        String maskedStr = str;
        // The masked value is looked up by the field name "str". If it is absent or null, the
        // message falls back to the real string.
        if (hasMaskedValue("str")) {
            String maskedValue = (String)getMaskedValue("str");
            if (maskedValue != null) {
                maskedStr = maskedValue.trim();
            }
        }

        // String.trim removes characters at or below the space character; for example "  ab\n"
        // becomes "ab", length 2.
        trimmedStr = str.trim();

        return new BooleanResult(true, "The new string is " + maskedStr.trim() + " (length: " + trimmedStr.length() + ")");
    }
}
