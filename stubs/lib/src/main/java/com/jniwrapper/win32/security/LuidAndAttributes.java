/* Stand-in for JNIWrapper's com.jniwrapper.win32.security.LuidAndAttributes (Win32 pack, not served): the
 * LUID_AND_ATTRIBUTES structure (LUID low and high parts, then a DWORD of attributes). */
package com.jniwrapper.win32.security;

import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

public class LuidAndAttributes extends Structure {
    private final UInt32 lowPart = new UInt32();
    private final Int32 highPart = new Int32(0);
    private final UInt32 attributes = new UInt32();

    public LuidAndAttributes() {
        init(new Parameter[]{lowPart, highPart, attributes});
    }
}
