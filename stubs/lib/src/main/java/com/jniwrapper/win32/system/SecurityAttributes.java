/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.SecurityAttributes (Win32 pack, not served):
 * SECURITY_ATTRIBUTES of a handle to create. */
package com.jniwrapper.win32.system;

import com.jniwrapper.Parameter;

public class SecurityAttributes extends Parameter {
    private boolean inheritHandle;

    public void setInheritHandle(boolean inheritHandle) {
        this.inheritHandle = inheritHandle;
    }
}
