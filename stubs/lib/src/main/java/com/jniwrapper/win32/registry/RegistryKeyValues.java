/* Stand-in for JNIWrapper's com.jniwrapper.win32.registry.RegistryKeyValues (Win32 pack, not served): the values
 * of a key of the Windows host stand-in's registry. */
package com.jniwrapper.win32.registry;

import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.host.Registry;
import com.jniwrapper.win32.host.WindowsHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A value keeps the Java object it was stored with (a DWORD put as a Long reads back as a Long, one put as an
 * Integer as an Integer). {@link #getEntries()} is a snapshot; an entry's setValue writes through.
 */
public class RegistryKeyValues {
    private final RegistryKey key;

    RegistryKeyValues(RegistryKey key) {
        this.key = key;
    }

    /** One value of the key. */
    public class RegistryValueEntry {
        private final String name;
        private final RegistryKeyType type;
        private Object value;

        RegistryValueEntry(String name, RegistryKeyType type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getKey() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public RegistryKeyType getType() {
            return type;
        }

        /** Stores a new value under this name, with this entry's type. */
        public void setValue(Object value) {
            put(name, value, type);
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    public List<RegistryValueEntry> getEntries() {
        return WindowsHost.read(s -> {
            List<RegistryValueEntry> res = new ArrayList<RegistryValueEntry>();
            for (Registry.Value v : Registry.values(s, key.path())) {
                res.add(new RegistryValueEntry(v.name, RegistryKeyType.valueOf(v.type), v.data));
            }
            return res;
        });
    }

    public Object get(String name) {
        Registry.Value v = WindowsHost.read(s -> Registry.value(s, key.path(), name));
        return v == null ? null : v.data;
    }

    /** Stores a value; its type follows the Java type (String SZ, String[] MULTI_SZ, byte[] BINARY, number DWORD). */
    public void put(String name, Object value) {
        // Here any Number becomes DWORD with no range check, though a Windows DWORD holds only 32
        // bits.
        put(name, value, RegistryKeyType.of(value));
    }

    public void put(String name, Object value, RegistryKeyType type) {
        key.checkWritable();
        WindowsHost.write(s -> {
            if (!Registry.keyExists(s, key.path())) {
                throw new LastErrorException(2, "The system cannot find the file specified: registry key " + key.path());
            }
            Registry.putValue(s, key.path(), name, type.name(), value);
            return null;
        });
    }

    public void remove(String name) {
        key.checkWritable();
        boolean removed = WindowsHost.write(s -> Registry.removeValue(s, key.path(), name));
        if (!removed) {
            throw new LastErrorException(2, "The system cannot find the file specified: registry value " + name
                    + " in " + key.path());
        }
    }
}
