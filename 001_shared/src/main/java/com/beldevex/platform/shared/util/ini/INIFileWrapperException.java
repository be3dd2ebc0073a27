/*
 * Checked exception for INI load and save failures. isCausedBy reports whether this exception or
 * any link in its cause chain is an instance of a given class.
 */
package com.beldevex.platform.shared.util.ini;

public class INIFileWrapperException extends Exception {

	private static final long serialVersionUID = 9014762860684807293L;

	public INIFileWrapperException() {
		super();
	}

	public INIFileWrapperException(String message) {
		super(message);		
	}

	public INIFileWrapperException(Throwable cause) {
		super(cause);		
	}

	public INIFileWrapperException(String message, Throwable cause) {
		super(message, cause);		
	}
	
	@SuppressWarnings("rawtypes")
	public boolean isCausedBy(Class cls) {
		// Checks at most 20 links, starting with this exception itself, so a very long or cyclic
		// cause chain still ends the loop.
		int i = 20;
		Throwable cause = this;
		do {
			if (cls.isInstance(cause)) return true;
			cause = cause.getCause();
			i--;
		} while (cause != null && i > 0);
		return false;
	}
}
