/* Stand-in for JNIWrapper's com.jniwrapper.win32.com.CoInit (Win32 pack, not served): COM apartment models. */
package com.jniwrapper.win32.com;

public enum CoInit {
    APARTMENTTHREADED, MULTITHREADED
}
