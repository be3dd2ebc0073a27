/*
 * Names the five registry root hives; the constants carry no explicit codes.
 */
package com.beldevex.platform.shared.util.windows.enums;

public enum RootRegistryHive {
		HKEY_CLASSES_ROOT,
		HKEY_CURRENT_USER,
		HKEY_LOCAL_MACHINE,
		HKEY_USERS,
		HKEY_CURRENT_CONFIG
	}
