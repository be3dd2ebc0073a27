/* Stand-in for JNIWrapper's com.jniwrapper.win32.process.ProcessVariables (Win32 pack, not served): the
 * environment block of a process to create. */
package com.jniwrapper.win32.process;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessVariables {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setValue(String name, String value) {
        values.put(name, value);
    }
}
