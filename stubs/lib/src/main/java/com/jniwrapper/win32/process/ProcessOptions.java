/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.ProcessOptions (Win32 pack, not served): creation flags
 * of a process (only used with the Process constructor the stand-in does not offer). */
package com.jniwrapper.win32.process;

public class ProcessOptions {
    private boolean noWindow;

    public void setNoWindow(boolean noWindow) {
        this.noWindow = noWindow;
    }
}
