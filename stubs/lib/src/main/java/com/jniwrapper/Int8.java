/* Stand-in for JNIWrapper's com.jniwrapper.Int8 (commercial native-call library, not served): 8-bit signed integer. */
package com.jniwrapper;

public class Int8 extends IntegerParameter {
    public Int8() {
        this(0);
    }

    public Int8(long value) {
        super(1, true, value);
    }
}
