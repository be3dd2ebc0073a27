/*
 * On Windows, calls a named Kernel32 function through JNIWrapper to turn WOW64 file-system
 * redirection off or back on. Redirection applies only to a 32-bit JVM on 64-bit Windows. Both
 * public methods share one helper, which returns 0 on other systems, on a 64-bit JVM, on a 32-bit
 * OS or when the call fails; callers discard that result.
 */
package com.beldevex.platform.shared.util;

import com.jniwrapper.Function;
import com.jniwrapper.NoSuchFunctionException;
import com.jniwrapper.win32.ole.types.ObjectDescriptor;
import com.jniwrapper.win32.system.Kernel32;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableWin64redirection {

	/**
	 * Created on first use and then passed to every later call, so a disable and the revert that
	 * follows get the same descriptor object.
	 */
	ObjectDescriptor objectDescription;
	protected static Logger log = LoggerFactory.getLogger(DisableWin64redirection.class);

	private long Handle64BitRedirection(String functionName) {
		long result;
		if (OSType.WINDOWS == OSUtils.getLocalOSType()) {
			String jvmModel = System.getProperty("sun.arch.data.model"); // either 64 or 32
			if ("64".equals(jvmModel)) {
				return 0;
			} else if (System.getenv("ProgramFiles(x86)") == null) { // 32-bit OS
				return 0;
			}
			try {
				if (objectDescription == null) {
					objectDescription = new ObjectDescriptor();
				}

				Function function = Kernel32.getInstance().getFunction(functionName);
				if (log.isDebugEnabled()) {
					log.debug("Invoking " + functionName);
				}
				result = function.invoke(objectDescription);
			} catch (NoSuchFunctionException e) {
				if (log.isDebugEnabled()) {
					log.debug("Function \"" + functionName + "\" does not exist on this system");
				}
				return 0;
			} catch (Exception e) {
				result = 0;
				log.error("Exception caught, result will be 0", e);
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Result of %s [%s]", functionName, result));
			}
		} else {
			result = 0;
		}
		return result;
	}

	public void Disable4BitRedirection() {
		if (OSType.WINDOWS == OSUtils.getLocalOSType()) {
			Handle64BitRedirection("Wow64DisableWow64FsRedirection");
		}
	}

	public void Revert64BitRedirection() {
		if (OSType.WINDOWS == OSUtils.getLocalOSType()) {
			Handle64BitRedirection("Wow64RevertWow64FsRedirection");
		}
	}
}
