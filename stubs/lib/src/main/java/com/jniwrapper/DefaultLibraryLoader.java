/* Stand-in for JNIWrapper's com.jniwrapper.DefaultLibraryLoader (commercial native-call library, not served):
 * the process-wide list of folders searched for native libraries (handed to JNA when a Library loads). */
package com.jniwrapper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultLibraryLoader implements LibraryLoader {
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

    /** The first file named {@code libraryName} (as given, or with the platform extension) in the paths. */
    @Override
    public File findLibrary(String libraryName) {
        for (String dir : paths) {
            for (String n : new String[]{libraryName, libraryName + getLibraryExtension()}) {
                File f = new File(dir, n);
                if (f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }

    @Override
    public void loadLibrary(String libraryName) {
        new Library(libraryName).load();
    }
}
