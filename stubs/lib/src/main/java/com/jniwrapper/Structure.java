/* Stand-in for JNIWrapper's com.jniwrapper.Structure (commercial native-call library, not served):
 * a C struct laid out from the member objects given to init, which it keeps (members stay bound). */
package com.jniwrapper;

import java.lang.reflect.Constructor;

/**
 * A C structure. {@code init(members, pack)} fixes the field order; each member sits at an offset aligned to
 * {@code min(its alignment, pack)} and the size is rounded up to the largest such alignment. The member objects
 * themselves are kept: reading the structure from native memory updates them, and a later setter that swaps a
 * subclass field for a new object does not reach the layout.
 */
public class Structure extends Parameter {
    /** Default packing when init is given none. */
    public static final short DEFAULT_ALIGNMENT = 8;

    private Parameter[] members = new Parameter[0];
    private short pack = DEFAULT_ALIGNMENT;

    public Structure() {
    }

    public Structure(Parameter[] members) {
        init(members);
    }

    public Structure(Parameter[] members, short alignment) {
        init(members, alignment);
    }

    public void init(Parameter[] members) {
        init(members, DEFAULT_ALIGNMENT);
    }

    public void init(Parameter[] members, short alignment) {
        this.members = members == null ? new Parameter[0] : members;
        this.pack = alignment <= 0 ? DEFAULT_ALIGNMENT : alignment;
    }

    /** The member objects in field order (the objects given to init). */
    public Parameter[] getMembers() {
        return members;
    }

    private int alignOf(Parameter p) {
        return p == null ? 1 : Math.max(1, Math.min(p.getAlignment(), pack));
    }

    /** Offset of member {@code index}. */
    public int getMemberOffset(int index) {
        int off = 0;
        for (int i = 0; i <= index; i++) {
            int a = alignOf(members[i]);
            off = (off + a - 1) / a * a;
            if (i < index) {
                off += members[i] == null ? 0 : members[i].getLength();
            }
        }
        return off;
    }

    @Override
    public int getAlignment() {
        int max = 1;
        for (Parameter m : members) {
            max = Math.max(max, alignOf(m));
        }
        return max;
    }

    @Override
    public int getLength() {
        if (members.length == 0) {
            return 0;
        }
        int last = members.length - 1;
        int end = getMemberOffset(last) + (members[last] == null ? 0 : members[last].getLength());
        int a = getAlignment();
        return (end + a - 1) / a * a;
    }

    @Override
    void write(Mem mem, long offset) {
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                members[i].write(mem, offset + getMemberOffset(i));
            }
        }
    }

    @Override
    void read(Mem mem, long offset) {
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                members[i].read(mem, offset + getMemberOffset(i));
            }
        }
    }

    /** Copies the member values of {@code that} into this structure's members, position by position. */
    public void initFrom(Structure that) {
        assignFrom(that);
    }

    @Override
    protected void assignFrom(Parameter other) {
        if (!(other instanceof Structure) || other == this) {
            return;
        }
        Parameter[] theirs = ((Structure) other).members;
        for (int i = 0; i < Math.min(members.length, theirs.length); i++) {
            if (members[i] != null && theirs[i] != null) {
                members[i].assignFrom(theirs[i]);
            }
        }
    }

    /** A new instance of the same class (no-arg constructor) holding a copy of the member values. */
    @Override
    public Object clone() {
        try {
            Constructor<? extends Structure> c = getClass().getDeclaredConstructor();
            c.setAccessible(true);
            Structure copy = c.newInstance();
            copy.initFrom(this);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot clone " + getClass().getName(), e);
        }
    }
}
