/*
 * Builds BooleanResult objects that store the success flag as given. Their text is a series of
 * lines, each ended by "<br/>": an optional general message, a blank line, an optional constant
 * heading and an optional specific message. The public factories only choose the heading and
 * format the specific part, and they all build the Result through createResult.
 */
package com.beldevex.platform.shared.util.results;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.exceptions.ResultFriendlyException;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Factory for creating commonly used Results.
 */
public class ResultUtils {

    public static Result createSuccessResult(String successMessage) {
        // A success text has no general line, so it is "<br/>" followed by the message and
        // "<br/>".
        return createResult(true, null, successMessage, null);
    }

    public static Result createInternalErrorResult(String specificError) {
        return createInternalErrorResult(null, specificError);
    }

    public static Result createInternalErrorResult(String generalError, String specificError) {
        // For example, ("Save failed", "disk full") gives "Save failed<br/><br/>Internal
        // Error:<br/>disk full<br/>".
        return createResult(false, generalError, "Internal Error:", specificError);
    }

    public static Result createAuthenticationErrorResult(String generalError, String username) {
        // The username is HTML-escaped before it is embedded in the text.
        return createResult(false, generalError, "Authentication Failed:",
                "Failed to authenticate user [" + StringEscapeUtils.escapeHtml(username) + "].");
    }

    public static Result createValidationErrorResult(String generalError, List<String> problems) {
        String specificMessage = toResultFriendlyString(problems);
        return createResult(false, generalError, "Validation Failed:", specificMessage);
    }

    /**
     * Puts "<br/>" after each problem. Null problems are skipped, and an empty list gives "".
     */
    public static String toResultFriendlyString(List<String> problems) {
        StringBuilder builder = new StringBuilder();
        for (String problem : problems) {
            appendLine(problem, builder);
        }

        return builder.toString();
    }

    public static Result createValidationErrorResult(String generalError, String problem) {
        // A null problem gives an empty specific message, which still adds one "<br/>" after the
        // heading.
        return createValidationErrorResult(generalError, Collections.singletonList(problem));
    }

    public static Result createResult(boolean isSuccess, @Nullable String generalMessage,
                                      @Nullable String constantMessage, @Nullable String specificMessage) {

        StringBuilder builder = new StringBuilder();
        appendLine(generalMessage, builder);
        // Always appended, since "" is not null, so the blank "<br/>" is present even when
        // generalMessage is null.
        appendLine("", builder);
        appendLine(constantMessage, builder);
        appendLine(specificMessage, builder);

        return new BooleanResult(isSuccess, builder.toString());
    }

    private static void appendLine(@Nullable String message, StringBuilder builder) {
        if (message != null) {
            builder.append(message).append("<br/>");
        }
    }

    public static String getResultFriendlyError(Throwable e) {
        // Messages of a ResultFriendlyException are returned unescaped. Any other exception's
        // message is HTML-escaped and wrapped with the exception's class name; a null message is
        // formatted as "null".
        if (e instanceof ResultFriendlyException) {
            return e.getMessage();
        } else {
            String errorMessage = StringEscapeUtils.escapeHtml(e.getLocalizedMessage());
            String simpleName = e.getClass().getSimpleName();

            // For example, an IOException with the message "x<y" becomes "[IOException] thrown
            // with the message [x&lt;y]."
            return String.format("[%s] thrown with the message [%s].", simpleName, errorMessage);
        }
    }

}
