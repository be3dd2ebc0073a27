/* Stand-in for JNIWrapper's com.jniwrapper.Pointer (commercial native-call library, not served):
 * a pointer to another Parameter (its referent), with the nested Void (raw void*) and OutOnly kinds. */
package com.jniwrapper;

/**
 * A pointer to a referent. It is NULL when the referent is null or it was built with {@code isNull} true.
 * Passed to a function, the referent is written to fresh native memory before the call and read back after
 * it; as a structure member it is a pointer field whose target is read into the referent (a NULL field leaves
 * the referent untouched).
 */
public class Pointer extends Parameter {
    private Parameter referent;
    private boolean isNull;
    /** Address last read or written (0 = NULL). */
    long address;

    public Pointer(Parameter referent) {
        this(referent, false);
    }

    /** @param isNull true makes this a NULL pointer whatever the referent */
    public Pointer(Parameter referent, boolean isNull) {
        this.referent = referent;
        this.isNull = isNull;
    }

    public Parameter getReferencedObject() {
        return referent;
    }

    public void setReferencedObject(Parameter referent) {
        this.referent = referent;
        this.isNull = false;
    }

    public boolean isNull() {
        return isNull || referent == null;
    }

    /** Whether the referent is written before a call (OutOnly: no). */
    protected boolean isWrittenBeforeCall() {
        return true;
    }

    @Override
    public int getLength() {
        return PlatformContext.getPointerSize();
    }

    @Override
    void write(Mem mem, long offset) {
        if (isNull()) {
            address = 0;
        } else {
            Mem block = mem.alloc(Math.max(1, referent.getLength()));
            if (isWrittenBeforeCall()) {
                referent.write(block, 0);
            }
            address = block.address();
        }
        mem.setInt(offset, getLength(), address);
    }

    @Override
    void read(Mem mem, long offset) {
        address = mem.getInt(offset, getLength());
        if (address != 0 && referent != null) {
            referent.read(mem.at(address), 0);
        }
    }

    @Override
    protected void assignFrom(Parameter other) {
        if (other instanceof Pointer) {
            Parameter theirs = ((Pointer) other).referent;
            if (referent != null && theirs != null) {
                referent.assignFrom(theirs);
            }
        }
    }

    @Override
    public String toString() {
        return isNull() ? "NULL" : "Pointer(" + referent + ")";
    }

    /** A raw {@code void*}: an address only. */
    public static class Void extends Pointer {
        public Void() {
            super(null, true);
        }

        public Void(long address) {
            this();
            this.address = address;
        }

        public long getValue() {
            return address;
        }

        public void setValue(long address) {
            this.address = address;
        }

        @Override
        public boolean isNull() {
            return address == 0;
        }

        @Override
        void write(Mem mem, long offset) {
            mem.setInt(offset, getLength(), address);
        }

        @Override
        void read(Mem mem, long offset) {
            address = mem.getInt(offset, getLength());
        }

        @Override
        protected void assignFrom(Parameter other) {
            if (other instanceof Void) {
                address = ((Void) other).address;
            }
        }

        @Override
        public String toString() {
            return "0x" + Long.toHexString(address);
        }
    }

    /** A pointer whose referent is only filled by the callee (not written before the call). */
    public static class OutOnly extends Pointer {
        public OutOnly(Parameter referent) {
            super(referent);
        }

        @Override
        protected boolean isWrittenBeforeCall() {
            return false;
        }
    }
}
