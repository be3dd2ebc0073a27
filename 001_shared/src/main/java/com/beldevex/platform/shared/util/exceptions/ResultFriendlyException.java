package com.beldevex.platform.shared.util.exceptions;

/**
 * Base class for all custom result & validation exception. Intended to hold messages
 * that can be shown on a UI to an average user.
 */
public class ResultFriendlyException extends RuntimeException {
	/**
	 * The message passed here is meant to be shown to an end user as it stands, so keep it free of
	 * stack or internal detail.
	 */
	public ResultFriendlyException(String resultFriendlyMessage) {
		super(resultFriendlyMessage);
	}

	public ResultFriendlyException(String resultFriendlyMessage, Throwable cause) {
		super(resultFriendlyMessage, cause);
	}
	
	/**
	 * Returns the unchanged message from the parent; overriding it gives subclasses a single place
	 * to reshape the user-facing text.
	 */
	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
