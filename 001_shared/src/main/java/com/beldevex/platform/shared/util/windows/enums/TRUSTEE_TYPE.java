/*
 * Nine constants coded 0 to 8, matching ordinal() today; value() keeps each code fixed even if the
 * constants are reordered.
 */
package com.beldevex.platform.shared.util.windows.enums;

public enum TRUSTEE_TYPE {
		TRUSTEE_IS_UNKNOWN(0),
		TRUSTEE_IS_USER(1),
		TRUSTEE_IS_GROUP(2),
		TRUSTEE_IS_DOMAIN(3),
		TRUSTEE_IS_ALIAS(4),
		TRUSTEE_IS_WELL_KNOWN_GROUP(5),
		TRUSTEE_IS_DELETED(6),
		TRUSTEE_IS_INVALID(7),
		TRUSTEE_IS_COMPUTER(8);

		private final int value;

		TRUSTEE_TYPE(int value)
		{
			this.value = value;
		}
		
		public int value() {
			return value;
		}
	}
