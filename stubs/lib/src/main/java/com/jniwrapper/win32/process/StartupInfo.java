/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.StartupInfo (Win32 pack, not served): STARTUPINFO of a
 * process to create, with its standard handles. */
package com.jniwrapper.win32.process;

import com.jniwrapper.win32.Handle;

public class StartupInfo {
    private final Options options;
    private final Handle stdOutput = new Handle();
    private final Handle stdError = new Handle();

    public static class Options {
        private boolean useStdHandles;

        public void setUseStdHandles(boolean useStdHandles) {
            this.useStdHandles = useStdHandles;
        }
    }

    public StartupInfo(Options options) {
        this.options = options;
    }

    public Handle getStdOutput() {
        return stdOutput;
    }

    public Handle getStdError() {
        return stdError;
    }
}
