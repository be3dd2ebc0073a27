/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.VersionInfo (Win32 pack, not served): the Windows
 * version of the Windows host stand-in. */
package com.jniwrapper.win32.system;

import com.jniwrapper.win32.host.OsInfo;

public class VersionInfo {
    private final OsInfo os = OsInfo.get();

    public boolean isWinXP() {
        return os.major == 5 && (os.minor == 1 || (os.minor == 2 && os.productType == OsInfo.VER_NT_WORKSTATION));
    }

    public boolean isWin2003() {
        return os.major == 5 && os.minor == 2 && os.productType != OsInfo.VER_NT_WORKSTATION;
    }
}
