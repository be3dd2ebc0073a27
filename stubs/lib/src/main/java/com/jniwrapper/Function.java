/* Stand-in for JNIWrapper's com.jniwrapper.Function (commercial native-call library, not served):
 * a function of a Library, called with a return holder and Parameter arguments. */
package com.jniwrapper;

/**
 * A callable function. {@code invoke(ret, args...)} puts the return value into {@code ret} (null for void) and
 * returns the last error code (errno on Linux; 0 when none was set). Native functions come from
 * {@link Library#getFunction(String)}; a stand-in library may subclass this and override
 * {@link #invoke(Parameter, Parameter...)}.
 */
public class Function {
    private final String name;

    protected Function(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long invoke(Parameter returnValue) {
        return invoke(returnValue, new Parameter[0]);
    }

    public long invoke(Parameter returnValue, Parameter arg) {
        return invoke(returnValue, new Parameter[]{arg});
    }

    public long invoke(Parameter returnValue, Parameter arg1, Parameter arg2) {
        return invoke(returnValue, new Parameter[]{arg1, arg2});
    }

    public long invoke(Parameter returnValue, Parameter... args) {
        throw new FunctionExecutionException("function " + name + " has no implementation");
    }

    @Override
    public String toString() {
        return name;
    }
}
