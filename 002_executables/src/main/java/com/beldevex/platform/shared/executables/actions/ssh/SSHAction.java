/*
 * Abstract base for the SSH actions. It holds the connection parameters (host, user, password,
 * private key file with its passphrase, port) and turns them into SSHConnectionProperties.
 * Subclasses call checkInputs first and return getResult() when it fails. They then build fresh
 * SSHConnectionProperties through createConnectionProperties for each connection they open, and
 * add getAdditionalInfoToMsg to their result messages.
 */
package com.beldevex.platform.shared.executables.actions.ssh;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ssh.SSHConnectionProperties;

public abstract class SSHAction extends Action {

	@ParameterDescriptor(description = "The host name or IP address to connect to.", out = false, nullable = false)
	private String hostName;

	@ParameterDescriptor(description = "The user name to use when authenticating with the remote host.", out = false, nullable = false)
	private String userName;

	@ParameterDescriptor(description = "The password to use when authenticating with the remote host.", out = false)
	private Password password;

	@ParameterDescriptor(description = "The private key file to use in case password is not used.", out = false)
	private String keystoreFile;

	@ParameterDescriptor(description = "The password for private key file if needed.", out = false)
	private Password keystorePassword;
	
	@ParameterDescriptor(description = "The port to use when connecting to the remote host.", out = false, defaultValueAsString = "22", nullable = true)
	private int sshPort = 22;
	private static final long serialVersionUID = -4366732966532799116L;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public int getSshPort() {
		return sshPort;
	}

	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}
	
	public String getKeystoreFile() {
		return keystoreFile;
	}

	public Password getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public void setKeystorePassword(Password keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	/**
	 * A non-empty password always wins; only when it is null or empty are the
	 * keystore file and its optional passphrase used.
	 */
	protected SSHConnectionProperties createConnectionProperties() {
		 if (this.password != null && !isEmpty(this.password.getPassword())) {
		 	return new SSHConnectionProperties(getUserName(), getHostName(), getSshPort(), password.getPassword());
		} else {
			// Key-based branch: a null keystorePassword becomes a null passphrase, so a key
			// without a passphrase needs no passphrase parameter.
			return new SSHConnectionProperties(getUserName(), getHostName(), getSshPort(), getKeystoreFile(),
				keystorePassword == null ? null : keystorePassword.getPassword());
		}
	}

	/**
	 * Checks only that some credential is present; host and user are not checked here. On failure
	 * the BooleanResult is stored through setResult, which is why subclasses return getResult()
	 * when this returns false.
	 */
	protected boolean checkInputs() {
		// A password object holding an empty string counts as absent here, and
		// createConnectionProperties likewise falls back to the keystore for it.
		if ((password != null && !isEmpty(password.getPassword())) || (!isEmpty(keystoreFile))) {
			return true;
		} else {
			setResult(new BooleanResult(false,
											"No password and no keystore file is given - unable to proceed with authentication"));
			return false;
		}
	}

	/**
	 * Null and the empty string count as empty, but a string of spaces does not, so a password of
	 * " " still selects password authentication.
	 */
	private boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Text added to result messages: host "srv1" and user "deploy" give "on host srv1 with user
	 * deploy", and an unset value shows as "null".
	 */
	protected String getAdditionalInfoToMsg() {
		return "on host " + getHostName() + " with user " + getUserName();
	}
}
