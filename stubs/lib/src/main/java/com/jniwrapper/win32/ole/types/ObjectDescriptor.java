/* Stand-in for JNIWrapper's com.jniwrapper.win32.ole.types.ObjectDescriptor (Win32 pack, not served): an opaque
 * pointer-sized value (here the old-value holder of the Wow64 redirection calls). */
package com.jniwrapper.win32.ole.types;

import com.jniwrapper.Parameter;

public class ObjectDescriptor extends Parameter {
}
