package com.beldevex.platform.shared.util.linux.struct;

import com.jniwrapper.AnsiString;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.ULongInt;

/**
 * Java view of a shadow-password struct; every numeric field starts at -1.
 */
public class SPasswd extends Structure {
	private static final short ALIGNMENT=8;
	private AnsiString sp_namp = new AnsiString();     /* Login name */
	private AnsiString sp_pwdp = new AnsiString();     /* Encrypted password */
	private LongInt sp_lstchg = new LongInt(-1);    /* Date of last change
	(measured in days since
	1970-01-01 00:00:00 +0000 (UTC))*/
	private LongInt sp_min = new LongInt(-1);       /* Min # of days between changes */
	private LongInt sp_max = new LongInt(-1);       /* Max # of days between changes */
	private LongInt sp_warn = new LongInt(-1);      /* # of days before password expires
	to warn user to change it */
	private LongInt sp_inact = new LongInt(-1);     /* # of days after password expires
	until account is disabled */
	private LongInt sp_expire = new LongInt(-1);    /* Date when account expires
	(measured in days since
	1970-01-01 00:00:00 +0000 (UTC)) */
	private ULongInt sp_flag = new ULongInt(-1);  /* Reserved */


	public SPasswd () {
		// The order of the parameters must match the C field order, sp_namp through sp_flag.
		init (
				new Parameter[]{
						new Pointer(sp_namp),
						new Pointer(sp_pwdp),
						sp_lstchg,
						sp_min,
						sp_max,
						sp_warn,
						sp_inact,
						sp_expire,
						sp_flag
				}
				,ALIGNMENT
		);
	}

	/**
	 * The layout is built with this(), then the data of that is copied in.
	 */
	public SPasswd (SPasswd that) {
		this();
		initFrom(that);
	}

	public AnsiString getSp_namp() {
		return sp_namp;
	}

	/**
	 * The setters copy values into the field objects, as init() stays bound to the objects
	 * made at construction.
	 */
	public void setSp_namp(AnsiString sp_namp) {
		this.sp_namp.setValue(sp_namp.getValue());
	}

	public AnsiString getSp_pwdp() {
		return sp_pwdp;
	}

	public void setSp_pwdp(AnsiString sp_pwdp) {
		this.sp_pwdp.setValue(sp_pwdp.getValue());
	}

	public LongInt getSp_lstchg() {
		return sp_lstchg;
	}

	public void setSp_lstchg(LongInt sp_lstchg) {
		this.sp_lstchg.setValue(sp_lstchg.getValue());
	}

	public LongInt getSp_min() {
		return sp_min;
	}

	public void setSp_min(LongInt sp_min) {
		this.sp_min.setValue(sp_min.getValue());
	}

	public LongInt getSp_max() {
		return sp_max;
	}

	public void setSp_max(LongInt sp_max) {
		this.sp_max.setValue(sp_max.getValue());
	}

	public LongInt getSp_warn() {
		return sp_warn;
	}

	public void setSp_warn(LongInt sp_warn) {
		this.sp_warn.setValue(sp_warn.getValue());
	}

	public LongInt getSp_inact() {
		return sp_inact;
	}

	public void setSp_inact(LongInt sp_inact) {
		this.sp_inact.setValue(sp_inact.getValue());
	}

	public LongInt getSp_expire() {
		return sp_expire;
	}

	public void setSp_expire(LongInt sp_expire) {
		this.sp_expire.setValue(sp_expire.getValue());
	}


	public ULongInt getSp_flag() {
		return sp_flag;
	}

	public void setSp_flag(ULongInt sp_flag) {
		this.sp_flag.setValue(sp_flag.getValue());
	}
}
