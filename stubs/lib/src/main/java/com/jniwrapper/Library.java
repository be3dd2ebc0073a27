/* Stand-in for JNIWrapper's com.jniwrapper.Library (commercial native-call library, not served):
 * a native library loaded through JNA (NativeLibrary), whose functions are called through JNA. */
package com.jniwrapper;

/**
 * A native library by name. {@link #load()} resolves the name through JNA, which also accepts bare names such as
 * "libc" or "libcrypt" on x86-64 and arm64 Linux, and searches the folders of {@link DefaultLibraryLoader}.
 * A name that does not load raises {@link LibraryNotFoundException}; a missing function raises
 * {@link NoSuchFunctionException}. Nothing touches JNA before the first load.
 */
public class Library {
    private final String name;
    private Object nativeLibrary;

    public Library(String name) {
        this.name = name;
    }

    /** Native code is loaded lazily by the first {@link #load()}; nothing to do here. */
    public static void ensureNativeCode() {
    }

    public void load() {
        if (nativeLibrary != null) {
            return;
        }
        if (name == null) {
            throw new LibraryNotFoundException("library has no name");
        }
        try {
            nativeLibrary = JnaBridge.loadLibrary(name, DefaultLibraryLoader.getInstance().getPaths());
        } catch (UnsatisfiedLinkError e) {
            throw new LibraryNotFoundException("cannot load library " + name + ": " + e.getMessage(), e);
        }
    }

    public boolean isLoaded() {
        return nativeLibrary != null;
    }

    public Function getFunction(String functionName) {
        load();
        try {
            return JnaBridge.getFunction(nativeLibrary, functionName);
        } catch (UnsatisfiedLinkError e) {
            throw new NoSuchFunctionException("no function " + functionName + " in " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
