/*
 * Pairs each Win32 access right with its bit value and a readable label, so a right can be handed
 * to native code as a UInt32 and described by its label.
 */
package com.beldevex.platform.shared.util.windows.structs.auth;

import com.jniwrapper.UInt32;

/**
 * Win32 access-mask bits (file-specific, standard and generic rights). value() returns a new UInt32 on every
 * call, because a structure that is given the value keeps the object.
 */
public enum ACCESS_MASK {
	FILE_READ_DATA(0x1L, "Read data / List folder"),
	FILE_WRITE_DATA(0x2L, "Write data / Create files"),
	FILE_APPEND_DATA(0x4L, "Append data / Create folders"),
	FILE_READ_EA(0x8L, "Read extended attributes"),
	FILE_WRITE_EA(0x10L, "Write extended attributes"),
	FILE_EXECUTE(0x20L, "Execute file / Traverse folder"),
	FILE_DELETE_CHILD(0x40L, "Delete subfolders and files"),
	FILE_READ_ATTRIBUTES(0x80L, "Read attributes"),
	FILE_WRITE_ATTRIBUTES(0x100L, "Write attributes"),
	DELETE(0x10000L, "Delete"),
	READ_CONTROL(0x20000L, "Read permissions"),
	WRITE_DAC(0x40000L, "Change permissions"),
	WRITE_OWNER(0x80000L, "Take ownership"),
	SYNCHRONIZE(0x100000L, "Synchronize"),
	ACCESS_SYSTEM_SECURITY(0x1000000L, "Access system security"),
	MAXIMUM_ALLOWED(0x2000000L, "Maximum allowed"),
	GENERIC_ALL(0x10000000L, "Generic all"),
	GENERIC_EXECUTE(0x20000000L, "Generic execute"),
	GENERIC_WRITE(0x40000000L, "Generic write"),
	GENERIC_READ(0x80000000L, "Generic read");

	/**
	 * Held as a long because GENERIC_READ's bit, 0x80000000, is 2147483648, which is above the
	 * largest positive int.
	 */
	private final long value;
	/**
	 * getName returns this label, for example "Read permissions", while the enum's own name()
	 * still returns the constant's name, here "READ_CONTROL".
	 */
	private final String name;

	ACCESS_MASK(long value, String name) {
		this.value = value;
		this.name = name;
	}

	public UInt32 value() {
		return new UInt32(value);
	}

	public String getName() {
		return name;
	}
}
