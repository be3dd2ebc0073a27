/* Stand-in for JNIWrapper's com.jniwrapper.UInt64 (commercial native-call library, not served): 64-bit unsigned integer. */
package com.jniwrapper;

public class UInt64 extends IntegerParameter {
    public UInt64() {
        this(0);
    }

    public UInt64(long value) {
        super(8, false, value);
    }

    public UInt64(IntegerParameter that) {
        this(that.getValue());
    }
}
