/* Stand-in for JNIWrapper's com.jniwrapper.ULongInt (commercial native-call library, not served): C unsigned long (8 bytes on LP64 Linux, 4 on Windows). */
package com.jniwrapper;

public class ULongInt extends IntegerParameter {
    public ULongInt(long value) {
        super(PlatformContext.getLongSize(), false, value);
    }
}
