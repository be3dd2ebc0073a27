package com.beldevex.platform.shared.utils.ssh;

/**
 * Thrown by the SSH utilities when a connection, transfer or remote command fails.
 */
public class SSHException extends Exception {

	/**
	 * This is checked, so callers must handle or declare it. SSHTaskTimeoutException is its
	 * timeout subtype.
	 */
	private static final long serialVersionUID = 3914822573157400342L;

	public SSHException(String message) {
		super(message);
	}

	public SSHException(String message, Throwable cause) {
		super(message, cause);
	}
}
