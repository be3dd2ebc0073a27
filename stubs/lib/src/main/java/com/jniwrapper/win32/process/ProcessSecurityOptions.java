/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.ProcessSecurityOptions (Win32 pack, not served): the
 * access asked for when opening a process (recorded; the stand-in's processes are this machine's). */
package com.jniwrapper.win32.process;

public class ProcessSecurityOptions {
    private boolean queryInformation;
    private boolean vmRead;
    private boolean allAccess;
    private boolean terminate;

    public void setQueryInformation(boolean queryInformation) {
        this.queryInformation = queryInformation;
    }

    public void setVMRead(boolean vmRead) {
        this.vmRead = vmRead;
    }

    public void setAllAccess(boolean allAccess) {
        this.allAccess = allAccess;
    }

    public void setTerminate(boolean terminate) {
        this.terminate = terminate;
    }
}
