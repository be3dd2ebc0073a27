/* Stand-in for JNIWrapper's com.jniwrapper.ComplexArray (commercial native-call library, not served):
 * an inline C array of the given element objects (e.g. structures), laid out one after another. */
package com.jniwrapper;

public class ComplexArray extends PrimitiveArray {
    public ComplexArray(Parameter[] elements) {
        super(elements);
    }
}
