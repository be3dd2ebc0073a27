/* Stand-in for JNIWrapper's com.jniwrapper.NoSuchFunctionException (commercial native-call library):
 * unchecked; a library has no function of the asked name. */
package com.jniwrapper;

public class NoSuchFunctionException extends RuntimeException {
    public NoSuchFunctionException(String message) {
        super(message);
    }

    public NoSuchFunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
