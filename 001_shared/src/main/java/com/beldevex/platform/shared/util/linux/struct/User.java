/*
 * Describes a Linux user by uid, gid, user name, group name and passwords, filling in missing
 * values through LinuxFunctions lookups. String constructor arguments may be either numbers or
 * names: a name is resolved to its id at once, while a number is stored and its name is resolved
 * later by the getters. The getters treat an id of -1 or a null name as unset and fill it from the
 * other side through getpwnam, getpwuid, getgrnam or getgrgid. setPasswd takes name, encrypted
 * password and both ids from a Passwd record.
 */
package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Int32;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;

public class User {
	private Int32 uid;
	private Int32 gid;
	private AnsiString username;
	private AnsiString groupname;
	private AnsiString password;
	private AnsiString enc_password;
	private Passwd passwd;

	private void init () {
	}

	public User () {
		init();
	}

	public User (String username, String groupname) {
		init();
		parseStringUsername(username);
		parseStringGroupname(groupname);
	}

	public User (int uid, String gid) {
		init();
		this.uid = new Int32(uid);
		parseStringGroupname(gid);
	}

	public User (String username, int gid) {
		init();
		parseStringUsername(username);
		this.gid = new Int32(gid);
	}

	public User (AnsiString username, AnsiString groupname) {
		init();
		setUsername(username);
		setGroupname(groupname);
	}

	public User (Int32 uid, Int32 gid) {
		init();
		setUid(uid);
		setGid(gid);
	}

	public User (int uid, int gid) {
		init();
		setUid(new Int32(uid));
		setGid(new Int32(gid));
	}

	/**
	 * For "1000" the uid becomes 1000 and the name is left for getUsername to find; for a
	 * non-numeric string the name is stored and getpwnam supplies the uid immediately.
	 */
	private void parseStringUsername(String str) {
		try {
			Int32 test = new Int32(Integer.parseInt(str));
			setUid(test);
		} catch (NumberFormatException ne) {
			AnsiString test =  new AnsiString(str);
			setUsername(test);
			Int32 uid = LinuxFunctions.getpwnam(getUsername()).getPw_uid();
			setUid(uid);
		}
	}

	/**
	 * A numeric string is taken as a gid; any other string is taken as a group name and resolved
	 * with getgrnam.
	 */
	private void parseStringGroupname(String str) {
		try {
			Int32 test = new Int32(Integer.parseInt(str));
			setGid(test);
		} catch (NumberFormatException ne) {
			AnsiString test =  new AnsiString(str);
			setGroupname(test);
			// The group id comes back as an Int, is narrowed to int and wrapped in a new Int32 so
			// it matches the type of the uid field.
			Int32 gid = new Int32((int) LinuxFunctions.getgrnam(test).getGr_gid().getValue());
			setGid(gid);
		}
	}
	
	public void setUid(Int32 uid) {
		this.uid = uid;
	}

	public Int32 getUid() {
		// A -1 uid with a known name means the id has not been resolved yet, so it is taken from
		// the passwd record that getpwnam returns.
		if (uid.getValue() == -1 && username != null) {
			setUid(LinuxFunctions.getpwnam(getUsername()).getPw_uid());
		}
		return uid;
	}

	public void setGid(Int32 gid) {
		this.gid = gid;
	}

	public Int32 getGid() {
		if (gid.getValue() == -1 && groupname != null) {
			setGid(new Int32((int) LinuxFunctions.getgrnam(getGroupname()).getGr_gid().getValue()));
		}
		return gid;
	}

	public void setUsername(AnsiString username) {
		this.username = username;
	}

	public AnsiString getUsername() {
		// The name is resolved through getpwuid only when it is missing and the uid is set.
		if ((username == null || username.getValue() == null) && uid.getValue() != -1) {
			// getUid may itself resolve the uid first, so a user built from numbers gets its name
			// from getpwuid on first read.
			setUsername(LinuxFunctions.getpwuid(getUid()).getPw_name());
		}
		return username;
	}

	public void setGroupname(AnsiString groupname) {
		this.groupname = groupname;
	}

	public AnsiString getGroupname() {
		// The group name is looked up through getgrgid only when its value is still null and the
		// gid is known.
		if (groupname.getValue() == null && gid.getValue() != -1) {
			setGroupname(LinuxFunctions.getgrgid(getGid()).getGr_name());
		}
		return groupname;
	}

	public void setPasswd(Passwd passwd) {
		this.passwd = passwd;
		// These fields share the Passwd's own objects, so later changes to that record show
		// through this User.
		setUsername(passwd.getPw_name());
		setEnc_password(passwd.getPw_passwd());
		setUid(passwd.getPw_uid());
		setGid(passwd.getPw_gid());
	}

	public Passwd getPasswd() {
		return passwd;
	}

	public void setPassword(AnsiString password) {
		this.password = password;
	}

	public AnsiString getPassword() {
		return password;
	}

	public void setEnc_password(AnsiString enc_password) {
		this.enc_password = enc_password;
	}

	public AnsiString getEnc_password() {
		return enc_password;
	}
}
