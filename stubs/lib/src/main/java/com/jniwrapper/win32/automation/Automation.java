/* Stand-in for JNIWrapper's com.jniwrapper.win32.automation.Automation (Win32 pack, not served): late-bound
 * calls (properties and methods by name) on a COM object of the Windows host stand-in. */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;

public class Automation {
    private final IDispatchImpl dispatch;

    public Automation(IDispatchImpl dispatch, boolean releaseOnFinalize) {
        this.dispatch = dispatch;
    }

    public void setProperty(String name, Object value) {
        dispatch.getObject().setProperty(name, value);
    }

    public Variant getProperty(String name) {
        return new Variant(dispatch.getObject().getProperty(name));
    }

    public Variant invoke(String method) {
        return new Variant(dispatch.getObject().invoke(method));
    }
}
