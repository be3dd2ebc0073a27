/*
 * Mirrors the C group record as a jniwrapper Structure that native lookups can fill and callers
 * can read. The constructor registers the four field objects in C member order with 8-byte
 * alignment, wrapping the name, password and member list in pointers. Setters copy values into
 * those registered objects instead of replacing them, so the layout built by init keeps referring
 * to the live fields.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;

public class Group extends Structure {
	private static final short ALIGNMENT=8;

	private AnsiString gr_name = new AnsiString();      /* name of the grp   */
	private AnsiString gr_passwd = new AnsiString();    /* encrypted password */
	private Int gr_gid = new Int();       /* numerical grp ID */
	private Pointer gr_mem = new Pointer(new AnsiString());     /* pointer to string array of grp members (the list of users in this grp) */

	public Group() {
		// The array order fixes the native member order, so it must match the C struct exactly or
		// fields would be read from the wrong offsets.
		init (
				new Parameter[]{
						new Pointer(getGr_name()),
						new Pointer(getGr_passwd()),
						getGr_gid(),
						new Pointer(getGr_mem())
				}
				,ALIGNMENT
		);
	}

	public void setGr_name(AnsiString gr_name) {
		this.gr_name.setValue(gr_name.getValue());
	}

	public AnsiString getGr_name() {
		return gr_name;
	}

	public void setGr_passwd(AnsiString gr_passwd) {
		this.gr_passwd.setValue(gr_passwd.getValue());
	}

	public AnsiString getGr_passwd() {
		return gr_passwd;
	}

	public void setGr_gid(Int gr_gid) {
		this.gr_gid.setValue(gr_gid.getValue());
	}

	public Int getGr_gid() {
		return gr_gid;
	}

	public void setGr_mem(Pointer gr_mem) {
		this.gr_mem.setReferencedObject(gr_mem.getReferencedObject());
	}

	public Pointer getGr_mem() {
		return gr_mem;
	}

}
