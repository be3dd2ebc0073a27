/* Stand-in for JNIWrapper's com.jniwrapper.DefaultLibraryLoader (commercial native-call library, not served):
 * the process-wide list of folders searched for native libraries (handed to JNA when a Library loads). */
package com.jniwrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultLibraryLoader {
    private static final DefaultLibraryLoader INSTANCE = new DefaultLibraryLoader();
    private final List<String> paths = new CopyOnWriteArrayList<String>();

    protected DefaultLibraryLoader() {
    }

    public static DefaultLibraryLoader getInstance() {
        return INSTANCE;
    }

    public void addPath(String path) {
        if (path != null && !paths.contains(path)) {
            paths.add(path);
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    /** ".dll" on Windows, ".dylib" on macOS, ".so" elsewhere. */
    public static String getLibraryExtension() {
        if (PlatformContext.isWindows()) {
            return ".dll";
        }
        return PlatformContext.isMacOS() ? ".dylib" : ".so";
    }
}
