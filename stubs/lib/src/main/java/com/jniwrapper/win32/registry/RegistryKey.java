/* Stand-in for JNIWrapper's com.jniwrapper.win32.registry.RegistryKey (Win32 pack, not served): an open key of
 * the Windows host stand-in's registry tree (kept in the stand-in's state file). */
package com.jniwrapper.win32.registry;

import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.host.Registry;
import com.jniwrapper.win32.host.WindowsHost;

import java.util.Locale;

/**
 * A key, named by its full path ("HKEY_LOCAL_MACHINE\SOFTWARE\Vendor"). Subkey names are case-insensitive.
 * Opening a missing key and deleting a missing tree throw {@link LastErrorException} (2); writing through a key
 * opened read-only throws it with 5. The stand-in keeps one tree for both access modes.
 */
public class RegistryKey {
    public static final RegistryKey CLASSES_ROOT = new RegistryKey("HKEY_CLASSES_ROOT", true);
    public static final RegistryKey CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER", true);
    public static final RegistryKey LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE", true);
    public static final RegistryKey USERS = new RegistryKey("HKEY_USERS", true);
    public static final RegistryKey PERFORMANCE_DATA = new RegistryKey("HKEY_PERFORMANCE_DATA", true);
    public static final RegistryKey CURRENT_CONFIG = new RegistryKey("HKEY_CURRENT_CONFIG", true);
    public static final RegistryKey DYN_DATA = new RegistryKey("HKEY_DYN_DATA", true);

    /** Which registry view (32-bit or native) a key is opened in. */
    public static final class RegistryAccessMode {
        public static final RegistryAccessMode DEFAULT = new RegistryAccessMode("DEFAULT");
        public static final RegistryAccessMode WOW64 = new RegistryAccessMode("WOW64");
        private final String name;

        private RegistryAccessMode(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final String path;
    private final boolean writable;

    RegistryKey(String path, boolean writable) {
        this.path = path;
        this.writable = writable;
    }

    String path() {
        return path;
    }

    void checkWritable() {
        if (!writable) {
            throw new LastErrorException(5, "Access is denied: registry key " + path + " was opened read-only");
        }
    }

    private String child(String name) {
        return path + "\\" + name;
    }

    public String getName() {
        return path;
    }

    public boolean exists(String subKey, RegistryAccessMode mode) {
        return WindowsHost.read(s -> Registry.keyExists(s, child(subKey)));
    }

    public RegistryKey openSubKey(String subKey) {
        return openSubKey(subKey, false, RegistryAccessMode.DEFAULT);
    }

    public RegistryKey openSubKey(String subKey, boolean writable) {
        return openSubKey(subKey, writable, RegistryAccessMode.DEFAULT);
    }

    public RegistryKey openSubKey(String subKey, boolean writable, RegistryAccessMode mode) {
        String name = WindowsHost.read(s -> Registry.keyExists(s, child(subKey)) ? Registry.keyName(s, child(subKey)) : null);
        if (name == null) {
            throw new LastErrorException(2, "The system cannot find the file specified: registry key " + child(subKey));
        }
        return new RegistryKey(name, writable);
    }

    /** Creates the subkey (and missing parents) or opens it when it exists. */
    public RegistryKey createSubKey(String subKey, boolean writable, RegistryAccessMode mode) {
        checkWritable();
        String name = WindowsHost.write(s -> {
            Registry.createKey(s, child(subKey));
            return Registry.keyName(s, child(subKey));
        });
        return new RegistryKey(name, writable);
    }

    /** Deletes the subkey with all it holds. */
    public void deleteSubTree(String subKey) {
        checkWritable();
        boolean done = WindowsHost.write(s -> {
            if (!Registry.keyExists(s, child(subKey)) || subKey.isEmpty()) {
                return false;
            }
            Registry.deleteTree(s, Registry.keyName(s, child(subKey)));
            return true;
        });
        if (!done) {
            throw new LastErrorException(2, "The system cannot find the file specified: registry key " + child(subKey));
        }
    }

    public RegistryKeyValues values() {
        return new RegistryKeyValues(this);
    }

    /** Nothing to release: a key is a path into the host state. */
    public void close() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegistryKey && ((RegistryKey) o).path.equalsIgnoreCase(path);
    }

    @Override
    public int hashCode() {
        return path.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
