/* Stand-in for JNIWrapper's com.jniwrapper.win32.security.SidAndAttributes (Win32 pack, not served): the
 * SID_AND_ATTRIBUTES structure (a pointer to a SID, then a DWORD of attributes). */
package com.jniwrapper.win32.security;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

public class SidAndAttributes extends Structure {
    private final Pointer pSid = new Pointer(new Sid());
    private final UInt32 attributes = new UInt32();

    public SidAndAttributes() {
        init(new Parameter[]{pSid, attributes});
    }

    public Pointer getpSid() {
        return pSid;
    }
}
