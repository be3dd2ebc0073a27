package com.beldevex.platform.shared.util.windows.structs.security;

/**
 * Bits that select the parts of a security descriptor to read; value() returns the explicit number, so the
 * constants may be OR-ed.
 */
public enum SECURITY_INFORMATION {
	OWNER_SECURITY_INFORMATION(0x1),
	GROUP_SECURITY_INFORMATION(0x2),
	/**
	 * Example: owner and DACL together are 0x1 | 0x4 = 0x5.
	 */
	DACL_SECURITY_INFORMATION(0x4);

	private final int value;

	SECURITY_INFORMATION(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
