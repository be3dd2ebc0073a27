/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.LocalMemoryBlock (Win32 pack, not served): a LocalAlloc
 * buffer a Win32 call of the Windows host stand-in fills; castTo lays its contents onto a structure. */
package com.jniwrapper.win32.system;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;

public class LocalMemoryBlock extends Parameter {
    /** What a call put in the buffer: it fills the structure the buffer is cast to. */
    public interface Filler {
        void fill(Parameter target);
    }

    private final int size;
    private Filler filler;
    private boolean freed;

    public LocalMemoryBlock(int size, MemoryAllocationAttributes attributes) {
        this.size = size;
    }

    @Override
    public int getLength() {
        return size;
    }

    public void setFiller(Filler filler) {
        this.filler = filler;
    }

    /** Fills the structure the pointer refers to with what the buffer holds. */
    public void castTo(Pointer pointer) {
        if (freed) {
            throw new IllegalStateException("the memory block was freed");
        }
        if (filler != null && pointer != null && pointer.getReferencedObject() != null) {
            filler.fill(pointer.getReferencedObject());
        }
    }

    public void free() {
        freed = true;
        filler = null;
    }
}
