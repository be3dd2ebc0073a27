/* Stand-in for JNIWrapper's com.jniwrapper.ExternalArrayPointer (commercial native-call library, not served):
 * a pointer field to an array whose length is known only later (readArray(count)). */
package com.jniwrapper;

public class ExternalArrayPointer extends Pointer {
    private Mem target;

    public ExternalArrayPointer(PrimitiveArray array) {
        super(array);
    }

    public PrimitiveArray getArray() {
        return (PrimitiveArray) getReferencedObject();
    }

    /** Sizes the array to {@code count} elements and, when the pointer was read from native memory, reads them. */
    public void readArray(int count) {
        PrimitiveArray array = getArray();
        array.setElementCount(count);
        if (target != null) {
            array.read(target, 0);
        }
    }

    @Override
    void read(Mem mem, long offset) {
        address = mem.getInt(offset, getLength());
        target = address == 0 ? null : mem.at(address);
    }
}
