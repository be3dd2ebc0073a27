/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.Kernel32 (Win32 pack, not served): kernel32.dll of the
 * Windows host stand-in, its functions looked up by name. */
package com.jniwrapper.win32.system;

import com.jniwrapper.Function;
import com.jniwrapper.win32.host.Win32Functions;

public final class Kernel32 {
    private static final Kernel32 INSTANCE = new Kernel32();

    private Kernel32() {
    }

    public static Kernel32 getInstance() {
        return INSTANCE;
    }

    /** A kernel32 function; NoSuchFunctionException when the stand-in does not answer that name. */
    public Function getFunction(String name) {
        return Win32Functions.get("kernel32", name);
    }
}
