/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.MemoryAllocationAttributes (Win32 pack, not served): the
 * LocalAlloc flags. */
package com.jniwrapper.win32.system;

public final class MemoryAllocationAttributes {
    public static final MemoryAllocationAttributes LMEM_FIXED = new MemoryAllocationAttributes(0x0);
    public static final MemoryAllocationAttributes LMEM_ZEROINIT = new MemoryAllocationAttributes(0x40);
    public static final MemoryAllocationAttributes LPTR = new MemoryAllocationAttributes(0x40);

    private final int flags;

    private MemoryAllocationAttributes(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}
