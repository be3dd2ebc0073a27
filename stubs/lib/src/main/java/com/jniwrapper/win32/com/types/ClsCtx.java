/* Stand-in for JNIWrapper's com.jniwrapper.win32.com.types.ClsCtx (Win32 pack, not served): where a COM server
 * runs. */
package com.jniwrapper.win32.com.types;

public enum ClsCtx {
    INPROC_SERVER, LOCAL_SERVER, ALL
}
