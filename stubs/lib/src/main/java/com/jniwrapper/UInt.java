/* Stand-in for JNIWrapper's com.jniwrapper.UInt (commercial native-call library, not served): C unsigned int, 4 bytes. */
package com.jniwrapper;

public class UInt extends IntegerParameter {
    public UInt(long value) {
        super(4, false, value);
    }
}
