/*
 * Describes a native record with login name, password, ids, gecos, home directory and shell as a
 * jniwrapper Structure. The constructor registers the seven final field objects in order with
 * 8-byte alignment, using LongInt for the ids where Passwd uses Int32, so the two layouts differ
 * in id width. Setters write into the registered objects so the layout stays valid, and the copy
 * constructor and clone produce a record with its own fields.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.AnsiString;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;

public class Spwd extends Structure {
	private static final short ALIGNMENT=8;

	private final AnsiString sp_namp = new AnsiString();     /* Login name */
	private final AnsiString sp_pwdp = new AnsiString();     /* Encrypted password */
	/**
	 * Ids start at -1 so an unfilled record can be told apart from one holding a real id.
	 */
	private final LongInt pw_uid = new LongInt(-1);       /* user ID */
	private final LongInt pw_gid = new LongInt(-1);       /* group ID */
	private final AnsiString pw_gecos = new AnsiString();     /* user's full name (user information) */
	private final AnsiString pw_dir = new AnsiString();       /* home directory */
	private final AnsiString pw_shell = new AnsiString();     /* shell program (command line interperter) */


	/* Create C struct*/
	public Spwd () {
		init (
				new Parameter[]{
						new Pointer(sp_namp),
						new Pointer(sp_pwdp),
						pw_uid,
						pw_gid,
						new Pointer(pw_gecos),
						new Pointer(pw_dir),
						new Pointer(pw_shell)
				}
				,ALIGNMENT
		);
	}

	/* Parse existing data from other structure */
	public Spwd (Spwd that) {
		// The fresh layout from this() has to exist before initFrom copies the other record's data
		// into it.
		this();
		initFrom(that);
	}

	public AnsiString getSp_namp() {
		return sp_namp;
	}

	/**
	 * The setPw_ names write into the sp_ fields, so setPw_name fills sp_namp and setPw_passwd
	 * fills sp_pwdp.
	 */
	public void setPw_name(String pw_name) {
		this.sp_namp.setValue(pw_name);
	}

	public AnsiString getSp_pwdp() {
		return sp_pwdp;
	}

	public void setPw_passwd(String pw_passwd) {
		this.sp_pwdp.setValue(pw_passwd);
	}

	public LongInt getPw_uid() {
		return pw_uid;
	}

	public void setPw_uid(long pw_uid) {
		this.pw_uid.setValue(pw_uid);
	}

	public LongInt getPw_gid() {
		return pw_gid;
	}

	/**
	 * The int is widened into the LongInt field, so every int value fits.
	 */
	public void setPw_gid(int pw_gid) {
		this.pw_gid.setValue(pw_gid);
	}

	public String getPw_gecos() {
		return pw_gecos.getValue();
	}

	public void setPw_gecos(String pw_gecos) {
		this.pw_gecos.setValue(pw_gecos);
	}

	public String getPw_dir() {
		return pw_dir.getValue();
	}

	public void setPw_dir(String pw_dir) {
		this.pw_dir.setValue(pw_dir);
	}

	public String getPw_shell() {
		return pw_shell.getValue();
	}

	public void setPw_shell(String pw_shell) {
		this.pw_shell.setValue(pw_shell);
	}

	@Override
	public Object clone() {
		return new Spwd(this);
	}
}
