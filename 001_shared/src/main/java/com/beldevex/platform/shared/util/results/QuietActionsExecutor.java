/*
 * Runs an ActionLogic and turns every outcome into a Result. A normal return is passed through.
 * Any Throwable the logic throws is logged and converted, through ResultUtils, into a failure
 * Result that starts with the executor's general failure message. The ActionCleaner runs in a
 * finally block after each call, whether the logic returned or threw, and the single-argument
 * overload supplies one that does nothing.
 */
package com.beldevex.platform.shared.util.results;

import com.google.common.base.Preconditions;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.exceptions.ResultFriendlyException;
import com.beldevex.platform.shared.util.exceptions.ValidationResultFriendlyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes actions in a mode where exceptions are logged and reported back as failure results instead of
 * being thrown. Validation and result friendly exceptions are reported with their own messages; any other
 * exception is reported as an internal error.
 */
public class QuietActionsExecutor {

    private static final Logger _log = LoggerFactory.getLogger(QuietActionsExecutor.class);

    /**
     * Shown as the first line of every failure Result built here; when it is null, ResultUtils
     * leaves that line out.
     */
    private final String generalFailureMessage;

    public QuietActionsExecutor(String generalFailureMessage) {
        this.generalFailureMessage = generalFailureMessage;
    }

    public Result executeLogic(final ActionLogic actionLogic) {
        // A no-op cleaner, so both overloads share one code path.
        ActionCleaner lazyActionCleaner = new ActionCleaner() {
            @Override
            public void cleanAction() {
            }
        };

        return executeLogic(actionLogic, lazyActionCleaner);
    }

    public Result executeLogic(final ActionLogic actionLogic, final ActionCleaner actionCleaner) {
        try {
            // The null checks sit inside the try, so a null actionLogic comes back as an internal
            // error Result rather than an exception.
            Preconditions.checkNotNull(actionLogic, "actionLogic is null.");
            Preconditions.checkNotNull(actionCleaner, "actionCleaner is null.");

            return actionLogic.executeLogic();

        } catch (ValidationResultFriendlyException e) {
            _log.error("ValidationResultFriendlyException caught during action logic execution.", e);
            // A validation exception gets the "Validation Failed:" heading, with its message as
            // the single problem.
            return ResultUtils.createValidationErrorResult(generalFailureMessage, e.getMessage());

        } catch (ResultFriendlyException e) {
            _log.error("ResultFriendlyException caught during action logic execution.", e);
            // Null is passed as the heading, so the Result holds the general message, a blank line
            // and the exception message.
            return ResultUtils.createResult(false, generalFailureMessage, null, e.getMessage());

        } catch (Throwable e) {
            _log.error("Throwable caught during action logic execution.", e);
            // Any other Throwable, Errors included, is reported under "Internal Error:" with the
            // exception's class name and its HTML-escaped message.
            return ResultUtils.createInternalErrorResult(generalFailureMessage, ResultUtils.getResultFriendlyError(e));

        } finally {
            actionCleaner.cleanAction();
        }
    }

}
