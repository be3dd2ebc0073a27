/*
 * Nine constants coded 1 to 9 in declaration order, so value() equals ordinal() plus one. Read
 * codes through value(), since reordering would shift ordinal() but not value().
 */
package com.beldevex.platform.shared.util.windows.enums;

public enum SID_NAME_USE
		{
			SidTypeUserSidTypeUser(1),
			SidTypeGroupSidTypeGroup(2),
			SidTypeDomainSidTypeDomain(3),
			SidTypeAliasSidTypeAlias(4),
			SidTypeWellKnownGroup(5),
			SidTypeDeletedAccount(6),
			SidTypeInvalid(7),
			SidTypeUnknown(8),
			SidTypeComputer(9);
		
			private final int value;
			
			SID_NAME_USE(int value)
			{
				this.value = value;
			}
			
			public int value()
			{
				return value;
			}
		}
