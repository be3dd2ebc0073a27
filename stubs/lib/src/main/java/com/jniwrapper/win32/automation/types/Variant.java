/* Stand-in for JNIWrapper's com.jniwrapper.win32.automation.types.Variant (Win32 pack, not served): a VARIANT
 * returned by the Windows host stand-in's automation objects. */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Int;

public class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Int getIntVal() {
        return new Int(value instanceof Number ? ((Number) value).longValue() : 0);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
