/*
 * Mirrors the C passwd record as a jniwrapper Structure for native user lookups. The constructor
 * registers the seven final field objects in C member order with 8-byte alignment, and setters
 * write into those same objects so the registered layout stays valid. The copy constructor builds
 * a fresh layout and then copies another record's data into it, and clone relies on that path.
 * String fields other than name and password are exposed as plain Java strings, while name,
 * password and ids are returned as the bound native objects.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;

public class Passwd extends Structure {
	private static final short ALIGNMENT=8;

	private final AnsiString pw_name = new AnsiString();      /* username */
	private final AnsiString pw_passwd = new AnsiString();    /* user password */
	/**
	 * Both ids start at -1, which User treats as an unknown id that still needs a lookup.
	 */
	private final Int32 pw_uid = new Int32(-1);       /* user ID */
	private final Int32 pw_gid = new Int32(-1);       /* group ID */
	private final AnsiString pw_gecos = new AnsiString();     /* user's full name (user information) */
	private final AnsiString pw_dir = new AnsiString();       /* home directory */
	private final AnsiString pw_shell = new AnsiString();     /* shell program (command line interperter) */


	/* Create C struct*/
	public Passwd() {
		init (
				new Parameter[]{
						new Pointer(pw_name),
						new Pointer(pw_passwd),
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
	public Passwd (Passwd that) {
		// this() must run first so the field objects are registered before initFrom copies the
		// other record's contents into them.
		this();
		initFrom(that);
	}

	public AnsiString getPw_name() {
		return pw_name;
	}

	public void setPw_name(String pw_name) {
		this.pw_name.setValue(pw_name);
	}

	public AnsiString getPw_passwd() {
		return pw_passwd;
	}

	public void setPw_passwd(String pw_passwd) {
		this.pw_passwd.setValue(pw_passwd);
	}

	public Int32 getPw_uid() {
		return pw_uid;
	}

	/**
	 * The long is stored into a 32-bit Int32, so only values that fit in that width are kept
	 * intact.
	 */
	public void setPw_uid(long pw_uid) {
		this.pw_uid.setValue(pw_uid);
	}

	public Int32 getPw_gid() {
		return pw_gid;
	}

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
		// Returns an independent record with its own native fields rather than one sharing the
		// original's objects.
		return new Passwd(this);
	}
}
