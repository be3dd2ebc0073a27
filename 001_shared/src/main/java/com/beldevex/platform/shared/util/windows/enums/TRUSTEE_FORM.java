package com.beldevex.platform.shared.util.windows.enums;

/**
 * value() gives the explicit form number 0 to 4, and the comments describe what the trustee name
 * field holds for each form.
 */
public enum TRUSTEE_FORM
	{
		// SID native struct.
		TRUSTEE_IS_SID(0),
		// Null-terminated string which contains either a SID in string form or the name of a user, group, or domain.
		TRUSTEE_IS_NAME(1),
		TRUSTEE_BAD_FORM(2),
		// OBJECTS_AND_SID structure that specifies an object to which the trustee has access rights and a SID.
		TRUSTEE_IS_OBJECTS_AND_SID(3),
		// OBJECTS_AND_NAME structure that specifies an object to which the trustee has access rights and a null-terminated string that contains either a SID in string form or the name of a user, group, or domain.
		TRUSTEE_IS_OBJECTS_AND_NAME(4);
	
		private final int value;
		
		TRUSTEE_FORM(int value)
		{
			this.value = value;
		}
		
		public int value()
		{
			return value;
		}
	}
