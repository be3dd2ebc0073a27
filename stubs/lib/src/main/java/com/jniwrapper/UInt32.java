/* Stand-in for JNIWrapper's com.jniwrapper.UInt32 (commercial native-call library, not served): 32-bit unsigned integer (DWORD). */
package com.jniwrapper;

public class UInt32 extends IntegerParameter {
    public UInt32() {
        this(0);
    }

    public UInt32(long value) {
        super(4, false, value);
    }

    public UInt32(IntegerParameter that) {
        this(that.getValue());
    }
}
