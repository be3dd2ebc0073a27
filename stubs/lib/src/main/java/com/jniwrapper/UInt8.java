/* Stand-in for JNIWrapper's com.jniwrapper.UInt8 (commercial native-call library, not served): 8-bit unsigned integer. */
package com.jniwrapper;

public class UInt8 extends IntegerParameter {
    public UInt8() {
        this(0);
    }

    public UInt8(long value) {
        super(1, false, value);
    }
}
