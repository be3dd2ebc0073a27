/* Stand-in for JNIWrapper's com.jniwrapper.Int (commercial native-call library, not served): C int, 4 bytes, signed. */
package com.jniwrapper;

public class Int extends IntegerParameter {
    public Int() {
        this(0);
    }

    public Int(long value) {
        super(4, true, value);
    }

    public Int(IntegerParameter that) {
        this(that.getValue());
    }
}
