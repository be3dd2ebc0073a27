/* Stand-in for JNIWrapper's integer parameter base (com.jniwrapper, a commercial native-call library):
 * a fixed-width, signed or unsigned integer. */
package com.jniwrapper;

/**
 * A fixed-width integer. {@link #setValue(long)} keeps only the low {@code width} bytes; {@link #getValue()}
 * sign-extends a signed type and zero-extends an unsigned one ({@code new UInt32(-1).getValue() == 4294967295L}).
 */
public abstract class IntegerParameter extends Parameter {
    private final int width;
    private final boolean signed;
    private long value;

    protected IntegerParameter(int width, boolean signed, long value) {
        this.width = width;
        this.signed = signed;
        setValue(value);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        if (width >= 8) {
            this.value = value;
        } else {
            int shift = 64 - width * 8;
            this.value = signed ? (value << shift) >> shift : (value << shift) >>> shift;
        }
    }

    @Override
    public int getLength() {
        return width;
    }

    @Override
    void write(Mem mem, long offset) {
        mem.setInt(offset, width, value);
    }

    @Override
    void read(Mem mem, long offset) {
        setValue(mem.getInt(offset, width));
    }

    @Override
    protected void assignFrom(Parameter other) {
        if (other instanceof IntegerParameter) {
            setValue(((IntegerParameter) other).getValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((IntegerParameter) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return (!signed && width >= 8) ? Long.toUnsignedString(value) : Long.toString(value);
    }
}
