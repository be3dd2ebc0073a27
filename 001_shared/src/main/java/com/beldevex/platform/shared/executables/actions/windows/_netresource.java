/*
 * Native structure for JNIWrapper calls, built from four 32-bit unsigned fields followed by four
 * pointers to wide strings, in the field order of the Windows NETRESOURCE record. The order of the
 * array passed to init fixes the native memory layout, so fields must not be reordered or inserted
 * between. The getters return the live parameter objects, so callers set and read values through
 * them, since there are no setters.
 */
package com.beldevex.platform.shared.executables.actions.windows;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;

public class _netresource extends Structure {
    private final UInt32 dwScope;
    private final UInt32 dwType;
    private final UInt32 dwDisplayType;
    private final UInt32 dwUsage;
    private final WideString lpLocalName;
    private final WideString lpRemoteName;
    private final WideString lpComment;
    private final WideString lpProvider;

    public _netresource() {
        this.dwScope = new UInt32();
        this.dwType = new UInt32();
        this.dwDisplayType = new UInt32();
        this.dwUsage = new UInt32();
        this.lpLocalName = new WideString();
        this.lpRemoteName = new WideString();
        this.lpComment = new WideString();
        this.lpProvider = new WideString();
        init(new Parameter[]{this.dwScope, this.dwType, this.dwDisplayType, this.dwUsage, new Pointer(this.lpLocalName), new Pointer(this.lpRemoteName), new Pointer(this.lpComment), new Pointer(this.lpProvider)});
    }

    public UInt32 getDwScope() {
        return this.dwScope;
    }

    public UInt32 getDwType() {
        return this.dwType;
    }

    public UInt32 getDwDisplayType() {
        return this.dwDisplayType;
    }

    public UInt32 getDwUsage() {
        return this.dwUsage;
    }

    public WideString getLpLocalName() {
        return this.lpLocalName;
    }

    public WideString getLpRemoteName() {
        return this.lpRemoteName;
    }

    public WideString getLpComment() {
        return this.lpComment;
    }

    public WideString getLpProvider() {
        return this.lpProvider;
    }

    /**
     * Builds a fresh instance so the copy has its own fields and pointers, then has initFrom load
     * its values from this one.
     */
    public Object clone() {
        _netresource result = new _netresource();
        result.initFrom(this);
        return result;
    }
}
