/* Stand-in for JNIWrapper's com.jniwrapper.win32.service.ServiceException (Win32 pack, not served): unchecked,
 * a service operation of the Windows host stand-in failed. */
package com.jniwrapper.win32.service;

import com.jniwrapper.win32.LastError;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    ServiceException(long errorCode, String serviceName) {
        super(LastError.getMessage(errorCode) + " (service " + serviceName + ")");
    }
}
