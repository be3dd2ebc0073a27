/*
 * JNIWrapper structure of five fields in fixed order: a void pointer, the NO_MULTIPLE_TRUSTEE
 * operation code, two Int codes and a name pointer. The layout is built in the instance
 * initializer, and the class declares no accessors, so it offers no way of its own to set these
 * fields.
 */
package com.beldevex.platform.shared.util.windows.structs;

import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.beldevex.platform.shared.util.windows.enums.MULTIPLE_TRUSTEE_OPERATION;

public class Trustee extends Structure
{
	private final Pointer.Void pMultipleTrustee = new Pointer.Void();

	private final MULTIPLE_TRUSTEE_OPERATION MultipleTrusteeOperation = MULTIPLE_TRUSTEE_OPERATION.NO_MULTIPLE_TRUSTEE;

	private final Int TrusteeForm = new Int();
	private final Int TrusteeType = new Int();

	private final Pointer.Void ptstrName = new Pointer.Void();

	{
		init(new Parameter[]{
				pMultipleTrustee,  MultipleTrusteeOperation.value(),
				TrusteeForm, TrusteeType,
				ptstrName
		});
	}

	public Trustee()
	{
		super();
	}

}
