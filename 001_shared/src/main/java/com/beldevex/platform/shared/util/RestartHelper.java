package com.beldevex.platform.shared.util;

import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Str;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.LastError;
import com.jniwrapper.win32.system.AdvApi32;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts the local machine: Windows through the AdvApi32 shutdown API, every other OS through a
 * shell shutdown command.
 */
public class RestartHelper {

	public static final String LINUX_SHUTDOWN = "/sbin/shutdown";
	public static final String SOLARIS_SHUTDOWN = "/usr/sbin/shutdown";

	/**
	 * Read once when the class loads; every restart chooses its path from this value.
	 */
	private final static OSType osType = OSUtils.getLocalOSType();
	protected static transient Logger _log =
		LoggerFactory.getLogger(RestartHelper.class);

	public static void restartMachine(String rebootCommand,
		String eventLogDescription) {
		if (osType == OSType.WINDOWS) {
			restartWindows(rebootCommand, eventLogDescription);
		} else {
			// The event description is not used on this path.
			restartPosix(rebootCommand, eventLogDescription);
		}

	}

	private static void restartPosix(String rebootCommand,
		String eventLogDescription) {
		try {
			String cmd = null;

			// A caller-supplied command takes precedence over the built-in command for each OS, as
			// long as it is not blank.
			if ((rebootCommand != null) && !rebootCommand.trim().isEmpty()) {
				cmd = rebootCommand;
			} else {
				if (osType == OSType.LINUX) {
					cmd = LINUX_SHUTDOWN + " -r now";
				} else if (osType == OSType.SUNOS) {
					cmd = SOLARIS_SHUTDOWN + " -y -i6 -g0";
				} else {
					// The OS type is unknown here, so the command is chosen by which shutdown
					// binary is present, checking the Solaris path first.
					if (new File(SOLARIS_SHUTDOWN).exists()) {
						cmd = SOLARIS_SHUTDOWN + " -r";
					} else if (new File(LINUX_SHUTDOWN).exists()) {
						cmd = LINUX_SHUTDOWN + " -r";
					} else {
						_log.warn(String.format(
								"Cannot resolve OS type [%s]. command line is [shutdown -r now]",
								osType));
						cmd = "shutdown -r";
					}
				}
			}

			if (_log.isDebugEnabled()) {
				_log.debug("Command line for restarting the machine:" + cmd);
			}
			// Only starting the process is attempted; its exit code and output are never read.
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			// IOException is logged, not rethrown, so the caller is not told the restart failed.
			_log.error("Exception caught", e);
		}
	}

	private static void restartWindows(String rebootCommand,
		String eventLogDescription) {
		/**
		 * 
		 * BOOL AbortSystemShutdown (LPTSTR lpMachineName); BOOL AbortSystemShutdownA (LPSTR lpMachineName); BOOL
		 * AbortSystemShutdownW (LPWSTR lpMachineName); BOOL InitiateSystemShutdown ( LPTSTR lpMachineName, LPTSTR
		 * lpMessage, DWORD dwTimeout, BOOL bForceAppsClosed, BOOL bRebootAfterShutdown);
		 * 
		 * BOOL InitiateSystemShutdownA ( LPSTR lpMachineName, LPSTR lpMessage, DWORD dwTimeout, BOOL bForceAppsClosed,
		 * BOOL bRebootAfterShutdown);
		 * 
		 * BOOL InitiateSystemShutdownW ( LPWSTR lpMachineName, LPWSTR lpMessage, DWORD dwTimeout, BOOL bForceAppsClosed,
		 * BOOL bRebootAfterShutdown); BOOL WINAPI InitiateSystemShutdownEx( LPTSTR lpMachineName, LPTSTR lpMessage,
		 * DWORD dwTimeout, BOOL bForceAppsClosed, BOOL bRebootAfterShutdown, DWORD dwReason );
		 * 
		 * BOOL WINAPI InitiateSystemShutdownExA( LPSTR lpMachineName , LPSTR lpMessage , DWORD dwTimeout , BOOL
		 * bForceAppsClosed , BOOL bRebootAfterShutdown , DWORD dwReason );
		 * 
		 * BOOL WINAPI InitiateSystemShutdownExW ( LPWSTR lpMachineName , LPWSTR lpMessage , DWORD dwTimeout , BOOL
		 * bForceAppsClosed , BOOL bRebootAfterShutdown , DWORD dwReason );
		 */
		Function function =
			AdvApi32.getInstance().getFunction("InitiateSystemShutdownExW");

		// return code - 1 == success, 0 == fail
		Int res = new Int();

		// Reason code for the shutdown.
		long SHTDN_REASON_MAJOR_SOFTWARE = 0x00030000L; // a software issue caused the shutdown
		// The reason combines major software, minor installation and the planned flag, giving
		// 0x80030002.
		long SHTDN_REASON_MINOR_INSTALLATION = 0x00000002L; // the shutdown took place to complete the
		// installation of software or driver

		long SHTDN_REASON_FLAG_PLANNED = 0x80000000; // identifies the shutdown as planned.
		// Declared but not included in the reason.
		long SHTDN_REASON_MINOR_MAINTENANCE = 0x00000001L; // Standard"maintenance pause" event. This flag is used by the
		// Windows Update Agent to indicate that this restart fits within a "standard maintenance pause" policy.
		long ERROR_NOT_READY = 21; // The device is not ready
		long reason =
			SHTDN_REASON_MAJOR_SOFTWARE
				| SHTDN_REASON_MINOR_INSTALLATION
				| SHTDN_REASON_FLAG_PLANNED;

		// On input, pointer to local machine
		Str machineName = new Str("");

		// Pointer to buffer containing the message to be displayed in the
		// Shutdown Event Tracker dialog box.
		Str lpMessage = null;
		// A null description falls back to the default message; an empty one is passed through as
		// it is.
		if (eventLogDescription != null) {
			lpMessage = new Str(eventLogDescription);
		} else {
			lpMessage =
				new Str(
					"Machine is restarting because of deployment process by DeployIt");
		}

		// The period of time to display the message in the Shutdown
		// Event Tracker dialog box, if a message is present. The range is 0
		// through 10 minutes (600 seconds). If this parameter is 0, the message
		// is not displayed unless the Shutdown Event Tracker is actually
		// invoked because required information is missing.
		UInt32 dwTimeout = new UInt32(2);

		// set to 1 so the shutdown will not be aborted
		// if one or more applications have open unsaved data.
		Int bForceAppsClosed = new Int(1);

		// set to 1, to force the system to restart after
		// shutdown. If FALSE, the system will shutdown, and not restart
		Int bRebootAfterShutdown = new Int(1);

		UInt32 dwReason = new UInt32(reason);

		_log.info("Calling shutdown API.");

		// The value returned by invoke is treated as the Win32 last-error code, and the BOOL
		// result goes into res.
		long lastError =
			function.invoke(res, new Parameter[] { machineName, lpMessage,
				dwTimeout, bForceAppsClosed, bRebootAfterShutdown, dwReason });
		// There is no retry limit: the call repeats every 10 seconds for as long as the error is
		// ERROR_NOT_READY.
		while (lastError == ERROR_NOT_READY) {
			_log
				.warn("Machine is not ready to restart. Waiting 10 sec. to retry \nGot Windows error code: "
					+ lastError + ":" + LastError.getMessage(lastError));
			try {
				// An interrupt is logged and swallowed, so the loop keeps going and the thread's
				// interrupt flag is not restored.
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				_log.error("Exception caught", e);
			}
			lastError =
				function
					.invoke(res, new Parameter[] { machineName, lpMessage,
						dwTimeout, bForceAppsClosed, bRebootAfterShutdown,
						dwReason });

		}

		// Success is judged by res, not by lastError.
		if (res.getValue() == 0) {
			_log.error("Something wrong - Win32 API returned " + lastError
				+ ":" + LastError.getMessage(lastError));
		}
	}
}
