/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.monitoring.Snapshot (Win32 pack, not served): a
 * snapshot of the processes of the Windows host stand-in, i.e. of this machine's live processes. */
package com.jniwrapper.win32.process.monitoring;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Snapshot {
    private final List<ProcessEntry> processes = new ArrayList<ProcessEntry>();

    public static class Options {
        private boolean snapProcess;

        public void setSnapProcess(boolean snapProcess) {
            this.snapProcess = snapProcess;
        }

        public boolean isSnapProcess() {
            return snapProcess;
        }
    }

    public Snapshot(Options options) {
        if (options.isSnapProcess()) {
            ProcessHandle.allProcesses().filter(com.jniwrapper.win32.process.Process::isLive).forEach(p -> {
                String exe = p.info().command().map(c -> Paths.get(c).getFileName().toString()).orElse(null);
                processes.add(new ProcessEntry(exe, p.pid()));
            });
        }
    }

    public List getProcesses() {
        return processes;
    }

    public void close() {
    }
}
