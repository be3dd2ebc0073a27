/* Stand-in for JNIWrapper's com.jniwrapper.win32.ui.User32 (Win32 pack, not served): user32.dll of the Windows
 * host stand-in, its functions looked up by name. */
package com.jniwrapper.win32.ui;

import com.jniwrapper.Function;
import com.jniwrapper.win32.host.Win32Functions;

public final class User32 {
    private static final User32 INSTANCE = new User32();

    private User32() {
    }

    public static User32 getInstance() {
        return INSTANCE;
    }

    /** A user32 function; NoSuchFunctionException when the stand-in does not answer that name. */
    public Function getFunction(String name) {
        return Win32Functions.get("user32", name);
    }
}
