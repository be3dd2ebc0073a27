/* Stand-in for JNIWrapper's com.jniwrapper.LibraryNotFoundException (commercial native-call library):
 * unchecked; a library could not be loaded. */
package com.jniwrapper;

public class LibraryNotFoundException extends RuntimeException {
    public LibraryNotFoundException(String message) {
        super(message);
    }

    public LibraryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
