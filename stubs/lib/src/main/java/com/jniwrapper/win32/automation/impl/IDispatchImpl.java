/* Stand-in for JNIWrapper's com.jniwrapper.win32.automation.impl.IDispatchImpl (Win32 pack, not served): an
 * IDispatch of a COM object of the Windows host stand-in (only ADODB.Connection, over the host's DSNs). */
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.AutomationException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.host.AdoConnection;

public class IDispatchImpl {
    private final AdoConnection object;

    public IDispatchImpl(CLSID clsid, ClsCtx context) {
        // Only ADODB.Connection can be created here, and the ClsCtx is ignored; COM creates any
        // registered class.
        if (!"ADODB.Connection".equalsIgnoreCase(clsid.getProgId())) {
            throw new AutomationException("ole32", "Class not registered: " + clsid.getProgId(), null);
        }
        object = new AdoConnection();
    }

    public AdoConnection getObject() {
        return object;
    }

    public void release() {
        object.close();
    }
}
