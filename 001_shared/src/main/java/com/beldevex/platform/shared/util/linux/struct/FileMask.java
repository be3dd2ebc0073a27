/*
 * Maps the four POSIX access() mode constants to jniwrapper Int values, with X, W and R each a
 * single bit.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.Int;

public enum FileMask {

    F_OK(new Int(0)),
    X_OK(new Int(1)),
    W_OK(new Int(2)),
    R_OK(new Int(4));

    private final Int value;

    private FileMask (Int value) {
        this.value=value;
    }

    public Int value () {
        return value;
    }
}
