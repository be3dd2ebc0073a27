/* Stand-in for JNIWrapper's com.jniwrapper.win32.Handle (Win32 pack, not served): a HANDLE of the plain Windows
 * host stand-in; its value is an id in the host's handle table of this JVM. */
package com.jniwrapper.win32;

import com.jniwrapper.Parameter;
import com.jniwrapper.win32.host.WindowsHost;

public class Handle extends Parameter {
    private long value;

    public Handle() {
    }

    public Handle(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /** Closes the handle (a token, policy or other host object); closing NULL or a closed handle does nothing. */
    public static void closeHandle(Handle handle) {
        if (handle != null && handle.value != 0) {
            WindowsHost.closeHandle(handle.value);
        }
    }

    @Override
    public String toString() {
        return "Handle(0x" + Long.toHexString(value) + ")";
    }
}
