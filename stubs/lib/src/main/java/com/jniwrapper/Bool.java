/* Stand-in for JNIWrapper's com.jniwrapper.Bool (commercial native-call library, not served):
 * a 4-byte BOOL, nonzero meaning true. */
package com.jniwrapper;

public class Bool extends Parameter {
    private boolean value;

    public Bool() {
    }

    public Bool(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    void write(Mem mem, long offset) {
        mem.setInt(offset, 4, value ? 1 : 0);
    }

    @Override
    void read(Mem mem, long offset) {
        value = mem.getInt(offset, 4) != 0;
    }

    @Override
    protected void assignFrom(Parameter other) {
        if (other instanceof Bool) {
            value = ((Bool) other).value;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bool && ((Bool) o).value == value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
