package com.beldevex.platform.shared.utils.ssh;

/**
 * Thrown when a remote command does not end within the connection's timeout.
 */
public class SSHTaskTimeoutException extends SSHException {

	private static final long serialVersionUID = -2771263519049216635L;

	/**
	 * It has a message only. Catching SSHException also catches this timeout.
	 */
	public SSHTaskTimeoutException(String message) {
		super(message);
	}
}
