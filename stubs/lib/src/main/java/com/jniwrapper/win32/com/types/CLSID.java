/* Stand-in for JNIWrapper's com.jniwrapper.win32.com.types.CLSID (Win32 pack, not served): a COM class id,
 * kept with the ProgID it was made from. */
package com.jniwrapper.win32.com.types;

public class CLSID {
    private final String progId;

    private CLSID(String progId) {
        this.progId = progId;
    }

    /**
     * Any ProgID is accepted here without a registry lookup, while CLSIDFromProgID fails for an
     * unregistered one.
     */
    public static CLSID createFromProgID(String progId) {
        return new CLSID(progId);
    }

    public String getProgId() {
        return progId;
    }

    @Override
    public String toString() {
        return progId;
    }
}
