/*
 * JNIWrapper structure of a 32-bit count, a 32-bit control word and a ComplexArray of
 * LuidAndAttributes entries, in that order.
 */
package com.beldevex.platform.shared.util.windows.structs;

import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.security.LuidAndAttributes;

public class PRIVILEGE_SET extends Structure
	{
		private UInt32 PrivilegeCount;
		private UInt32 Control;
		private final Parameter PrivilegePR[];
		private ComplexArray Privilege;
	
		{
			PrivilegeCount= new UInt32();
			Control= new UInt32();
			// The ComplexArray is built from this one-element template; nothing in this class ties
			// its length to PrivilegeCount, so callers keep the two consistent.
			PrivilegePR = new Parameter[] {new LuidAndAttributes()};
			Privilege = new ComplexArray(PrivilegePR);
		}
		
		/**
		 * The default layout registers the three fields made by the initializer; the other
		 * constructors use the given parameters instead.
		 */
		public PRIVILEGE_SET()
		{
			super();
			init(new Parameter[]
						{PrivilegeCount,Control,Privilege});
		}
		
		public PRIVILEGE_SET(Parameter[] param, short alignment)
		{
			super(param, alignment);
			init(param, alignment);
		}
		
		public PRIVILEGE_SET(Parameter[] param)
		{
			super(param);
			init(param);
		}
	
		public void setPrivilegeCount(UInt32 PrivilegeCount) {
			this.PrivilegeCount=PrivilegeCount;
			}
		
		public UInt32 getPrivilegeCount() {
			return this.PrivilegeCount;
			}
		public void setControl(UInt32 Control) {
			this.Control=Control;
			}
		
		public UInt32 getControl() {
			return this.Control;
			}
		public void setPrivilege(ComplexArray Privilege) {
			this.Privilege=Privilege;
			}
		
		public ComplexArray getPrivilege() {
			return this.Privilege;
			}
	}
