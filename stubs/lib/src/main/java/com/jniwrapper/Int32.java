/* Stand-in for JNIWrapper's com.jniwrapper.Int32 (commercial native-call library, not served): 32-bit signed integer. */
package com.jniwrapper;

public class Int32 extends IntegerParameter {
    public Int32(long value) {
        super(4, true, value);
    }
}
