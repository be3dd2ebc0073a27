/* Stand-in for JNIWrapper's com.jniwrapper.Str (commercial native-call library, not served):
 * a TCHAR string: wide on Windows, narrow elsewhere; equal by value. */
package com.jniwrapper;

public class Str extends StringParameter {
    public Str() {
        super("", 0);
    }

    public Str(String value) {
        super(value, 0);
    }

    @Override
    protected int getCharWidth() {
        return PlatformContext.isWindows() ? 2 : 1;
    }
}
