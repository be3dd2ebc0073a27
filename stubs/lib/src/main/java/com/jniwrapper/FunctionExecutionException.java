/* Stand-in for JNIWrapper's com.jniwrapper.FunctionExecutionException (commercial native-call library):
 * unchecked; a function call could not be carried out. */
package com.jniwrapper;

public class FunctionExecutionException extends RuntimeException {
    public FunctionExecutionException(String message) {
        super(message);
    }

    public FunctionExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
