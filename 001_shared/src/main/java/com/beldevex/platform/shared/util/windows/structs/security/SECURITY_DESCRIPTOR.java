package com.beldevex.platform.shared.util.windows.structs.security;

import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt8;

/**
 * A self-relative Win32 security descriptor of a given size in bytes: the 20-byte header (revision, control
 * and the offsets of owner, group, SACL and DACL) followed by the rest of the buffer.
 */
public class SECURITY_DESCRIPTOR extends Structure {
	/**
	 * 1 + 1 + 2 + 4 × 4 = 20 bytes of fixed fields before the data array.
	 */
	private static final int HEADER_SIZE = 20;

	private final UInt8 Revision = new UInt8();
	private final UInt8 Sbz1 = new UInt8();
	private final UInt16 Control = new UInt16();
	private final UInt32 OffsetOwner = new UInt32();
	private final UInt32 OffsetGroup = new UInt32();
	private final UInt32 OffsetSacl = new UInt32();
	private final UInt32 OffsetDacl = new UInt32();
	private final PrimitiveArray data;

	public SECURITY_DESCRIPTOR(int sizeInBytes) {
		// The array takes the rest, so the structure is sizeInBytes long; example: 120 gives a
		// 100-byte array. Sizes under 20 give an empty array.
		data = new PrimitiveArray(UInt8.class, Math.max(0, sizeInBytes - HEADER_SIZE));
		init(new Parameter[]{Revision, Sbz1, Control, OffsetOwner, OffsetGroup, OffsetSacl, OffsetDacl, data});
	}

	/** The DACL entry of the descriptor (its offset in the self-relative buffer). */
	public Parameter getDacl() {
		return OffsetDacl;
	}
}
