/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.CurrentProcess (Win32 pack, not served): this process,
 * as a process of the Windows host stand-in. */
package com.jniwrapper.win32.process;

public class CurrentProcess extends Process {
    public CurrentProcess() {
        super(ProcessHandle.current());
    }
}
