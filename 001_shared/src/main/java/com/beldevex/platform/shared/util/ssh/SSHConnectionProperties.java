package com.beldevex.platform.shared.util.ssh;

/**
 * Where and how to log in over SSH: by password, or by a private key file with an optional
 * passphrase. The timeout (seconds, 0 for none) applies to a remote command.
 */
public class SSHConnectionProperties {

	private final String user;
	private final String host;
	private final int port;
	private final String password;
	private final String keystoreFile;
	private final String keystorePassword;
	private final boolean passwordAuth;
	/**
	 * Seconds; 0 or less means no limit on a remote command. Example: 120 lets a command run two
	 * minutes.
	 */
	private int timeOut = 0;

	/**
	 * Password login, even when the password is empty.
	 */
	public SSHConnectionProperties(String user, String host, int port, String password) {
		this.user = user;
		this.host = host;
		this.port = port;
		this.password = password;
		this.keystoreFile = null;
		this.keystorePassword = null;
		// The login kind is fixed by the constructor used, not by whether the password is null.
		this.passwordAuth = true;
	}

	/**
	 * Key login with the given private key file; the passphrase may be null.
	 */
	public SSHConnectionProperties(String user, String host, int port, String keystoreFile, String keystorePassword) {
		this.user = user;
		this.host = host;
		this.port = port;
		this.password = null;
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
		// Key login; password stays null.
		this.passwordAuth = false;
	}

	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public boolean isPasswordAuth() {
		return passwordAuth;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public String toString() {
		// Only user, host and port; password and passphrase are left out, so this string can go
		// into log messages.
		return user + "@" + host + ":" + port;
	}
}
