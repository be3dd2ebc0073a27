/* Part of the stand-in for JNIWrapper's core (com.jniwrapper): the native memory a Parameter is
 * marshalled to. Only JnaMem implements it, so no JNA class loads until a native call runs. */
package com.jniwrapper;

interface Mem {
    long getInt(long offset, int size);

    void setInt(long offset, int size, long value);

    String getString(long offset, int charWidth, int maxBytes);

    void setString(long offset, String value, int charWidth, int maxBytes);

    /** A view of native memory at an absolute address. */
    Mem at(long address);

    /** A fresh zeroed block, kept alive until the current native call returns. */
    Mem alloc(int size);

    long address();
}
