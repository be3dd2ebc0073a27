/* Stand-in for JNIWrapper's string parameter base (com.jniwrapper, a commercial native-call library):
 * a NUL-terminated character string, narrow or wide. */
package com.jniwrapper;

import java.util.Objects;

/**
 * A string value. As a function argument (bare or through a Pointer) it is a {@code char*}/{@code wchar_t*};
 * as a return holder it receives the returned string (a NULL return leaves the value unchanged); as a
 * structure member it is an inline array of {@code capacity} characters. Equality is by value.
 */
public abstract class StringParameter extends Parameter {
    private String value = "";
    private final int capacity;

    protected StringParameter(String value, int capacity) {
        this.value = value;
        this.capacity = capacity;
    }

    /** Bytes per character. */
    protected abstract int getCharWidth();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Capacity in characters given at construction, 0 when none was. */
    public int getCapacity() {
        return capacity;
    }

    @Override
    public int getLength() {
        if (capacity > 0) {
            return capacity * getCharWidth();
        }
        String v = value == null ? "" : value;
        return getCharWidth() == 1 ? v.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + 1
                : (v.length() + 1) * getCharWidth();
    }

    @Override
    public int getAlignment() {
        return getCharWidth();
    }

    @Override
    void write(Mem mem, long offset) {
        mem.setString(offset, value == null ? "" : value, getCharWidth(), getLength());
    }

    @Override
    void read(Mem mem, long offset) {
        value = mem.getString(offset, getCharWidth(), capacity > 0 ? capacity * getCharWidth() : -1);
    }

    @Override
    protected void assignFrom(Parameter other) {
        if (other instanceof StringParameter) {
            value = ((StringParameter) other).value;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringParameter && o.getClass() == getClass()
                && Objects.equals(((StringParameter) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
