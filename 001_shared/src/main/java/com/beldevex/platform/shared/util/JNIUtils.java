/*
 * Declares two calls: obtain a file Handle for a name and security attributes, and close it.
 */
package com.beldevex.platform.shared.util;

import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.system.SecurityAttributes;

public interface JNIUtils {
	public Handle getNewRWFileHandle(String filename, SecurityAttributes secAtt);
	public boolean closeHandle(Handle fileHandle);
}
