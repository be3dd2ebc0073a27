/* Stand-in for JNIWrapper's com.jniwrapper.win32.com.ComFunctions (Win32 pack, not served): COM initialisation of
 * the Windows host stand-in (a per-thread count; the stand-in's COM objects need nothing more). */
package com.jniwrapper.win32.com;

public final class ComFunctions {
    private static final ThreadLocal<int[]> INITIALIZED = ThreadLocal.withInitial(() -> new int[1]);

    private ComFunctions() {
    }

    public static void coInitializeEx(CoInit model) {
        INITIALIZED.get()[0]++;
    }

    public static void coUninitialize() {
        int[] n = INITIALIZED.get();
        if (n[0] > 0) {
            n[0]--;
        }
    }
}
