/*
 * Four constants with fixed integer codes 0 to 3, read through value() rather than ordinal().
 */
package com.beldevex.platform.shared.util.windows.enums;

public enum ACE_TYPE
	{
		ACCESS_ALLOWED_ACE_TYPE(0),
		ACCESS_DENIED_ACE_TYPE(1),
		SYSTEM_AUDIT_ACE_TYPE(2),
		SYSTEM_ALARM_ACE_TYPE(3);
	
		private final int value;
		
		ACE_TYPE(int value)
		{
			this.value = value;
		}
		
		public int value()
		{
			return value;
		}
	}
