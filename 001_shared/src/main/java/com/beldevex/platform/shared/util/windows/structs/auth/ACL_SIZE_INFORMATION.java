/*
 * Maps the structure's three 32-bit fields onto a JNIWrapper Structure, so a native call can fill
 * it and the caller can read the ACE count.
 */
package com.beldevex.platform.shared.util.windows.structs.auth;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

/**
 * Java view of the Win32 ACL_SIZE_INFORMATION structure: AceCount, AclBytesInUse, AclBytesFree.
 */
public class ACL_SIZE_INFORMATION extends Structure {
	private final UInt32 AceCount = new UInt32();
	private final UInt32 AclBytesInUse = new UInt32();
	private final UInt32 AclBytesFree = new UInt32();

	public ACL_SIZE_INFORMATION() {
		// Fields must be passed in the native layout order.
		init(new Parameter[]{AceCount, AclBytesInUse, AclBytesFree});
	}

	public UInt32 getAceCount() {
		return AceCount;
	}
}
