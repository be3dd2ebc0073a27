/* Stand-in for JNIWrapper's com.jniwrapper.win32.LastError (Win32 pack, not served): the text of a Win32 error
 * code, for the codes the Windows host stand-in sets. */
package com.jniwrapper.win32;

import java.util.HashMap;
import java.util.Map;

public final class LastError {
    private static final Map<Long, String> MESSAGES = new HashMap<Long, String>();

    static {
        MESSAGES.put(0L, "The operation completed successfully.");
        MESSAGES.put(2L, "The system cannot find the file specified.");
        MESSAGES.put(5L, "Access is denied.");
        MESSAGES.put(6L, "The handle is invalid.");
        MESSAGES.put(21L, "The device is not ready.");
        MESSAGES.put(87L, "The parameter is incorrect.");
        MESSAGES.put(122L, "The data area passed to a system call is too small.");
        MESSAGES.put(1009L, "The configuration registry database is corrupt.");
        MESSAGES.put(1056L, "An instance of the service is already running.");
        MESSAGES.put(1058L, "The service cannot be started, either because it is disabled or because it has no enabled devices associated with it.");
        MESSAGES.put(1060L, "The specified service does not exist as an installed service.");
        MESSAGES.put(1062L, "The service has not been started.");
        MESSAGES.put(1072L, "The specified service has been marked for deletion.");
        MESSAGES.put(1073L, "The specified service already exists.");
        MESSAGES.put(1300L, "Not all privileges or groups referenced are assigned to the caller.");
        MESSAGES.put(1326L, "The user name or password is incorrect.");
        MESSAGES.put(1332L, "No mapping between account names and security IDs was done.");
        MESSAGES.put(1722L, "The RPC server is unavailable.");
    }

    private LastError() {
    }

    public static String getMessage(long errorCode) {
        String m = MESSAGES.get(errorCode);
        return m != null ? m : "Error code " + errorCode;
    }
}
