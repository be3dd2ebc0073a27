/*
 * Two constants, each holding its code as a JNIWrapper Int built once, so value() hands out the
 * same Int instance every time.
 */
package com.beldevex.platform.shared.util.windows.enums;

import com.jniwrapper.Int;

public enum MULTIPLE_TRUSTEE_OPERATION
	{
		NO_MULTIPLE_TRUSTEE(0),
		TRUSTEE_IS_IMPERSONATE(1);

		private final Int value;

		MULTIPLE_TRUSTEE_OPERATION(int value)
		{
			this.value = new Int(value);
		}

		public Int value()
		{
			return value;
		}
	}
