/* Stand-in for JNIWrapper's com.jniwrapper.Int64 (commercial native-call library, not served): 64-bit signed integer. */
package com.jniwrapper;

public class Int64 extends IntegerParameter {
    public Int64() {
        this(0);
    }

    public Int64(long value) {
        super(8, true, value);
    }

    public Int64(IntegerParameter that) {
        this(that.getValue());
    }
}
