/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.MemoryAllocationAttributes (Win32 pack, not served): the
 * LocalAlloc flags. */
package com.jniwrapper.win32.system;

public final class MemoryAllocationAttributes {
    public static final MemoryAllocationAttributes LPTR = new MemoryAllocationAttributes(0x40);

    private final int flags;

    private MemoryAllocationAttributes(int flags) {
        this.flags = flags;
    }
}
