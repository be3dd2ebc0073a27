/* Stand-in for JNIWrapper's com.jniwrapper.ShortInt (commercial native-call library, not served): C short, 2 bytes, signed. */
package com.jniwrapper;

public class ShortInt extends IntegerParameter {
    public ShortInt(long value) {
        super(2, true, value);
    }
}
