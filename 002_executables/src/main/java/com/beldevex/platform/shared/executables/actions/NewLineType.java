/*
 * Names three line-break styles, each returning its separator. LOCAL reads the line.separator
 * system property once, when the class loads; WINDOWS gives CRLF and UNIX gives LF.
 */
package com.beldevex.platform.shared.executables.actions;

public enum NewLineType {

	LOCAL {
		@Override
		public String getLineSeparator() {
			return LOCAL_LINE_SEPARATOR;
		}
	},
	WINDOWS {
		@Override
		public String getLineSeparator() {
			return WINDOWS_LINE_SEPARATOR;
		}
	},
	UNIX {
		@Override
		public String getLineSeparator() {
			return UNIX_LINE_SEPARATOR;

		}
	};

	public static final String LOCAL_LINE_SEPARATOR = System.getProperty("line.separator");

	public static final String WINDOWS_LINE_SEPARATOR = "\r\n";

	public static final String UNIX_LINE_SEPARATOR = "\n";

	public abstract String getLineSeparator();
}
