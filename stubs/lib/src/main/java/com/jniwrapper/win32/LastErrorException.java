/* Stand-in for JNIWrapper's com.jniwrapper.win32.LastErrorException (Win32 pack, not served): unchecked, carries
 * the Win32 error code of a failed call of the Windows host stand-in. */
package com.jniwrapper.win32;

public class LastErrorException extends RuntimeException {
    private final long errorCode;

    public LastErrorException(long errorCode) {
        super(LastError.getMessage(errorCode));
        this.errorCode = errorCode;
    }

    public LastErrorException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
