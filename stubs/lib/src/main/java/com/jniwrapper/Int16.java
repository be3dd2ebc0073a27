/* Stand-in for JNIWrapper's com.jniwrapper.Int16 (commercial native-call library, not served): 16-bit signed integer. */
package com.jniwrapper;

public class Int16 extends IntegerParameter {
    public Int16() {
        this(0);
    }

    public Int16(long value) {
        super(2, true, value);
    }

    public Int16(IntegerParameter that) {
        this(that.getValue());
    }
}
