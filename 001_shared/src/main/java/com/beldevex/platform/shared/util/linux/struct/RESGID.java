/*
 * Holds a real, effective and saved group id as LongInt values, each starting at -1. Unlike the
 * Structure classes, setters replace the held object, so a caller's LongInt is shared with this
 * holder rather than copied.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.LongInt;

public class RESGID {
	private LongInt real_gid;
	private LongInt effective_gid;
	private LongInt saved_gid;

	public RESGID() {
		real_gid  = new LongInt(-1);
		effective_gid = new LongInt(-1);
		saved_gid = new LongInt(-1);
	}

	public LongInt getEffective_gid() {
		return effective_gid;
	}

	public void setEffective_gid(LongInt effective_gid) {
		this.effective_gid = effective_gid;
	}

	public LongInt getReal_gid() {
		return real_gid;
	}

	public void setReal_gid(LongInt real_gid) {
		this.real_gid = real_gid;
	}

	public LongInt getSaved_gid() {
		return saved_gid;
	}

	public void setSaved_gid(LongInt saved_gid) {
		this.saved_gid = saved_gid;
	}
}
