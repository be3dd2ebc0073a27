/* Stand-in for JNIWrapper's com.jniwrapper.LibraryLoader (commercial native-call library, not served):
 * finds and loads native library files. */
package com.jniwrapper;

import java.io.File;

public interface LibraryLoader {
    File findLibrary(String libraryName);

    void loadLibrary(String libraryName);
}
