/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): lets this (Linux) JDK
 * keep starting processes and using socket options while os.name says Windows, the switch that selects the
 * stand-in. */
package com.jniwrapper.win32.host;

import java.io.File;

/**
 * The JDK reads os.name when it first starts a process (java.lang.ProcessImpl) and first uses extended socket
 * options (jdk.net.ExtendedSocketOptions), and stops with "Windows 10 is not a supported OS platform" when it
 * names Windows on a Linux JDK. {@link #prepare()} loads both under the real name once, then puts os.name back.
 * Call it before the first process starts (the agent stand-in's start, a test's setup); WindowsHost calls it too.
 */
public final class JdkPlatform {
    private static boolean prepared;

    private JdkPlatform() {
    }

    public static synchronized void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        String os = System.getProperty("os.name", "");
        if (!os.startsWith("Windows") || File.separatorChar == '\\') {
            return;
        }
        try {
            System.setProperty("os.name", new File("/proc/self").exists() ? "Linux" : "Mac OS X");
            for (String c : new String[]{"java.lang.ProcessImpl", "jdk.net.ExtendedSocketOptions"}) {
                try {
                    Class.forName(c, true, ClassLoader.getSystemClassLoader());
                } catch (Throwable notThere) {
                    // a JDK without this class has nothing to prepare for it
                }
            }
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
