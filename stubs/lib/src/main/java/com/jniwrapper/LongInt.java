/* Stand-in for JNIWrapper's com.jniwrapper.LongInt (commercial native-call library, not served): C long (8 bytes on LP64 Linux, 4 on Windows), signed. */
package com.jniwrapper;

public class LongInt extends IntegerParameter {
    public LongInt(long value) {
        super(PlatformContext.getLongSize(), true, value);
    }

    public LongInt(IntegerParameter that) {
        this(that.getValue());
    }
}
