/* Stand-in for JNIWrapper's com.jniwrapper.WideString (commercial native-call library, not served):
 * a wide (wchar_t) string, equal by value, empty by default. */
package com.jniwrapper;

public class WideString extends StringParameter {
    public WideString() {
        super("", 0);
    }

    public WideString(String value) {
        super(value, 0);
    }

    public WideString(WideString that) {
        super(that.getValue(), that.getCapacity());
    }

    @Override
    protected int getCharWidth() {
        return PlatformContext.getWideCharSize();
    }
}
