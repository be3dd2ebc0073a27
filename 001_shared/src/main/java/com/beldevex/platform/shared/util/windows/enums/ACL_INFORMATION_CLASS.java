/*
 * Two constants whose codes start at 1, so value() is ordinal() plus one; read the code through
 * value().
 */
package com.beldevex.platform.shared.util.windows.enums;

public enum ACL_INFORMATION_CLASS
	{
		AclRevisionInformation(1),
		AclSizeInformation(2);
	
		private final int value;
		
		ACL_INFORMATION_CLASS(int value)
		{
			this.value = value;
		}
		
		public int value()
		{
			return value;
		}
	}
