/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.Process (Win32 pack, not served): a process of the
 * Windows host stand-in, which is a real process of this machine (java.lang.ProcessHandle). */
package com.jniwrapper.win32.process;

import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.LastErrorException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * An opened process (its handle value is the PID). It is NULL when no live process has the PID (a zombie counts as gone). Image names are the
 * executable's path as the OS reports it, null when it can't be read (another user's process).
 */
public class Process extends Handle {
    private final ProcessHandle process;

    protected Process(ProcessHandle process) {
        this.process = process;
        if (process != null) {
            setValue(process.pid());
        }
    }

    /** Starting a process as another user is not part of the stand-in. */
    public Process(String user, String domain, String password, boolean inheritHandles, Object securityAttributes,
                   String commandLine, ProcessOptions options, ProcessVariables environment, String currentDirectory,
                   StartupInfo startupInfo) {
        throw new UnsupportedOperationException("creating a process as another user is not part of the Windows stand-in");
    }

    /** Alive and not a zombie. */
    public static boolean isLive(ProcessHandle p) {
        if (p == null || !p.isAlive()) {
            return false;
        }
        Path stat = Paths.get("/proc", Long.toString(p.pid()), "stat");
        try {
            String s = new String(Files.readAllBytes(stat));
            int i = s.lastIndexOf(')');
            return i < 0 || i + 2 >= s.length() || s.charAt(i + 2) != 'Z';
        } catch (IOException e) {
            return true;
        }
    }

    /** Every live process of the machine. */
    public static List<Process> getProcesses(ProcessSecurityOptions options) {
        List<Process> res = new ArrayList<Process>();
        ProcessHandle.allProcesses().filter(Process::isLive).forEach(p -> res.add(new Process(p)));
        return res;
    }

    /** The process with the PID, or a NULL process when there is none. */
    public static Process openProcess(ProcessSecurityOptions options, boolean inheritHandle, long pid) {
        ProcessHandle p = ProcessHandle.of(pid).filter(Process::isLive).orElse(null);
        return new Process(p);
    }

    public boolean isNull() {
        return !isLive(process);
    }

    /** The account name of the process owner, null when unknown. */
    public String getOwner() {
        return process == null ? null : process.info().user().orElse(null);
    }

    public String getProcessFileName() {
        return process == null ? null : process.info().command().orElse(null);
    }

    /**
     * Here this is the same path as getProcessFileName; Windows' GetProcessImageFileName gives the
     * path in device form.
     */
    public String getProcessImageFileName() {
        return getProcessFileName();
    }

    /** Ends the process at once (the exit code is not passed on: the OS kills it). */
    public void terminate(int exitCode) {
        if (isNull()) {
            throw new LastErrorException(6);
        }
        if (!process.destroyForcibly()) {
            throw new LastErrorException(5);
        }
    }

    /** Nothing to release: the process is reached through its ProcessHandle. */
    public void close() {
    }
}
