/*
 * Returns the last throwable in a cause chain, or the argument itself when it has no cause.
 */
package com.beldevex.platform.shared.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsUtils
{
	
	private static final Logger _log = LoggerFactory.getLogger(ActionsUtils.class);
	
	public static Throwable getRootCause(Throwable t)
	{
		// A null argument fails with NullPointerException.
		Throwable rootCause = t;
		// follow the cause chain to its last element
		while (rootCause.getCause() != null)
		{
			rootCause = rootCause.getCause();
		}
		
		return rootCause;
	}
}
