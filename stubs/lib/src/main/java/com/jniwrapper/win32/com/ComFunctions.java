/* Stand-in for JNIWrapper's com.jniwrapper.win32.com.ComFunctions (Win32 pack, not served): COM initialisation of
 * the Windows host stand-in (nothing to do: the stand-in's COM objects need no apartment). */
package com.jniwrapper.win32.com;

public final class ComFunctions {
    private ComFunctions() {
    }

    /**
     * Does nothing here, unlike CoInitializeEx, which initialises COM for the calling thread.
     */
    public static void coInitializeEx(CoInit model) {
    }

    public static void coUninitialize() {
    }
}
