/* Stand-in for JNIWrapper's com.jniwrapper.AnsiString (commercial native-call library, not served):
 * a narrow (char) string, equal by value, empty by default. */
package com.jniwrapper;

public class AnsiString extends StringParameter {
    public AnsiString() {
        super("", 0);
    }

    public AnsiString(String value) {
        super(value, 0);
    }

    /** An inline buffer of {@code capacity} chars (e.g. CHAR szCSDVersion[128]). */
    public AnsiString(int capacity) {
        super("", capacity);
    }

    public AnsiString(AnsiString that) {
        super(that.getValue(), that.getCapacity());
    }

    @Override
    protected int getCharWidth() {
        return 1;
    }
}
