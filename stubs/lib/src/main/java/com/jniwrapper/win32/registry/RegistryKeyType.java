/* Stand-in for JNIWrapper's com.jniwrapper.win32.registry.RegistryKeyType (Win32 pack, not served): the registry
 * value types; one object per type, printed by name (SZ, DWORD, ...). */
package com.jniwrapper.win32.registry;

public enum RegistryKeyType {
    NONE, SZ, EXPAND_SZ, BINARY, DWORD, DWORD_LITTLE_ENDIAN, DWORD_BIG_ENDIAN, LINK, MULTI_SZ, RESOURCE_LIST,
    FULL_RESOURCE_DESCRIPTOR, RESOURCE_REQUIREMENTS_LIST;

    /** The type a value of this Java type gets when none is given. */
    static RegistryKeyType of(Object value) {
        if (value instanceof String[]) {
            return MULTI_SZ;
        }
        if (value instanceof byte[]) {
            return BINARY;
        }
        if (value instanceof Number) {
            return DWORD;
        }
        return SZ;
    }
}
