/*
 * Holds a real, effective and saved user id as LongInt values, each starting at -1. The uid
 * accessors read and write the fields real_gid, effective_gid and saved_gid, replacing the held
 * object rather than copying it.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.LongInt;

public class RESUID {
	private LongInt real_gid;
	private LongInt effective_gid;
	private LongInt saved_gid;

	public RESUID() {
		real_gid  = new LongInt(-1);
		effective_gid = new LongInt(-1);
		saved_gid = new LongInt(-1);
	}

	public LongInt getEffective_uid() {
		return effective_gid;
	}

	public void setEffective_uid(LongInt effective_gid) {
		this.effective_gid = effective_gid;
	}

	public LongInt getReal_uid() {
		return real_gid;
	}

	public void setReal_uid(LongInt real_gid) {
		this.real_gid = real_gid;
	}

	public LongInt getSaved_uid() {
		return saved_gid;
	}

	public void setSaved_uid(LongInt saved_gid) {
		this.saved_gid = saved_gid;
	}
}
