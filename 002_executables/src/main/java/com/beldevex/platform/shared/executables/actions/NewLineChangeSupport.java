/*
 * Rewrites every line break in a string to a single chosen separator. changeNewLines replaces each
 * break with newLineType's separator, or with the platform separator when the type is null, as
 * after the no-argument constructor.
 */
package com.beldevex.platform.shared.executables.actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewLineChangeSupport {

	private NewLineType newLineType;

	public NewLineChangeSupport(NewLineType newLineType) {
		super();
		this.newLineType = newLineType;
	}

	public NewLineChangeSupport() {

	}

	public NewLineType getNewLineType() {
		return newLineType;
	}

	public void setNewLineType(NewLineType newLineType) {
		this.newLineType = newLineType;
	}

	@SuppressWarnings("StringBufferMayBeStringBuilder")
	public String changeNewLines(String source) {
		StringBuffer sb = new StringBuffer();
		// CRLF is listed first so that "\r\n" is replaced once and not as two breaks.
		Pattern pattern = Pattern.compile("(\r\n|\n|\r)");
		Matcher matcher = pattern.matcher(source);
		String lineSeparator;
		if (newLineType != null) {
			lineSeparator = newLineType.getLineSeparator();
		} else {
			lineSeparator = NewLineType.LOCAL_LINE_SEPARATOR;
		}
		while (matcher.find()) {
			matcher.appendReplacement(sb, lineSeparator);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

}
