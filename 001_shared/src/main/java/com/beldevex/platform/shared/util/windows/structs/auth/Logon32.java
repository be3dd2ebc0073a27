package com.beldevex.platform.shared.util.windows.structs.auth;

/**
 * Logon types and logon providers of the Win32 LogonUser call; value() returns the explicit number.
 */
public enum Logon32 {
	/**
	 * Provider and logon-type constants share this enum but belong in different LogonUser
	 * arguments.
	 */
	LOGON32_PROVIDER_DEFAULT(0),
	LOGON32_LOGON_INTERACTIVE(2),
	LOGON32_LOGON_NETWORK(3);

	private final int value;

	Logon32(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
