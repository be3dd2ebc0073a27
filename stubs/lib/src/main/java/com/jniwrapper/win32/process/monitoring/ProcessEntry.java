/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.monitoring.ProcessEntry (Win32 pack, not served): one
 * process of a snapshot (its executable's file name and PID). */
package com.jniwrapper.win32.process.monitoring;

public class ProcessEntry {
    private final String exeFile;
    private final long processID;

    ProcessEntry(String exeFile, long processID) {
        this.exeFile = exeFile;
        this.processID = processID;
    }

    /** The executable's file name without its folder, null when it can't be read. */
    public String getExeFile() {
        return exeFile;
    }

    public long getProcessID() {
        return processID;
    }

    @Override
    public String toString() {
        return processID + ":" + exeFile;
    }
}
