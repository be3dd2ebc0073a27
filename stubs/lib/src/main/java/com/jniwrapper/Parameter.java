/* Stand-in for JNIWrapper's com.jniwrapper.Parameter (commercial native-call library, not served):
 * the common supertype of every value passed to Function.invoke or laid out in a Structure. */
package com.jniwrapper;

/**
 * A value with a native size. Subclasses in this package marshal themselves to and from native memory
 * (through {@link Mem}, backed by JNA only while a native call runs); subclasses elsewhere (the win32
 * stand-in) may rely on the defaults: pointer-sized, nothing written or read.
 */
public abstract class Parameter implements Cloneable {

    /** Size in bytes of this value in native memory. */
    public int getLength() {
        return PlatformContext.getPointerSize();
    }

    /** Natural alignment in bytes. */
    public int getAlignment() {
        return Math.max(1, Math.min(getLength(), 8));
    }

    /** Writes this value into native memory at {@code offset}. */
    void write(Mem mem, long offset) {
    }

    /** Reads this value back from native memory at {@code offset}. */
    void read(Mem mem, long offset) {
    }

    /** Copies the value of {@code other} into this object (used by Structure.initFrom); unlike kinds are ignored. */
    protected void assignFrom(Parameter other) {
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
