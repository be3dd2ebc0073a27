package com.beldevex.platform.shared.util.exceptions;

import com.beldevex.platform.shared.util.results.ResultUtils;

import java.util.List;

/**
 * Base class for all custom result exception holding a list of detailed messages that can be shown 
 * on a UI and/or console application in the form of an error list.
 */
public class ValidationResultFriendlyException extends ResultFriendlyException {
	public ValidationResultFriendlyException(String resultFriendlyMessage) {
		super(resultFriendlyMessage);
	}

	public ValidationResultFriendlyException(String resultFriendlyMessage, Throwable cause) {
		super(resultFriendlyMessage, cause);
	}
	
	/**
	 * Joins the problem list into one message through ResultUtils, so callers that read only
	 * getMessage still see every problem.
	 */
	public ValidationResultFriendlyException(List<String> validationProblems) {
		super(ResultUtils.toResultFriendlyString(validationProblems));
	}
}
